package com.daldevel.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daldevel.fragment.MultipleChoiceFragment;
import com.daldevel.fragment.ReviewModeMultipleChoiceFragment;

import java.util.HashMap;
import java.util.List;

/**
 * One page per question map. mData is the caller's list itself, so changes made through that list
 * show up on the next rebuild.
 */
public class QuestionsPagerAdapter extends FragmentStatePagerAdapter {

    private List<HashMap<String, Object>> mData;

    /**
     * The list adapters read this same key as a literal, and there a value of -99 is treated as
     * unanswered.
     */
    public static final String SELECTED_ANSWER_ID = "SELECTED_ANSWER_ID";

    private boolean isReviewMode = false;
    private boolean isMultipleChoice = false;

    public QuestionsPagerAdapter(FragmentManager fm,
                                 List<HashMap<String, Object>> data) {
        super(fm);
        if (mData != null) {
            mData.clear();
        }
        mData = data;
    }

    /**
     * <p>Constructor for setting review mode status</p>
     *
     * @param fm   {@link FragmentManager}
     * @param data {@link List}<{@link HashMap}<{@link String}, {@link Object}>>
     * @param isReview {@code true} if review mode, {@code false} otherwise
     */
    public QuestionsPagerAdapter(FragmentManager fm,
                                 List<HashMap<String, Object>> data, boolean isReview) {
        super(fm);
        if (mData != null) {
            mData.clear();
        }
        mData = data;
        isReviewMode = isReview;
    }

    /**
     * <p>Constructor for setting review mode status and question type</p>
     *
     * @param fm   {@link FragmentManager}
     * @param data {@link List}<{@link HashMap}<{@link String}, {@link Object}>>
     * @param isReview {@code true} if review mode, {@code false} otherwise
     * @param isMultipleChoice {@code true} if questions are of multiple choice type, {@code false} otherwise
     */
    public QuestionsPagerAdapter(FragmentManager fm,
                                 List<HashMap<String, Object>> data, boolean isReview,
                                 boolean isMultipleChoice) {
        super(fm);
        if (mData != null) {
            mData.clear();
        }
        mData = data;
        isReviewMode = isReview;

        this.isMultipleChoice = isMultipleChoice;
    }

    @Override
    public Fragment getItem(int position) {
        // Without the multiple-choice flag, review mode shows the review page for every question,
        // answered or not.
        if (!isMultipleChoice){
            if (isReviewMode) {
                return ReviewModeMultipleChoiceFragment.newInstance(mData
                        .get(position));
            } else {
                return MultipleChoiceFragment.newInstance(mData.get(position));
            }
        }else {
            // Review mode shows the review page only for answered questions; unanswered ones get
            // the normal page with the review flag passed in. The value's string form must parse
            // as an int, so a null entry throws NumberFormatException.
            if (isReviewMode && Integer.valueOf(String.valueOf(mData.get(position).get(SELECTED_ANSWER_ID))) != -99){
                return ReviewModeMultipleChoiceFragment.newInstance(mData.get(position));
            }else
                return MultipleChoiceFragment.newInstance(mData.get(position), isReviewMode);
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // pages pick up changed data or mode.
        return POSITION_NONE;
    }
}
