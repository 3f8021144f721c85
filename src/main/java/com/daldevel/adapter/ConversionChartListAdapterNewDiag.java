/*
 * ArrayAdapter for a ListView in which each row map supplies "low", "high", "score" and
 * "percent_below". They are shown as a raw-score range, a reported score and a percentile, with a
 * spoken sentence joining them. The row whose score equals the current session's scaled score is
 * highlighted, and the percentile column can be hidden for the whole adapter.
 */
package com.daldevel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.R;

import java.util.List;
import java.util.Map;

/**
 * Conversion chart table with Raw Score / Reported Score / Percentile.
 */
public class ConversionChartListAdapterNewDiag extends ArrayAdapter<Map<String, Object>> {

    /**
     * These colours are resolved once in the constructor instead of on every row.
     */
    private final int mDefaultTextColor;
    private final int mHighlightBgColor;
    private final int mCurrSessionScaledScore;
    private List<Map<String, Object>> mData;
    private Context mContext;
    private int mLayoutResourceId;
    private boolean mHidePercentileColumn;
    /**
     * mViewBgColor and mTextColor are overwritten on each getView call and only carry the colours
     * chosen for the current row.
     */
    private int mViewBgColor;
    private int mTextColor;

    public ConversionChartListAdapterNewDiag(Context context, int layoutResourceId, List<Map<String, Object>> data, boolean hidePercentile, int currSessionScaledScore) {
        super(context, layoutResourceId, data);
        mData = data;
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mHidePercentileColumn = hidePercentile;
        mCurrSessionScaledScore = currSessionScaledScore;
        mHighlightBgColor = mContext.getResources().getColor(R.color.selectedTabColor);
        mDefaultTextColor = mContext.getResources().getColor(R.color.filter_subheading);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View resultRow = convertView;

        // Reuses the recycled row when one is given; otherwise it inflates a new row without
        // attaching it to a parent.
        if (resultRow == null) {
            resultRow = LayoutInflater.from(mContext).inflate(mLayoutResourceId, null);
        }

        AppCompatTextView rawScore = resultRow.findViewById(R.id.chart_raw_score);
        AppCompatTextView reportedScore = resultRow.findViewById(R.id.chart_reported_score);
        AppCompatTextView percentile = resultRow.findViewById(R.id.chart_percent_below);


        // The column is only ever hidden here, which works because the flag stays fixed for the
        // adapter's lifetime.
        if (mHidePercentileColumn) {
            percentile.setVisibility(View.GONE);
        }

        Map<String, Object> row = mData.get(position);
        Log.i("TAG", "getView: "+row.toString());
        // The casts require each map value to be a boxed Integer (or Double for percent_below);
        // any other type throws ClassCastException.
        int low = (int) row.get("low");
        int high = (int) row.get("high");
        int score = (int) row.get("score");
        double percentBelow = (double) row.get("percent_below");

        //Set rows value in corresponding row cells.
        rawScore.setText(low + "-" + high);
        reportedScore.setText(score + "");
        percentile.setText(percentBelow + "");

        String rawScoreContentDesc = "The raw score of ";

        // A range of 20 to 20 is read as "The raw score of 20", and 20 to 22 as "The raw score of
        // 20 to 22".
        if (low == high) {
            rawScoreContentDesc += low;
        } else{
            rawScoreContentDesc += low + " to " + high;
        }

        String percentileContentDesc = percentBelow + " percentile.";

        String contentDescription = rawScoreContentDesc + " would have given you a scaled score of " + score + ". " +
                "That would in put you in the " + percentileContentDesc;

        resultRow.setContentDescription(contentDescription);

        // With a current score of 150, the row scored 150 gets the highlight background and white
        // text, and every other row gets white with the default text colour; both branches set
        // every colour, so recycled rows never keep an old highlight.
        if (score == mCurrSessionScaledScore) {
            mViewBgColor = mHighlightBgColor;
            mTextColor = Color.WHITE;
        } else {
            mViewBgColor = Color.WHITE;
            mTextColor = mDefaultTextColor;
        }

        resultRow.setBackgroundColor(mViewBgColor);
        rawScore.setTextColor(mTextColor);
        reportedScore.setTextColor(mTextColor);
        percentile.setTextColor(mTextColor);

        return resultRow;
    }
}
