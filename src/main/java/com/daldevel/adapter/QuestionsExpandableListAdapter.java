/*
 * Binds a two-level list of reading passages and their questions to an expandable list view. Each
 * group is a map holding passage HTML under KEY_READING_PASSAGE and its questions under
 * KEY_QUES_LIST. Each question map supplies its HTML text, SELECTED_ANSWER_ID,
 * OPTIONS_STATE_LIST_KEY and correctval. A group row shows a passage number, plus a marker once
 * none of its questions has an answer id of -99. A child row gets its color and icon from the
 * study flag, the static MultipleChoiceActivity.isFullExam flag, the review flag and the isCorrect
 * check.
 */
package com.daldevel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.MultipleChoiceActivity;
import com.daldevel.R;

import java.util.HashMap;
import java.util.List;

public class QuestionsExpandableListAdapter extends BaseExpandableListAdapter {
    Context mContext;
    List<HashMap<String, Object>> data;

    /**
     * Both flags are fixed at construction. The three-argument constructor leaves isStudyMode
     * true, so scoring marks show unless the four-argument form turns them off.
     */
    boolean isReview = false;
    boolean isStudyMode = true;

    public QuestionsExpandableListAdapter(Context context,
                                          List<HashMap<String, Object>> readingData, boolean isReviewMode) {
        super();
        mContext = context;
        data = readingData;

        isReview = isReviewMode;
    }

    public QuestionsExpandableListAdapter(Context context,
                                          List<HashMap<String, Object>> readingData, boolean isReviewMode,
                                          boolean sIsStudyMode) {
        super();
        mContext = context;
        data = readingData;

        isReview = isReviewMode;
        isStudyMode = sIsStudyMode;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group map must hold KEY_QUES_LIST as a List of question maps, or this cast throws
        // ClassCastException.
        return ((List<HashMap<String, Object>>) data.get(groupPosition).get(
                "KEY_QUES_LIST")).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds reports true, so ids stay tied to the same
        // items only while the lists keep their order.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are, so every branch below sets both the title color
        // and the icon visibility. This clears any state left by an earlier row.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.custom_questions_listview_item, null);
        }

        AppCompatTextView tvTitle = (AppCompatTextView) convertView
                .findViewById(R.id.child_item_title);
        AppCompatTextView tvContent = (AppCompatTextView) convertView
                .findViewById(R.id.child_item_content);
        ImageView img = (ImageView) convertView
                .findViewById(R.id.child_item_image);

        HashMap<String, Object> questionMap = ((List<HashMap<String, Object>>) data.get(
                groupPosition).get("KEY_QUES_LIST")).get(childPosition);

        // Child numbering restarts at 1 within each passage.
        tvTitle.setText("Question " + (childPosition + 1));
        tvContent.setText(Html.fromHtml(questionMap.get(
                "question").toString()));

        // The (int) cast unboxes SELECTED_ANSWER_ID, so each question map must store it as a
        // non-null Integer. Rows with -99 get the same plain look as rows in non-study mode.
        if (!isStudyMode) {
            tvTitle.setTextColor(Color.BLACK);
            img.setVisibility(View.INVISIBLE);
        } else if ((int) questionMap.get(
                "SELECTED_ANSWER_ID") == -99) {
            tvTitle.setTextColor(Color.BLACK);
            img.setVisibility(View.INVISIBLE);
        } else {
            // Full exam outside review mode only marks answered questions, without correctness
            if (MultipleChoiceActivity.isFullExam && !isReview) {
                tvTitle.setTextColor(mContext.getResources().getColor(
                        R.color.answer_checked));
                img.setBackground(mContext.getResources().getDrawable(R.drawable.gray_check));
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
            }
            // The icon is made visible only after one of the three backgrounds above has been set.
            img.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * In review mode, a question counts as correct when any of its first five option states is 7.
     * Otherwise the first option whose state is 3 is taken as the selection and compared with the
     * first character of correctval mod 65. For "C", 67 % 65 = 2, so index 2 must hold state 3. If
     * no state is 3, selectedOption stays 0 and only "A" matches. The state list needs at least
     * five entries, or get throws.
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

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((List<HashMap<String, Object>>) data.get(groupPosition).get(
                "KEY_QUES_LIST")).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.custom_questions_listview_parent_item, null);
        }

        AppCompatTextView tvTitle = (AppCompatTextView) convertView
                .findViewById(R.id.parent_item_title);
        AppCompatTextView tvContent = (AppCompatTextView) convertView
                .findViewById(R.id.parent_item_content);
        ImageView img = (ImageView) convertView
                .findViewById(R.id.parent_item_image);

        HashMap<String, Object> questionMap = data.get(groupPosition);

        boolean isGroupAllAnswered = true;
        // An empty question list leaves isGroupAllAnswered true, so such a group shows the
        // answered marker and color.
        for (HashMap<String, Object> question : (List<HashMap<String, Object>>) questionMap.get("KEY_QUES_LIST")) {
            if (((int) question.get("SELECTED_ANSWER_ID")) == -99) {
                isGroupAllAnswered = false;
                break;
            }
        }

        img.setVisibility(isGroupAllAnswered ? View.VISIBLE : View.INVISIBLE);

        // The group label joins the static MultipleChoiceActivity.text with a 1-based passage
        // number.
        tvTitle.setText(MultipleChoiceActivity.text + " " + (groupPosition + 1));
        tvTitle.setTextColor(mContext.getResources().getColor(isGroupAllAnswered ? R.color.answered_all : android.R.color.white));
        tvContent.setText(Html.fromHtml(questionMap
                .get("KEY_READING_PASSAGE").toString()));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
