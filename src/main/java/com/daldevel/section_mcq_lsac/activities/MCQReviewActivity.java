/*
 * Shows the review screen for one MCQ category. It loads the user's sessions, builds three
 * question lists (the latest session, all sessions, and starred questions), and switches between
 * them with three card tabs. onCreate must bind the views and wire the tab clicks before reading
 * the extras, because loading ends by simulating a tab click. Each tab switch reads the score
 * fields that processSessionData filled in. Tapping a row opens McqLsacActivity in review mode,
 * and a returned starred change rebuilds the starred list and redraws the current tab.
 */
package com.daldevel.section_mcq_lsac.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.daldevel.BaseActivity;
import com.daldevel.R;
import com.daldevel.components.CircularProgressView;
import com.daldevel.section_mcq_lsac.helper.ReviewDbUtil;
import com.daldevel.section_mcq_lsac.model.QuestionInfo;
import com.daldevel.section_mcq_lsac.model.SessionData;
import com.daldevel.util.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MCQReviewActivity extends BaseActivity {

    /**
     * Marker text in the title that switches the screen into daily-drill mode and is rewritten
     * both for the heading and for the review intent.
     */
    private static final String DAILY_DRILLS = "Daily Drills";

    public static final String EXTRA_OPEN_HISTORY_TAB = "KEY_OPEN_HISTORY_TAB";

    public static final int KEY_OPEN_MCQ_REQUEST_CODE = 199;

    private ScrollView mScrollView;
    private AppCompatTextView mTitleView;
    private CircularProgressView mCircle;
    private AppCompatTextView mCorrect;
    private AppCompatTextView mCircleTitle;
    private AppCompatTextView mStatsTitle;
    private CardView mCardLS;
    private CardView mCardHis;
    private CardView mCardStar;
    private AppCompatTextView mTitleLS;
    private AppCompatTextView mTitleHis;
    private AppCompatTextView mTitleStar;
    private LinearLayout mViewLS;
    private LinearLayout mViewHis;
    private LinearLayout mViewStar;
    private View mProgressView;
    private View mTopLayoutSessions;
    private View mTopStarred;
    private AppCompatTextView mStarredTitle;

    private String mTitle = "";
    private String mType = "";
    private int mId = 0;
    /**
     * Whole-number percentages (0 to 100) computed by processSessionData and shown by changeTabUI
     * in the circular progress view.
     */
    private int mProgressLS = 0;
    private int mProgressHistory = 0;
    private List<SessionData> mSessionsData;
    private String mCorrectPercentLS;
    private String mCorrectPercentHistory;
    private String mCorrectTextLS;
    private String mCorrectTextHistory;

    /**
     * Set from the extras or from the title; when true, changeTabUI hides the progress view on
     * every tab.
     */
    boolean mIsDailyDrills = false;

    /**
     * These hold placeholders until onCreate replaces them with resource colours; they are used
     * only when a tab is painted.
     */
    private int mHeadingUnselectedClr = Color.WHITE;
    private int mTabSelectedClr = Color.WHITE;
    private boolean mNoStarred = false;
    /**
     * Remembered so that onActivityResult can redraw whichever tab was showing after the starred
     * list is rebuilt.
     */
    private Tab mSelectedTab = Tab.LAST_SESSION;

    /**
     * Builds the intent whose extras setUpBundleParams reads back under the same keys.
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
        // Applies the gradient to the root view of the inflated layout, which is the first child
        // of the content frame.
        Utility.setVerticalGradientBackground(((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0));
        mHeadingUnselectedClr = ContextCompat.getColor(this, R.color.unselectedTabTextColor);
        mTabSelectedClr = ContextCompat.getColor(this, R.color.app_theme_color);
        initLayoutViews();
        // Runs after initLayoutViews because it ends by calling callOnClick on a tab card, which
        // needs the click listeners already set.
        setUpBundleParams();

        String titleText = "Review";

        // Example: the title "Daily Drills 3" becomes "Drill 3 Review"; any other title, or a null
        // one, gives plain "Review".
        if (mTitle != null && mTitle.contains(DAILY_DRILLS)) {
            titleText = mTitle.replace(DAILY_DRILLS, "Drill") + " Review";
            mIsDailyDrills = true;
        }
        mTitleView.setText(titleText);
    }

    private void initLayoutViews() {
        mScrollView = findViewById(R.id.review_scroll_view);
        mTitleView = findViewById(R.id.mcq_review_title);
        mTopLayoutSessions = findViewById(R.id.topLayoutSession);
        mTopStarred = findViewById(R.id.topLayoutStarred);
        mStarredTitle = findViewById(R.id.starredTitle);
        mCircle = findViewById(R.id.circleView);
        mCorrect = findViewById(R.id.correctText);
        mCircleTitle = findViewById(R.id.circleText);
        mStatsTitle = findViewById(R.id.statsTitle);
        mViewLS = findViewById(R.id.lastSessionView);
        mViewHis = findViewById(R.id.historyView);
        mViewStar = findViewById(R.id.starredView);
        mProgressView = findViewById(R.id.progress_view);
        mCardLS = findViewById(R.id.tabLS);
        mCardHis = findViewById(R.id.tabHis);
        mCardStar = findViewById(R.id.tabStar);
        mTitleLS = findViewById(R.id.titleLS);
        mTitleHis = findViewById(R.id.titleHis);
        mTitleStar = findViewById(R.id.titleStar);

        // Each listener routes to changeTabUI; setUpBundleParams also uses these listeners through
        // callOnClick to pick the initial tab.
        mCardLS.setOnClickListener(v -> changeTabUI(Tab.LAST_SESSION));

        mCardHis.setOnClickListener(v -> changeTabUI(Tab.HISTORY));

        mCardStar.setOnClickListener(v -> changeTabUI(Tab.STARRED));
    }

    /**
     * Reads the title, category id, type and flags from the extras; a missing key keeps the
     * field's default. It then loads the sessions and builds the lists.
     */
    private void setUpBundleParams() {
        Bundle bundle = getIntent().getExtras();
        boolean bOpenHistoryTab = false;
        if (bundle != null && !bundle.isEmpty()) {
            if (bundle.containsKey("EXTRA_TITLE"))
                mTitle = bundle.getString("EXTRA_TITLE");
            if (bundle.containsKey("EXTRA_ID"))
                mId = bundle.getInt("EXTRA_ID");
            if (bundle.containsKey("EXTRA_TYPE"))
                mType = bundle.getString("EXTRA_TYPE");
            bOpenHistoryTab = bundle.getBoolean(EXTRA_OPEN_HISTORY_TAB, false);
            mIsDailyDrills = bundle.getBoolean("daily_drills", false);
        }
        // A title containing the marker forces drill mode even when the boolean extra is absent or
        // false.
        if (mTitle != null && mTitle.contains(DAILY_DRILLS))
            mIsDailyDrills = true;

        // Copied into a separate local so the lambda below captures an effectively final value.
        boolean bOpenHistoryTabLocal = bOpenHistoryTab;
        // Called from onCreate on the UI thread, so the block runs at once. The data and tab state
        // are therefore ready before onCreate returns.
        runOnUiThread(() -> {
            mSessionsData = ReviewDbUtil.getDataForSessionIds(getApplicationContext(), mId, mType);
            // With no sessions there is nothing to review, so the store screen is opened and this
            // screen closes.
            if (mSessionsData.isEmpty()) {
                Utility.loadTheStore(MCQReviewActivity.this);
                finish();
            } else {
                // The score fields must be filled before any tab click, because changeTabUI only
                // reads them.
                processSessionData(Tab.LAST_SESSION);
                processStarredData();
                // The history tab is honoured only when there is more than one session; with a
                // single session the history card is hidden and the last-session tab is shown
                // instead.
                if (bOpenHistoryTabLocal && mSessionsData.size() != 1) {
                    processSessionData(Tab.HISTORY);
                    mCardHis.callOnClick();
                } else {
                    if (mSessionsData.size() == 1)
                        mCardHis.setVisibility(View.GONE);
                    else
                        processSessionData(Tab.HISTORY);
                    mCardLS.callOnClick();
                }
            }
        });
    }

    /**
     * Adds rows to the tab's layout: one header per session followed by one row per answered
     * question. It then stores the score text for that tab. LAST_SESSION looks only at the first
     * session in mSessionsData, and HISTORY looks at all of them.
     */
    private void processSessionData(Tab tab) {
        int numSessions;
        LinearLayout layout;
        if (tab == Tab.LAST_SESSION) {
            numSessions = 1;
            layout = mViewLS;
        } else {
            numSessions = mSessionsData.size();
            layout = mViewHis;
        }

        // These are sets, so a question answered in several sessions counts once in the total. It
        // also counts as correct if any of those answers was correct.
        Set<Integer> correctIds = new HashSet<>();
        Set<Integer> questionsIds = new HashSet<>();
        for (int i = 0; i < numSessions; i++) {
            if (i >= mSessionsData.size())
                break;
            List<QuestionInfo> answeredQuestions = mSessionsData.get(i).getAnsweredQuestions();
            int qnum = 0;
            for (QuestionInfo questionInfo : answeredQuestions) {
                // The first question of each session adds a header row before its own row.
                if (qnum == 0) {
                    View lssLayout = getLayoutInflater()
                            .inflate(R.layout.mcq_review_listview_item_time, layout, false);
                    AppCompatTextView tapToViewText = lssLayout.findViewById(R.id.child_item_tap_to_view);
                    AppCompatTextView timeText = lssLayout.findViewById(R.id.child_item_time);
                    boolean bParentDivShown = false;
                    int infoTVGoneMode;
                    if (tab == Tab.LAST_SESSION) {
                        timeText.setVisibility(View.GONE);
                        bParentDivShown = true;
                        infoTVGoneMode = View.VISIBLE;
                    } else {
                        timeText.setText(Utility.getFormattedDateString(Utility.convertGMTToLocalTimezone(questionInfo.getAnsweredInfo().getTs())));
                        // In history, only the first session's header keeps its divider; once an
                        // earlier session has added question ids, later headers hide it. The
                        // last-session header always hides it.
                        bParentDivShown = !questionsIds.isEmpty();
                        infoTVGoneMode = View.GONE;
                    }

                    if (bParentDivShown) {
                        View divider = lssLayout.findViewById(R.id.full_divider);
                        divider.setVisibility(View.GONE);
                    }
                    // The tap-to-view hint appears only in the last-session tab.
                    tapToViewText.setVisibility(infoTVGoneMode);
                    layout.addView(lssLayout);
                }
                qnum++;

                int idQuestion = questionInfo.getIDQuestion();
                int qNum = questionInfo.getQNum();
                int idSession = questionInfo.getAnsweredInfo().getIDSession();
                int idCat = questionInfo.getAnsweredInfo().getIDCat();

                questionsIds.add(idQuestion);
                View childLayout = getLayoutInflater().inflate(R.layout.mcq_review_listview_item, null);

                AppCompatTextView childTmText = childLayout.findViewById(R.id.child_item_title);
                childTmText.setText("Question " + qNum);
                AppCompatTextView childDetText = childLayout.findViewById(R.id.child_item_content);
                childDetText.setText(getResources().getString(R.string.diag_review_incorrect));

                // Rows start with the "incorrect" text, and only correct answers switch the text
                // and icon and record the id.
                if (questionInfo.isAnsweredCorrectly()) {
                    childDetText.setText(getResources().getString(R.string.diag_review_correct));
                    ImageView childImage = childLayout.findViewById(R.id.child_item_image);
                    childImage.setBackground(getResources().getDrawable(R.drawable.question_correct));
                    correctIds.add(idQuestion);
                }

                // These locals are captured per row, so each click opens its own question, session
                // and category.
                childLayout.setOnClickListener(v -> openReviewModeMCActivity(idQuestion, idSession, idCat));

                // qnum has already been incremented, so this matches the session's final row,
                // which swaps the short divider for the full-length one.
                if (qnum == answeredQuestions.size()) {
                    childLayout.findViewById(R.id.length_divider).setVisibility(View.GONE);
                    childLayout.findViewById(R.id.full_length_divider).setVisibility(View.VISIBLE);
                }
                layout.addView(childLayout);
            }
        }
        int size = correctIds.size();
        int tot = questionsIds.size();

        // Integer percentage that rounds down: 3 correct of 4 distinct questions gives 75, and 2
        // of 3 gives 66.
        int prog = (size * 100) / tot;
        if (tab == Tab.LAST_SESSION) {
            mProgressLS = prog;
            mCorrectPercentLS = mProgressLS + "%";
            mCorrectTextLS = size + "/" + tot + " Correct";
        } else if (tab == Tab.HISTORY) {
            mProgressHistory = prog;
            mCorrectPercentHistory = mProgressHistory + "%";
            mCorrectTextHistory = size + "/" + tot + " Correct";
        }
    }

    /**
     * Rebuilds the starred list from scratch. It clears the container first so that repeated calls
     * from onActivityResult do not duplicate rows. It records whether the list is empty so that
     * changeTabUI can show the empty-state title.
     */
    private void processStarredData() {
        mViewStar.removeAllViews();
        List<QuestionInfo> starredQuestions = ReviewDbUtil.getStarredQuestions(this, mId, mType, mSessionsData);
        mNoStarred = starredQuestions.isEmpty();
        int qnum = 0;
        for (QuestionInfo questionInfo : starredQuestions) {
            // A single header sits above all starred rows, always with the tap-to-view hint and no
            // time.
            if (qnum == 0) {
                View lssLayout = getLayoutInflater()
                        .inflate(R.layout.mcq_review_listview_item_time, mViewStar, false);
                AppCompatTextView tapToViewText = lssLayout.findViewById(R.id.child_item_tap_to_view);
                AppCompatTextView timeText = lssLayout.findViewById(R.id.child_item_time);
                timeText.setVisibility(View.GONE);
                tapToViewText.setVisibility(View.VISIBLE);
                mViewStar.addView(lssLayout);
            }
            qnum++;
            int idQuestion = questionInfo.getIDQuestion();
            int qNum = questionInfo.getQNum();
            View childLayout = getLayoutInflater().inflate(R.layout.mcq_review_listview_item, null);

            AppCompatTextView childTmText = childLayout.findViewById(R.id.child_item_title);
            AppCompatTextView childDetText = childLayout.findViewById(R.id.child_item_content);
            ImageView childImage = childLayout.findViewById(R.id.child_item_image);

            childTmText.setText("Question " + qNum);

            // Unanswered starred questions hide the status icon and keep the layout's default
            // content text.
            if (!questionInfo.isAnswered()) {
                childImage.setVisibility(View.INVISIBLE);
            } else if (questionInfo.isAnsweredCorrectly()) {
                childDetText.setText(getResources().getString(R.string.diag_review_correct));
                childImage.setBackground(getResources().getDrawable(R.drawable.question_correct));
            } else {
                childDetText.setText(getResources().getString(R.string.diag_review_incorrect));
            }

            // A starred question may have no answer record, so both ids become null and are passed
            // on as null.
            Integer idSession = questionInfo.getAnsweredInfo() != null ? questionInfo.getAnsweredInfo().getIDSession() : null;
            Integer idCat = questionInfo.getAnsweredInfo() != null ? questionInfo.getAnsweredInfo().getIDCat() : null;

            childLayout.setOnClickListener(v -> openReviewModeMCActivity(idQuestion, idSession, idCat));
            // Every starred row gets the full-length divider, not just the last one.
            childLayout.findViewById(R.id.length_divider).setVisibility(View.GONE);
            childLayout.findViewById(R.id.full_length_divider).setVisibility(View.VISIBLE);
            mViewStar.addView(childLayout);
        }
    }

    /**
     * Opens the given question in review mode.
     *
     * @param questionID        id of the question to review
     * @param sessionId         id of the session the question was answered in, may be {@code null}
     * @param answeredQuesCatId category id of the answered question, may be {@code null}
     */
    protected void openReviewModeMCActivity(int questionID, Integer sessionId, Integer answeredQuesCatId) {
        Intent intent = new Intent(this, McqLsacActivity.class);
        intent.putExtra("EXTRA_TITLE", mTitle);
        intent.putExtra("IF_SB_CLICKED", true);
        intent.putExtra("EXTRA_IS_REVIEW", true);


        // The target receives a one-element category list holding this screen's category id.
        ArrayList<Integer> catIDList = new ArrayList<>();
        catIDList.add(mId);
        intent.putIntegerArrayListExtra("CAT_ID_LIST", catIDList);

        // The session id is added only when known, while the answered category id is always put,
        // even when it is null.
        if (sessionId != null) {
            intent.putExtra("SESSION_ID", sessionId);
        }
        intent.putExtra("EXTRA_REVIEW_ANS_CAT_ID", answeredQuesCatId);

        intent.putExtra("EXTRA_QUESTION_ID", questionID);

        // This replaces the earlier title extra with just the marker text whenever the title
        // contains it.
        if (mTitle != null && mTitle.contains(DAILY_DRILLS)) {
            intent.putExtra("EXTRA_TITLE", DAILY_DRILLS);
        }
        startActivityForResult(intent, KEY_OPEN_MCQ_REQUEST_CODE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_short);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == KEY_OPEN_MCQ_REQUEST_CODE && resultCode == RESULT_OK) {
            // Only an OK result that explicitly reports a starred change triggers a rebuild; a
            // missing intent or a missing flag does nothing.
            boolean bStarredStateChanged = data != null && data.getBooleanExtra("STARRED_STATE_CHANGED", false);
            if (bStarredStateChanged) {
                processStarredData();
                // Redraws the current tab so the empty-state title and progress view match the
                // rebuilt starred list.
                changeTabUI(mSelectedTab);
            }
        }
    }

    public void onClickBack(View view) {
        finish();
    }

    /**
     * Records the tab, restyles the cards and lists, and fills the stats area from the fields
     * computed earlier. Drill mode then hides the progress view whatever the tab.
     */
    private void changeTabUI(Tab tab) {
        mSelectedTab = tab;
        switch (tab) {
            case LAST_SESSION:
                changeUILS();
                mCircleTitle.setText(mCorrectPercentLS);
                mCircle.setProgress(mProgressLS);
                // The score picks a colour resource through Utility.getColorbyScore, and that
                // colour is used for both the percentage text and the progress bar.
                int clr = getResources().getColor(Utility.getColorbyScore(mProgressLS));
                mCircleTitle.setTextColor(clr);
                mCircle.setBarColor(clr);
                mStatsTitle.setText(R.string.last_session_stats);
                mCorrect.setText(mCorrectTextLS);
                mProgressView.setVisibility(View.VISIBLE);
                break;
            case HISTORY:
                changeUIHis();
                mCircleTitle.setText(mCorrectPercentHistory);
                mCircle.setProgress(mProgressHistory);
                clr = getResources().getColor(Utility.getColorbyScore(mProgressHistory));
                mCircleTitle.setTextColor(clr);
                mCircle.setBarColor(clr);
                mStatsTitle.setText(R.string.all_history_stats);
                mCorrect.setText(mCorrectTextHistory);
                mProgressView.setVisibility(View.VISIBLE);
                break;
            case STARRED:
                changeUIStar();
                // The starred tab shows the progress view and the title only when there are no
                // starred questions, and hides both otherwise.
                if (mNoStarred) {
                    mProgressView.setVisibility(View.VISIBLE);
                    mStarredTitle.setVisibility(View.VISIBLE);
                } else {
                    mProgressView.setVisibility(View.GONE);
                    mStarredTitle.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        if (mIsDailyDrills) {
            mProgressView.setVisibility(View.GONE);
        }
        // Posted so that the scroll to the top happens after the newly visible list has been laid
        // out.
        mScrollView.post(() -> mScrollView.fullScroll(ScrollView.FOCUS_UP));
    }

    /**
     * These three helpers set the same set of views: white text and the theme background on the
     * chosen card, and the unselected colour on the others. Only the chosen tab's list is visible,
     * and the sessions header is visible for both session tabs.
     */
    private void changeUILS() {
        mTitleLS.setTextColor(Color.WHITE);
        mTitleHis.setTextColor(mHeadingUnselectedClr);
        mTitleStar.setTextColor(mHeadingUnselectedClr);

        mCardLS.setCardBackgroundColor(mTabSelectedClr);
        mCardHis.setCardBackgroundColor(Color.WHITE);
        mCardStar.setCardBackgroundColor(Color.WHITE);

        mViewLS.setVisibility(View.VISIBLE);
        mViewHis.setVisibility(View.GONE);
        mViewStar.setVisibility(View.GONE);

        mTopLayoutSessions.setVisibility(View.VISIBLE);
        mTopStarred.setVisibility(View.GONE);
    }

    private void changeUIHis() {
        mTitleLS.setTextColor(mHeadingUnselectedClr);
        mTitleHis.setTextColor(Color.WHITE);
        mTitleStar.setTextColor(mHeadingUnselectedClr);

        mCardLS.setCardBackgroundColor(Color.WHITE);
        mCardHis.setCardBackgroundColor(mTabSelectedClr);
        mCardStar.setCardBackgroundColor(Color.WHITE);

        mViewLS.setVisibility(View.GONE);
        mViewHis.setVisibility(View.VISIBLE);
        mViewStar.setVisibility(View.GONE);

        mTopLayoutSessions.setVisibility(View.VISIBLE);
        mTopStarred.setVisibility(View.GONE);
    }

    private void changeUIStar() {
        mTitleLS.setTextColor(mHeadingUnselectedClr);
        mTitleHis.setTextColor(mHeadingUnselectedClr);
        mTitleStar.setTextColor(Color.WHITE);

        mCardLS.setCardBackgroundColor(Color.WHITE);
        mCardHis.setCardBackgroundColor(Color.WHITE);
        mCardStar.setCardBackgroundColor(mTabSelectedClr);

        mViewLS.setVisibility(View.GONE);
        mViewHis.setVisibility(View.GONE);
        mViewStar.setVisibility(View.VISIBLE);

        mTopLayoutSessions.setVisibility(View.GONE);
        mTopStarred.setVisibility(View.VISIBLE);
    }

    /**
     * Selects which list and stats changeTabUI shows; processSessionData treats any value other
     * than LAST_SESSION as all sessions.
     */
    private enum Tab {
        LAST_SESSION,
        HISTORY,
        STARRED,
    }
}
