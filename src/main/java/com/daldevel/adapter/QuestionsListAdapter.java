/*
 * Shows a flat list of question maps as numbered rows, using the row layout passed to the
 * constructor. That layout must contain child_item_title, child_item_content and child_item_image.
 * Rows stay plain when study mode is off. Outside review mode they also stay plain during a full
 * exam or when SELECTED_ANSWER_ID is -99, which hides correctness. Every other row, including
 * every row in review mode while study mode is on, is scored by isCorrect and gets a correct or
 * incorrect color and icon.
 */
package com.daldevel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.MultipleChoiceActivity;
import com.daldevel.R;

import java.util.HashMap;
import java.util.List;

public class QuestionsListAdapter extends ArrayAdapter<HashMap<String, Object>> {

    /**
     * Holds the same list handed to the ArrayAdapter superclass; getView reads rows from it
     * directly.
     */
    List<HashMap<String, Object>> data;
    Context mContext;
    int layoutResourceId;

    boolean isReview = false;
    boolean isStudyMode = true;

    public QuestionsListAdapter(Context context, int resource,
                                List<HashMap<String, Object>> objects, boolean isReviewMode) {
        super(context, resource, objects);

        data = objects;
        mContext = context;
        layoutResourceId = resource;
        isReview = isReviewMode;
    }

    public QuestionsListAdapter(Context context, int resource,
                                List<HashMap<String, Object>> objects, boolean isReviewMode,
                                boolean sIsStudyMode) {
        super(context, resource, objects);

        data = objects;
        mContext = context;
        layoutResourceId = resource;
        isReview = isReviewMode;
        isStudyMode = sIsStudyMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppCompatTextView tvTitle, tvContent;
        ImageView img;
        if (convertView == null) {
            // Inflating without a parent means the layout params of the row layout's root element
            // are not applied.
            convertView = LayoutInflater.from(mContext).inflate(layoutResourceId, null);
        }
        tvTitle = (AppCompatTextView)
                convertView.findViewById(R.id.child_item_title);
        tvContent = (AppCompatTextView)
                convertView.findViewById(R.id.child_item_content);
        img = (ImageView)
                convertView.findViewById(R.id.child_item_image);

        HashMap<String, Object> questionMap = data.get(position);
        // Numbering follows list position, starting at Question 1.
        tvTitle.setText("Question " + (position + 1));
        tvContent.setText(Html.fromHtml(questionMap.get(
                "question").toString()));


        if (!isStudyMode) {
            tvTitle.setTextColor(Color.BLACK);
            img.setVisibility(View.INVISIBLE);
        } else if ((MultipleChoiceActivity.isFullExam || (int) questionMap.get(
                "SELECTED_ANSWER_ID") == -99) && !isReview) {
            // Because of the !isReview term, review mode falls through to scoring even for a -99
            // answer id. isCorrect then returns false unless some option state is 7.
            tvTitle.setTextColor(Color.BLACK);
            img.setVisibility(View.INVISIBLE);
        } else {
            if (isCorrect(questionMap)) {
                tvTitle.setTextColor(mContext.getResources().getColor(
                        R.color.answer_correct));
                img.setBackground(mContext.getResources().getDrawable(R.drawable.correctempty));

            } else {
                tvTitle.setTextColor(mContext.getResources().getColor(
                        R.color.answer_incorrect));
                img.setBackground(mContext.getResources().getDrawable(R.drawable.incorrectempty));
            }
            img.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Review mode looks for state 7 among the first five option states. Otherwise the first
     * state-3 index, defaulting to 0, is compared with correctval's first character mod 65. For
     * example, 'B' gives 66 % 65 = 1.
     */
    private boolean isCorrect(HashMap<String, Object> dataMap) {
        List<Integer> optionsStateList = ((List<Integer>) dataMap.get("OPTIONS_STATE_LIST_KEY"));
        boolean isCorrect = true;
        int selectedOption = 0;
        if (isReview) {
            for (int i = 0; i < 5; i++) {
                if (optionsStateList.get(i) == 7) {
                    return true;
                }
            }
            isCorrect = false;
        } else {
            for (int i = 0; i < 5; i++) {
                if (optionsStateList.get(i) == 3) {
                    selectedOption = i;
                    break;
                }
            }
            isCorrect = selectedOption == ((dataMap.get(
                    "correctval").toString().toCharArray()[0]) % 65);
        }
        return isCorrect;
    }
}
