/*
 * Lists review sessions, each with its formatted date, a countdown session number and a scaled
 * score looked up by session id. The highlighted row is whatever position NewDiagReviewActivity
 * holds in mSelectedSessionPos. That field is read on every getView, so the activity must refresh
 * the list after changing it.
 */
package com.daldevel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.NewDiagReviewActivity;
import com.daldevel.R;
import com.daldevel.util.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectSessionListAdapterNewDiag extends ArrayAdapter<HashMap<String, Object>> {
    private int mSessionSelectedColor;
    private int mSessionDefaultColor;
    private List<HashMap<String, Object>> mData;
    private Context mContext;
    private int mLayoutResourceId;
    private NewDiagReviewActivity mActivity;
    private HashMap<Integer, Integer> mSessionToScaledScoreMap;

    public SelectSessionListAdapterNewDiag(Context context, int resource,
                                           List<HashMap<String, Object>> objects, NewDiagReviewActivity activity,
                                           HashMap<Integer, Integer> sessionIdToScaledScoreMap) {
        super(context, resource, objects);

        mData = objects;
        mContext = context;
        mLayoutResourceId = resource;
        mActivity = activity;
        // The map is copied here, so later changes to the caller's map are not seen by this
        // adapter.
        mSessionToScaledScoreMap = new HashMap<>(sessionIdToScaledScoreMap);

        // Both colors are resolved once here rather than on every row.
        mSessionSelectedColor = context.getResources().getColor(
                R.color.selected_session);
        mSessionDefaultColor = context.getResources().getColor(
                R.color.review_divider_color);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AppCompatTextView date, session, scaledScoreTextView;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    mLayoutResourceId, null);
        }
        date = (AppCompatTextView) convertView
                .findViewById(R.id.date_row);
        session = (AppCompatTextView) convertView
                .findViewById(R.id.session_row_head);
        scaledScoreTextView = (AppCompatTextView) convertView.findViewById(R.id.textViewScaledScore);

        Map<String, Object> dataMap = mData.get(position);

        final String timestamp = dataMap.get("KEY_TIMESTAMP").toString();

        // KEY_SESSION_ID must be a non-null Integer for this unboxing cast. The same int is then
        // autoboxed to look up the score.
        final int sessionId = (int) dataMap.get("KEY_SESSION_ID");
        final int scaledScore;
        if (mSessionToScaledScoreMap.get(sessionId) == null){
            // Sessions without a score show the lowest scaled score
            scaledScore = 120;
        }else {
            scaledScore = mSessionToScaledScoreMap.get(sessionId);
        }

        date.setText(Utility.getFormattedDateString(timestamp));
        // Labels count down: with 5 sessions, position 0 reads Session 5 and position 4 reads
        // Session 1.
        session.setText("Session " + (mData.size() - position));
        scaledScoreTextView.setText(scaledScore + "");
        // The content description lets screen readers announce the number as a score.
        scaledScoreTextView.setContentDescription("Scaled score of " + scaledScore);

        convertView.setBackgroundColor(position == mActivity.mSelectedSessionPos ? mSessionSelectedColor : mSessionDefaultColor);

        return convertView;
    }
}
