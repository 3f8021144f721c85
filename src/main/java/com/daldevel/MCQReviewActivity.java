/*
 * Shows a results screen for one or more stored MCQ answer sessions. It reads the title, id, type
 * and daily-drills flag from the launching intent and loads the session rows for that id and type
 * through ReviewDbUtil, and it closes itself if nothing comes back. Otherwise processForHistory
 * builds one list row per answered question, with a header per session, while tallying correct
 * answers. setUpViewMode then puts the resulting percentage, count text and title into the header
 * views. Tapping a row reopens that question in McqLsacActivity in review mode.
 */
package com.daldevel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.components.CircularProgressView;
import com.daldevel.section_mcq_lsac.activities.McqLsacActivity;
import com.daldevel.util.Utility;
import com.daldevel.util.database.ReviewDbUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MCQReviewActivity extends BaseActivity {

    /**
     * Marker substring looked for in the title. When it is present, both the review title and the
     * title passed to the reopened question are rewritten around it.
     */
    private final static String DAILY_DRILLS = "Daily Drills";

    private String mTitle = "";
    private String mType = "";

    private int mId = 0;

    private boolean mIsDailyDrillsReview = false;

    private CircularProgressView mCorrectPercentViewCircle;
    private LinearLayout mHistoryView;
    private ScrollView mScrollView;
    private AppCompatTextView mCorrectPercent, mTitleView, mCorrectText;
    private View mProgressView;

    /**
     * One map per session, each holding a "KEY_LIST" list of per-question maps that
     * processForHistory walks.
     */
    private List<HashMap<String, Object>> mSessionsData;
    /**
     * These results are computed once in processForHistory and only read by setUpViewMode, so
     * processForHistory must run first.
     */
    private int mProgressHistory = 0;

    private String mCorrectPercentHistory,
            mCorrectTextHistory;

    /**
     * The extra keys here must match those read in setUpBundleParams; the daily-drills flag uses
     * the key "daily_drills".
     */
    public static void startActivity(Context context, String title, int id, String type, boolean isDailyDrills) {
        Intent intent = new Intent(context, MCQReviewActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_ID", id);
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("daily_drills", isDailyDrills);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mcq_review_layout);
        ViewGroup contentView = this.findViewById(android.R.id.content);
        // The gradient goes on the first child of the window content, which is the root of the
        // layout just set.
        Utility.setVerticalGradientBackground(contentView.getChildAt(0));
        initLayoutViews();
        // Views are bound before the bundle is read because setUpBundleParams goes straight on to
        // processData, which writes into them.
        setUpBundleParams();
    }

    private void initLayoutViews() {
        mScrollView = (ScrollView) findViewById(R.id.review_scroll_view);

        mCorrectPercent = (AppCompatTextView) findViewById(R.id.mcq_review_percent_correct_circle_text);
        mCorrectPercentViewCircle = (CircularProgressView) findViewById(R.id.mcq_review_percent_correct_circle);
        mCorrectText = (AppCompatTextView) findViewById(R.id.correct_answered_text);

        mHistoryView = (LinearLayout) findViewById(R.id.history_view);

        mProgressView = findViewById(R.id.progress_view);

        mTitleView = findViewById(R.id.mcq_review_title);
    }

    private void setUpBundleParams() {
        Bundle bundle = getIntent().getExtras();
        // Each field keeps its default ("" , 0 or false) when its extra is absent.
        if ((bundle != null) && (!bundle.isEmpty())) {
            if (bundle.containsKey("EXTRA_TITLE")) {
                mTitle = bundle.getString("EXTRA_TITLE");
            }

            if (bundle.containsKey("EXTRA_ID")) {
                mId = bundle.getInt("EXTRA_ID");
            }

            if (bundle.containsKey("EXTRA_TYPE")) {
                mType = bundle.getString("EXTRA_TYPE");
            }

            if (bundle.getBoolean("daily_drills", false)) {
                mIsDailyDrillsReview = true;
            }
        }

        // This runs from onCreate on the UI thread, so runOnUiThread executes the database read
        // and processData immediately rather than posting them.
        runOnUiThread(() -> {
            mSessionsData = ReviewDbUtil.getDataForSessionIds(getApplicationContext(), mId, mType);
            processData();
        });
    }

    public void processData() {
        // A null or empty result closes the screen without showing anything.
        if (mSessionsData == null || mSessionsData.isEmpty()) {
            finish();
        } else {
            // A single session shows a "tap to view" hint in its header instead of a timestamp.
            boolean isSingleSession = mSessionsData.size() == 1;
            processForHistory(isSingleSession);
            setUpViewMode();
        }
    }

    private void processForHistory(boolean isSingleSession) {
        // The list is cleared before rebuilding so a repeated call does not duplicate rows.
        mHistoryView.removeAllViews();

        int totalNoOfQuestions = 0;
        int noOfCorrectAnswered = 0;
        // Collects q_id values; here it only tells whether any question row has been added yet,
        // which marks the header of every session after the first.
        Set<Integer> questionSet = new HashSet<>();

        for (HashMap<String, Object> data : mSessionsData) {

            List<HashMap<String, Object>> list = null;
            int timeCount = 0;

            list = (List<HashMap<String, Object>>) data.get("KEY_LIST");

            // The total counts every row across all sessions, so a question answered in two
            // sessions counts twice.
            totalNoOfQuestions += list.size();

            for (HashMap<String, Object> temp : list) {
                timeCount++;

                // The first row of each session also produces that session's header, built from
                // this row's timestamp.
                if (timeCount == 1) {
                    View view = getLayoutInflater().inflate(R.layout.mcq_review_listview_item_time, mHistoryView, false);

                    AppCompatTextView tapToView = (AppCompatTextView) view.findViewById(R.id.child_item_tap_to_view);
                    AppCompatTextView time = (AppCompatTextView) view.findViewById(R.id.child_item_time);
                    if (isSingleSession) {
                        time.setVisibility(View.GONE);
                        tapToView.setVisibility(View.VISIBLE);
                        view.findViewById(R.id.full_divider).setVisibility(View.GONE);
                    } else {
                        // The stored timestamp is converted from GMT to the local zone before
                        // formatting.
                        String timeStamp = Utility.getFormattedDateString(Utility.convertGMTToLocalTimezone(temp.get("timestamp").toString()));
                        time.setText(timeStamp);
                        tapToView.setVisibility(View.GONE);
                        // Only the first session's header keeps its top divider; each later
                        // session follows a row that already shows a full-length divider.
                        if (!questionSet.isEmpty()) {
                            view.findViewById(R.id.full_divider).setVisibility(View.GONE);
                        }
                    }
                    mHistoryView.addView(view);
                }

                // The q_id value goes to the click handler as the question id and session_id as
                // the session; qnum is used only for the visible "Question N" label.
                final int qnumConst = (int) temp.get("q_id");
                final int sTypeConst = (int) temp.get("session_id");
                final int qidConst = (int) temp.get("qnum");
                questionSet.add(qnumConst);

                View view = getLayoutInflater().inflate(R.layout.mcq_review_listview_item, null);

                AppCompatTextView title = (AppCompatTextView) view.findViewById(R.id.child_item_title);
                title.setText("Question " + qidConst);

                AppCompatTextView content = (AppCompatTextView) view.findViewById(R.id.child_item_content);
                // The text defaults to the incorrect string and is overwritten below when the
                // answer matches.
                content.setText(getResources().getString(R.string.diag_review_incorrect));

                // Letters are compared case-insensitively as strings, so an answer "b" against a
                // correct value "B" counts as correct.
                if (temp.get("letter").toString().equalsIgnoreCase(temp.get("correctval").toString())) {
                    content.setText(getResources().getString(R.string.diag_review_correct));
                    ImageView image = (ImageView) view.findViewById(R.id.child_item_image);
                    image.setBackground(getResources().getDrawable(R.drawable.question_correct));
                    ++noOfCorrectAnswered;
                }

                // The lambda captures the final copies, so each row opens its own question and
                // session.
                view.setOnClickListener(view1 -> openReviewModeMCActivity(qnumConst, sTypeConst));

                // The last row of a session swaps its short divider for a full-length one,
                // separating it from the next session.
                if (timeCount == list.size()) {
                    view.findViewById(R.id.length_divider).setVisibility(View.GONE);
                    view.findViewById(R.id.full_length_divider).setVisibility(View.VISIBLE);
                }

                mHistoryView.addView(view);
            }
        }

        // Integer division truncates: 7 correct out of 9 gives 700 / 9 = 77, producing "77%" and
        // "7/9 Correct".
        mProgressHistory = noOfCorrectAnswered * 100 / totalNoOfQuestions;
        mCorrectPercentHistory = mProgressHistory + "%";
        mCorrectTextHistory = noOfCorrectAnswered + "/"
                + totalNoOfQuestions + " Correct";
    }

    /**
     * Reopens one question for review, passing the single category id mId in CAT_ID_LIST together
     * with the session id, the question id and the review flags.
     */
    protected void openReviewModeMCActivity(int qnum, int sType) {
        Intent intent = new Intent(this, McqLsacActivity.class);
        intent.putExtra("EXTRA_TITLE", mTitle);
        intent.putExtra("IF_SB_CLICKED", true);
        intent.putExtra("EXTRA_IS_REVIEW", true);
        ArrayList<Integer> categoryIds = new ArrayList<>();
        categoryIds.add(mId);
        intent.putIntegerArrayListExtra("CAT_ID_LIST", categoryIds);
        intent.putExtra("SESSION_ID", sType);
        intent.putExtra("EXTRA_QUESTION_ID", qnum);
        // A title containing the marker is replaced by just "Daily Drills", overwriting the
        // EXTRA_TITLE put above.
        if (mTitle != null && mTitle.contains(DAILY_DRILLS)) {
            intent.putExtra("EXTRA_TITLE", DAILY_DRILLS);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_short);
    }


    private void setUpViewMode() {
        mCorrectPercent.setText(mCorrectPercentHistory);
        mCorrectPercentViewCircle.setProgress(mProgressHistory);
        // Utility.getColorbyScore picks a color resource from the score, and it is applied to both
        // the percentage text and the ring.
        int iconColor = Utility.getColorbyScore(mProgressHistory);
        mCorrectPercent.setTextColor(getResources().getColor(iconColor));
        mCorrectPercentViewCircle.setBarColor(getResources().getColor(iconColor));
        mCorrectText.setText(mCorrectTextHistory);
        String title = "Review";
        // For example, "Daily Drills 5" becomes "Drill 5 Review" and the progress view is hidden;
        // any other title gives plain "Review".
        if (mTitle != null && mTitle.contains(DAILY_DRILLS)) {
            title = mTitle.replace(DAILY_DRILLS, "Drill") + " Review";
            mProgressView.setVisibility(View.GONE);
        }
        mTitleView.setText(title);
        // Posted so it runs after the newly added rows are laid out, returning the scroll view to
        // the top.
        mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_UP));
    }

    public void onClickBack(View v) {
        finish();
    }

}
