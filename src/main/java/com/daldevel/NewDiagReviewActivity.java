/*
 * Shows the review screen for one taken practice exam. It reads the exam's sessions and sections
 * from the launching intent and picks a session. That session's questions load off the main
 * thread, and the results fill a filterable per-question section breakdown, a per-analytic
 * analytics tab, and score views backed by a conversion chart. Control runs from setupBundleParams
 * to changeCurrentSessionId, then LoadDataForCurrentSessionId, then the stats builders, then
 * LoadConversionChartData and setScaledScore. The filter flags are fields shared by the filter
 * screen, the removable filter chips and saved instance state. Choosing a session, or returning
 * from question review after a star change, reruns that whole chain.
 */
package com.daldevel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.mikephil.charting.charts.BarChart;
import com.daldevel.adapter.ConversionChartListAdapterNewDiag;
import com.daldevel.adapter.SelectSessionListAdapterNewDiag;
import com.daldevel.components.CircularProgressView;
import com.daldevel.section_mcq_lsac.activities.McqLsacActivity;
import com.daldevel.util.APILogManager;
import com.daldevel.util.Constants;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DiagReviewActivityDbUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class NewDiagReviewActivity extends FragmentActivity {

    /**
     * Keys for the launching intent: the first three name entries inside the serializable
     * "EXTRA_DATA" map, and the last is a top-level boolean extra, as read in setupBundleParams.
     */
    public static final String EXTRA_SESSION_LIST = "EXTRA_SESSION_LIST";
    public static final String EXTRA_CAT_LIST = "EXTRA_CAT_LIST";
    public static final String EXTRA_FLEX_CAT_ID_LIST = "EXTRA_FLEX_CAT_ID_LIST";
    public static final String EXTRA_DID_JUST_COMPLETE_EXAM = "EXTRA_DID_JUST_COMPLETE_EXAM";

    /**
     * Request codes that let onActivityResult tell a filter-screen result from a question-review
     * result.
     */
    public static final int REQUEST_CODE_FILTER_ACTIVITY = 1;
    public static final int REQUEST_CODE_MC_REVIEW_ACTIVITY = 2;

    /**
     * Keys for session maps (id, timestamp, flex flag), for extras sent to the review activity,
     * for analytic and question maps, and for saved instance state; KEY_LIST is the key under
     * which each section map holds its list of questions or analytic summaries.
     */
    public static final String KEY_SESSION_ID = "KEY_SESSION_ID";
    public static final String KEY_TIMESTAMP = "KEY_TIMESTAMP";
    public static final String KEY_IS_FLEX = "KEY_IS_FLEX";
    public static final String SESSION_ID = "SESSION_ID";
    public static final String SESSION_ID_POSITION = "SESSION_ID_POSITION";
    public static final String IF_SB_CLICKED = "IF_SB_CLICKED";
    public static final String INDEX = "INDEX";
    public static final String KEY_LIST = "KEY_LIST";
    public static final String CAT_ID_LIST = "CAT_ID_LIST";
    public static final String ANALYTICS_ID = "ANALYTICS_ID";
    public static final String ANALYTIC_ID_NAME = "ANALYTIC_ID_NAME";
    public static final String ANALYTIC_ID = "ANALYTIC_ID";
    public static final String CORRECT_QUESTIONS = "CORRECT_QUESTIONS";
    public static final String TOTAL_QUESTIONS = "TOTAL_QUESTIONS";
    public static final String QUESTION_DIFFICULTY = "QUESTION_DIFFICULTY";
    public static final String QUESTION_STARRED = "QUESTION_STARRED";
    public static final String STARRED_STATE_CHANGED = "STARRED_STATE_CHANGED";
    public static final String KEY_PREP_TEST_LOGGED = "KEY_PREP_TEST_LOGGED";


    /**
     * fullExamSections holds every section from the intent, and flexSections holds the subset
     * whose id is in the flex id set. displaySections is assigned one of these two list objects,
     * not a copy, and every breakdown and analytics builder iterates it.
     */
    List<HashMap<String, Object>> fullExamSections  = new ArrayList<>();
    List<HashMap<String, Object>> flexSections = new ArrayList<>();
    List<HashMap<String, Object>> displaySections;
    /**
     * Set from the first element of the conversion chart result; when true, the percentile text,
     * its heading and the bar graph are hidden.
     */
    private boolean hidePercentileAndGraph = false;


    /**
     * The three totals are reset and recomputed from LR, LG and RC sections on every load.
     * examPrepTestID is -1 for diagnostic exams. cChartPrepTestID switches between the full and
     * flex menu ids depending on the selected session.
     */
    int totalCorrectAnswers = 0, totalAnswered = 0, totalQuestions = 0, examPrepTestID, cChartPrepTestID, currentSessionId, fullExamMenuID, flexExamMenuID;
    // exam name is the name passed in with the intent. Title name is the name shown in the UI eg: "Diag 1"
    String mExamName ="", titleName = "";
    /**
     * mPrepTestCompLogged keeps the completion event to a single log per exam, even across
     * recreation, because it is saved in instance state; mJustCompletedExam comes from the intent
     * and gates that log.
     */
    private boolean mPrepTestCompLogged = false, mJustCompletedExam = false;

    /**
     * Builds the row, header, progress bar and graph views that this activity inserts into its
     * layouts.
     */
    CustomViewsDiagReview customViewsDiagReview;

    CardView tabAnalytics, tabSectionBreakdown, filterView, filterDifficultyView, filterLGView, filterRCView, filterLRView, filterCorrectView, filterIncorrectView, filterStarredView;
    LinearLayout linearLayoutFilterTabs, horizontalProgressBars, linearLayoutAnalyticsTab, linearLayoutSBTab,conversionChart, selectSession;
    RelativeLayout emptySBView, selectSessionView, conversionChartView;
    AppCompatTextView rawScore, scaledScore, correctText, incorrectText, examDateView, correctPercent, percentileView, examNameView, conversionChartDescriptor;
    /**
     * Both arrays are indexed in step with displaySections and are rebuilt whenever it changes;
     * progressBarText holds short labels such as "LR 2", and sectionTitles holds full type names.
     */
    String progressBarText[], sectionTitles[];
    CircularProgressView correctPercentViewCircle;
    BarChart graphView;
    ListView selectSessionListView, conversionChartListView;
    ShimmerFrameLayout shimmerFrame;
    /**
     * Each filter flag narrows the breakdown rows. difficultyFilter has five entries, where index
     * d-1 stands for difficulty d, and all-false means no difficulty filter. isSBEmpty records
     * whether the last filtering pass added any row.
     */
    private boolean isSBEmpty, LRFilter, RCFilter, LGFilter, starredFilter, correctFilter, incorrectFilter, difficultyFilter[];
    /**
     * analyticsList holds one map per displayed section, with the section's id, its type and an
     * empty KEY_LIST list, and is handed to the background load; sessionsList comes from the
     * intent.
     */
    List<HashMap<String, Object>> analyticsList,sessionsList;
    List<Map<String, Object>> conversionChartData;

    private SelectSessionListAdapterNewDiag mSessionAdapter;
    /**
     * Scaled score per session id, precomputed once for the session list and reused for the
     * conversion chart highlight; a missing entry falls back to 120.
     */
    private HashMap<Integer, Integer> mSessionToScaledScoreMap;
    /**
     * Index into sessionsList of the session being shown; saved in instance state so the same
     * session reloads after recreation.
     */
    public int mSelectedSessionPos;

    /**
     * Order matters: view lookups must precede setupBundleParams, which writes to views and starts
     * the load, and customViewsDiagReview must exist before setupBundleParams asks it for a
     * diagnostic menu id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_diag_review);

        // custom views
        customViewsDiagReview = new CustomViewsDiagReview(getLayoutInflater(), getApplicationContext());
        initializeViews();
        setupBundleParams(savedInstanceState);
        // isSBEmpty is still false here, so the empty placeholder stays hidden until the first
        // filtering pass decides.
        showSectionBreakdownFragment();
        setListeners();
    }

    /**
     * Wires the filter button, the removable filter chips, the two tabs and the back buttons;
     * every handler works on the shared filter flags or panel visibility.
     */
    private void setListeners() {
        // Passes the current flags so the filter screen opens with them preselected; its result
        // returns through onActivityResult with REQUEST_CODE_FILTER_ACTIVITY.
        filterView.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), CustomFilterActivity.class);
            intent.putExtra(CustomFilterActivity.LG_FILTER, LGFilter);
            intent.putExtra(CustomFilterActivity.LR_FILTER, LRFilter);
            intent.putExtra(CustomFilterActivity.RC_FILTER, RCFilter);
            intent.putExtra(CustomFilterActivity.INCORRECT_FILTER, incorrectFilter);
            intent.putExtra(CustomFilterActivity.CORRECT_FILTER, correctFilter);
            intent.putExtra(CustomFilterActivity.STARRED_FILTER, starredFilter);
            intent.putExtra(CustomFilterActivity.DIFFICULTY_FILTER, difficultyFilter);
            startActivityForResult(intent, REQUEST_CODE_FILTER_ACTIVITY);
        });

        // Tapping a chip removes that filter: the chip is hidden and its flag cleared together, so
        // chip visibility keeps matching what setupFilterView would show, and the rows are then
        // rebuilt.
        filterCorrectView.setOnClickListener(view -> {
            filterCorrectView.setVisibility(View.GONE);
            correctFilter = false;
            filterSectionBreakdownTab();
        });

        filterIncorrectView.setOnClickListener(view -> {
            filterIncorrectView.setVisibility(View.GONE);
            incorrectFilter = false;
            filterSectionBreakdownTab();
        });

        filterStarredView.setOnClickListener(view -> {
            filterStarredView.setVisibility(View.GONE);
            starredFilter = false;
            filterSectionBreakdownTab();
        });

        // A single chip stands for any difficulty selection, so clearing it resets all five levels
        // at once.
        filterDifficultyView.setOnClickListener(view -> {
            filterDifficultyView.setVisibility(View.GONE);
            for (int i = 0; i < difficultyFilter.length; i++) {
                difficultyFilter[i] = false;
            }
            filterSectionBreakdownTab();
        });

        filterLGView.setOnClickListener(view -> {
            filterLGView.setVisibility(View.GONE);
            LGFilter = false;
            filterSectionBreakdownTab();
        });

        filterRCView.setOnClickListener(view -> {
            filterRCView.setVisibility(View.GONE);
            RCFilter = false;
            filterSectionBreakdownTab();
        });

        filterLRView.setOnClickListener(view -> {
            filterLRView.setVisibility(View.GONE);
            LRFilter = false;
            filterSectionBreakdownTab();
        });

        // Tab switches swap the text and card colours of both tabs and then show the matching
        // content, which keeps exactly one tab marked as selected.
        tabAnalytics.setOnClickListener(view -> {
            ((AppCompatTextView)findViewById(R.id.tabSectionBreakdownTextView)).setTextColor(getResources().getColor(R.color.unselectedTabTextColor));
            tabSectionBreakdown.setCardBackgroundColor(getResources().getColor(R.color.unselectedTabColor));
            ((AppCompatTextView)findViewById(R.id.tabAnalyticsTextView)).setTextColor(getResources().getColor(R.color.white));
            tabAnalytics.setCardBackgroundColor(getResources().getColor(R.color.selectedTabColor));
            showAnalyticsFragment();
        });

        tabSectionBreakdown.setOnClickListener(view -> {
            ((AppCompatTextView)findViewById(R.id.tabSectionBreakdownTextView)).setTextColor(getResources().getColor(R.color.white));
            tabSectionBreakdown.setCardBackgroundColor(getResources().getColor(R.color.selectedTabColor));
            ((AppCompatTextView)findViewById(R.id.tabAnalyticsTextView)).setTextColor(getResources().getColor(R.color.unselectedTabTextColor));
            tabAnalytics.setCardBackgroundColor(getResources().getColor(R.color.unselectedTabColor));
            showSectionBreakdownFragment();
        });

        findViewById(com.lsatmax.R.id.backButton).setOnClickListener(view -> onBackPressed());

        // The panel back buttons only slide their panel out: true with true closes the session
        // list, and true with false closes the conversion chart.
        findViewById(R.id.backButtonSelectSession).setOnClickListener(view -> animateLayout(true, true));

        findViewById(R.id.backButtonconversionChart).setOnClickListener(view -> animateLayout(true, false));
    }

    /**
     * Caches every view reference used later; the filter chips are looked up inside the filter row
     * and the chart list inside the chart panel, so those ids resolve within those containers.
     */
    private void initializeViews() {
        // TextViews
        rawScore = (AppCompatTextView)findViewById(R.id.diag_review_raw_score_text);
        scaledScore = (AppCompatTextView)findViewById(R.id.diag_review_scaled_score_text);
        correctText = (AppCompatTextView)findViewById(R.id.correct_text);
        incorrectText = (AppCompatTextView)findViewById(R.id.incorrect_text);
        examDateView = (AppCompatTextView)findViewById(R.id.diag_review_title_date);
        examNameView = (AppCompatTextView)findViewById(R.id.diag_review_title);
        correctPercent = (AppCompatTextView)findViewById(R.id.percent_correct_circle_text);


        // Other Views
        correctPercentViewCircle = (CircularProgressView)findViewById(R.id.percent_correct_circle);
        horizontalProgressBars = (LinearLayout)findViewById(R.id.horizontalProgressBars);
        tabAnalytics = (CardView)findViewById(R.id.tabAnalytics);
        tabSectionBreakdown = (CardView)findViewById(R.id.tabSectionBreakdown);
        linearLayoutAnalyticsTab = (LinearLayout)findViewById(R.id.linearLayoutTab1);
        linearLayoutSBTab = (LinearLayout)findViewById(R.id.linearLayoutTab2);
        selectSession = (LinearLayout)findViewById(R.id.selectSessionView);
        selectSessionView = (RelativeLayout)findViewById(R.id.select_session_view);
        selectSessionListView = (ListView)findViewById(R.id.select_session_list_view);
        conversionChart = (LinearLayout)findViewById(R.id.conversionChartLayout);
        conversionChartView = (RelativeLayout)findViewById(R.id.conversion_chart_view);
        conversionChartDescriptor = (AppCompatTextView)findViewById(R.id.chart_descriptor);
        conversionChartListView = (ListView)conversionChartView.findViewById(R.id.conversion_chart_list_view);
        filterView = (CardView)findViewById(R.id.cardViewFilterSBTab);
        percentileView = (AppCompatTextView)findViewById(R.id.diag_review_percentile_text);
        graphView = (BarChart)findViewById(R.id.statsGraph);
        emptySBView = (RelativeLayout)findViewById(R.id.emptySBView);
        // Get filter views
        linearLayoutFilterTabs = (LinearLayout)findViewById(R.id.filterLinearLayout);
        filterDifficultyView = linearLayoutFilterTabs.findViewById(R.id.filterItemDifficulty);
        filterLGView = linearLayoutFilterTabs.findViewById(R.id.filterItemLG);
        filterRCView = linearLayoutFilterTabs.findViewById(R.id.filterItemRC);
        filterLRView = linearLayoutFilterTabs.findViewById(R.id.filterItemLR);
        filterCorrectView = linearLayoutFilterTabs.findViewById(R.id.filterItemCorrect);
        filterIncorrectView = linearLayoutFilterTabs.findViewById(R.id.filterItemIncorrect);
        filterStarredView = linearLayoutFilterTabs.findViewById(R.id.filterItemStarred);
    }

    /**
     * Restores filters and the selected session, reads the intent data, resolves title and menu
     * ids, builds the session list and starts the first load.
     */
    private void setupBundleParams(Bundle savedInstanceState) {
        // Initialize filters for boolean
        LRFilter = savedInstanceState != null && savedInstanceState.getBoolean(CustomFilterActivity.LR_FILTER);
        LGFilter = savedInstanceState != null && savedInstanceState.getBoolean(CustomFilterActivity.LG_FILTER);
        RCFilter = savedInstanceState != null && savedInstanceState.getBoolean(CustomFilterActivity.RC_FILTER);
        starredFilter = savedInstanceState != null && savedInstanceState.getBoolean(CustomFilterActivity.STARRED_FILTER);
        incorrectFilter = savedInstanceState != null && savedInstanceState.getBoolean(CustomFilterActivity.INCORRECT_FILTER);
        correctFilter = savedInstanceState != null && savedInstanceState.getBoolean(CustomFilterActivity.CORRECT_FILTER);
        // Starts as five false values, and is replaced by the saved array when the activity is
        // recreated.
        difficultyFilter = new boolean[5];
        if (savedInstanceState != null) {
            difficultyFilter = savedInstanceState.getBooleanArray(CustomFilterActivity.DIFFICULTY_FILTER);
            mPrepTestCompLogged = savedInstanceState.getBoolean(KEY_PREP_TEST_LOGGED);
        }

        // Restoring the position makes the same session load again after recreation instead of the
        // first one.
        mSelectedSessionPos = savedInstanceState == null ? 0 : savedInstanceState.getInt(SESSION_ID_POSITION);

        Bundle params = getIntent().getExtras();
        if (params != null && !params.isEmpty()) {
            if (params.containsKey("EXTRA_TITLE")) {
                mExamName = (String) params.getString("EXTRA_TITLE");
            }

            if (params.containsKey(EXTRA_DID_JUST_COMPLETE_EXAM)) {
                mJustCompletedExam = params.getBoolean(EXTRA_DID_JUST_COMPLETE_EXAM);
            }

            // The data map carries the session list, the section list and the flex section id set.
            // Any cast or lookup failure is caught and logged, so anything assigned before the
            // failure stays as it was.
            if (params.containsKey("EXTRA_DATA")) {
                try {
                    sessionsList = (List<HashMap<String, Object>>) ((HashMap<String, Object>) params.getSerializable("EXTRA_DATA")).get(EXTRA_SESSION_LIST);
                    fullExamSections = (List<HashMap<String, Object>>) (((HashMap<String, Object>) params.getSerializable("EXTRA_DATA")).get(EXTRA_CAT_LIST));
                    HashSet<Integer> flexIds = ((HashSet<Integer>) ((HashMap<String, Object>) params.getSerializable("EXTRA_DATA")).get(EXTRA_FLEX_CAT_ID_LIST));
                    // Keeps the same section map objects whose id is in the flex set; for example,
                    // sections with ids 10, 11 and 12 and a flex set of {10, 12} give flexSections
                    // [10, 12].
                    for (HashMap<String, Object> sec : fullExamSections){
                        if (flexIds.contains(sec.get("id")))
                            flexSections.add(sec);
                    }
                }
                catch (Exception e) {
                    APILogManager.getManager().logError(this, APILogManager.ErrorType.GenericError, getClass().getSimpleName()+" Error reading bundle params: "+e.toString());
                }
            }
        }

        // For a diagnostic exam there is no prep test id, and the flex session reuses the full
        // exam's menu id.
        if (mExamName.contains("Diagnostic Test")) {
            // set title and prep tests
            examPrepTestID = -1;
            titleName = mExamName;
            // get the menu id from exam name
            fullExamMenuID = customViewsDiagReview.getMenuIDForDiagnosticExam(titleName);
            flexExamMenuID = fullExamMenuID;
        }
        else {
            // A lookup result of -1 shows "Free Prep Test"; otherwise the id names the title, so
            // id 3 gives "Diag 3". The flex menu is looked up by prefixing "FLEX " to the exam
            // name.
            examPrepTestID = DiagReviewActivityDbUtil.getPrepIDFromExamName(mExamName, getApplicationContext());
            titleName = (examPrepTestID == -1) ? "Free Prep Test" : "Diag " + examPrepTestID;
            // get the menu id from exam name
            fullExamMenuID = DiagReviewActivityDbUtil.getMenuIDFromExamName(mExamName, getApplicationContext());
            flexExamMenuID = DiagReviewActivityDbUtil.getMenuIDFromExamName("FLEX " + mExamName, getApplicationContext());
        }
        // Set TextViews for titles
        examNameView.setText(titleName);
        ((AppCompatTextView) findViewById(R.id.examNameSelectSession)).setText(titleName);

        // The session picker row is shown only when there is more than one session to choose from.
        if (sessionsList != null && !sessionsList.isEmpty()) {
            if (sessionsList.size() > 1)
                // Show select session layout
                selectSession.setVisibility(View.VISIBLE);
        }



        // Precomputes scaled scores for all sessions up front so the session list can show each
        // one without loading questions.
        mSessionToScaledScoreMap = DiagReviewActivityDbUtil.calculateScaledScoresForEverySession(getApplicationContext(), sessionsList, fullExamSections, fullExamMenuID, flexExamMenuID);
        // get the adapter for the select session item in list view
        mSessionAdapter = new SelectSessionListAdapterNewDiag(getApplicationContext(), R.layout.new_diag_select_session_listview_item, sessionsList, this, mSessionToScaledScoreMap);

        // Initialize the listview
        selectSessionListView.setAdapter(mSessionAdapter);

        // Add a clickListener to each session in the listview so that user can select which session to review
        AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> {
            // Storing the position first lets a later reload (after a star change) target this
            // session; changeCurrentSessionId also slides the still-visible picker out.
            mSelectedSessionPos = position;
            // update the prep sessionID to the corresponding sessionID
            changeCurrentSessionId(mSelectedSessionPos);
            // refresh the listview so that the current session is shown as selected
            mSessionAdapter.notifyDataSetChanged();
        };
        selectSessionListView.setOnItemClickListener(onItemClickListener);

        // slide in the session select layout
        selectSession.setOnClickListener(view -> animateLayout(false, true));
        // Initial load of the restored or first session.
        changeCurrentSessionId(mSelectedSessionPos);
    }

    /**
     * Builds parallel label arrays for displaySections in two passes. The first numbers each type
     * in order of appearance, and unknown types become "EXP " titled Experimental. The second
     * drops the number from any type that occurs only once. Example: LR, RC, LR, LG first gives
     * "LR 1", "RC 1", "LR 2", "LG 1"; then, since RC and LG each occur once, the result is "LR 1",
     * "RC ", "LR 2", "LG ".
     */
    private void initializeProgressBarAndSectionTitles() {
        progressBarText = new String[displaySections.size()];
        sectionTitles = new String[displaySections.size()];

        int lrCount = 0, lgCount = 0, rcCount = 0;
        for (int i = 0; i < displaySections.size(); i++) {
            String secType = displaySections.get(i).get("section_type").toString();
            // Title defaults to "Reading Comp" and is overwritten by every other branch, so only
            // the Reading Comp branch leaves it as is.
            String title = "Reading Comp", subTitle;
            if (secType.equalsIgnoreCase("Logic Games")) {
                subTitle = "LG " + ++lgCount;
                title = "Logic Games";
            } else if (secType.equalsIgnoreCase("Logical Reasoning")) {
                subTitle = "LR " + ++lrCount;
                title = "Logical Reasoning";
            } else if (secType.equalsIgnoreCase("Reading Comp")) {
                subTitle = "RC " + ++rcCount;
            } else {
                subTitle = "EXP ";
                title = "Experimental";
            }
            progressBarText[i] = subTitle;
            sectionTitles[i] = title;
        }

        // a section type that occurs only once gets no number
        for (int i = 0; i < displaySections.size(); i++) {
            String secType = displaySections.get(i).get("section_type").toString();
            String subTitle = "";
            if (secType.equalsIgnoreCase("Logic Games")) {
                if (lgCount == 1)
                    subTitle = "LG ";
            } else if (secType.equalsIgnoreCase("Logical Reasoning")) {
                if (lrCount == 1)
                    subTitle = "LR ";
            } else if (secType.equalsIgnoreCase("Reading Comp")) {
                if (rcCount == 1)
                    subTitle = "RC ";
            }
            if (!subTitle.isEmpty())
                progressBarText[i] = subTitle;
        }
    }

    /**
     * The filter row is made INVISIBLE rather than GONE, so it keeps its space in the layout while
     * the analytics tab fades in.
     */
    public void showAnalyticsFragment() {
        emptySBView.setVisibility(View.GONE);
        linearLayoutSBTab.setVisibility(View.GONE);
        linearLayoutFilterTabs.setVisibility(View.INVISIBLE);

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        linearLayoutAnalyticsTab.startAnimation(animation);
        linearLayoutAnalyticsTab.setVisibility(View.VISIBLE);
    }

    public void showSectionBreakdownFragment() {
        // Uses the result of the last filtering pass to decide whether the empty placeholder
        // shows.
        emptySBView.setVisibility(isSBEmpty ? View.VISIBLE : View.GONE);
        linearLayoutAnalyticsTab.setVisibility(View.GONE);

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        linearLayoutSBTab.startAnimation(animation);
        linearLayoutSBTab.setVisibility(View.VISIBLE);

        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        linearLayoutFilterTabs.startAnimation(animation);
        linearLayoutFilterTabs.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the screen to the session at pos. The session map must hold an Integer id, a
     * Boolean flex flag and a timestamp, since they are cast and dereferenced directly. A flex
     * session swaps in the flex sections, the flex chart text, the flex menu id and the flex
     * label; otherwise the full exam ones are used.
     */
    public void changeCurrentSessionId(int pos) {
        HashMap<String, Object> session = sessionsList.get(pos);
        currentSessionId = (Integer) session.get(KEY_SESSION_ID);

        // update section list and prep test ID according to flex or not
        boolean isFlex = (Boolean) session.get(KEY_IS_FLEX);
        String infoText = getString(R.string.conversion_chart_info);
        int flexVisibility = View.GONE;
        if (isFlex){
            displaySections = flexSections;
            infoText = getString(R.string.conversion_chart_flex_info);
            cChartPrepTestID = flexExamMenuID;
            flexVisibility = View.VISIBLE;
        }else {
            displaySections = fullExamSections;
            cChartPrepTestID = fullExamMenuID;
        }

        // Set flex or not in UI
        conversionChartDescriptor.setText(infoText);
        findViewById(R.id.diag_review_flex_title).setVisibility(flexVisibility);

        // Labels and the analytics skeleton are rebuilt only when there are sections; the
        // skeleton's empty KEY_LIST lists are passed to the background load together with
        // displaySections.
        if (displaySections != null && !displaySections.isEmpty()) {
            initializeProgressBarAndSectionTitles();
            analyticsList = new ArrayList<>();
            for (int i = 0; i < displaySections.size(); i++) {
                HashMap<String, Object> section = displaySections.get(i);
                HashMap<String, Object> analyticsSection = new HashMap<>();
                analyticsSection.put(KEY_LIST, new ArrayList<Object>());
                analyticsSection.put("id", section.get("id"));
                analyticsSection.put("section_type", section.get("section_type"));
                analyticsList.add(analyticsSection);
            }
        }

        // Set time stamp
        String formattedDate = Utility.getFormattedDateString(session.get(KEY_TIMESTAMP).toString());
        // The same formatted date fills the header, the chart panel's timestamp and the header's
        // spoken description.
        examDateView.setText(formattedDate);
        examNameView.setContentDescription(titleName + " taken on " + formattedDate);
        ((AppCompatTextView)findViewById(R.id.timestampConversionChart)).setText(formattedDate);

        // When the change came from the session picker, the picker is still visible and is slid
        // out here.
        if (selectSessionView != null && selectSessionView.getVisibility() == View.VISIBLE) {
            // just selected the session. So slide out the session list
            animateLayout(true, true);
        }

        // Asynchronously load complete prep test and fill the section breakdown and analytics tab
        new LoadDataForCurrentSessionId().execute();
    }

    /**
     * Loads all questions for currentSessionId off the main thread. A shimmer placeholder runs
     * while it works, and onActivityResult checks that shimmer to avoid starting a second reload
     * mid-load.
     */
    private class LoadDataForCurrentSessionId extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            shimmerFrame = findViewById(R.id.shimmer_view_container);
            shimmerFrame.startShimmer();
            shimmerFrame.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Reads the shared fields displaySections, analyticsList and currentSessionId; a
            // status of 1 is treated as success.
            return DiagReviewActivityDbUtil.getAllQuestionsForCurrentSessionId(getApplicationContext(), displaySections, analyticsList, currentSessionId);
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Stats are built only on status 1. The chart load is started only after them, so
            // setScaledScore reads the correct-answer total just computed; on any other status the
            // totals are left as they were, and the chart load and shimmer shutdown still happen.
            if (status == 1) {
                // Questions loaded successfully. load the section breakdown and analytics fragments
                loadSectionBreakdownTabAndOtherStats();
                loadAnalyticsFragment();
            }
            // always asynchronously load the conversion chart data
            new LoadConversionChartData().execute();
            shimmerFrame.setVisibility(View.GONE);
            shimmerFrame.stopShimmer();
        }
    }

    /**
     * Fetches conversion chart rows for cChartPrepTestID; the pair's first value is the
     * hide-percentile flag and the second the rows. With null rows, only the hide flag and the
     * member fields change, and no score, graph or chart list is updated.
     */
    private class LoadConversionChartData extends AsyncTask<Void, Void, Pair<Boolean, List<Map<String, Object>>>> {
        @Override
        protected Pair<Boolean, List<Map<String, Object>>> doInBackground(Void... arg0) {
            return DiagReviewActivityDbUtil.getConversionChartData(getApplicationContext(), cChartPrepTestID);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, List<Map<String, Object>>> status) {
            // update the member variables
            hidePercentileAndGraph = status.first;
            conversionChartData = status.second;
            if (conversionChartData != null) {
                // getting the scaledScore from the conversion chart and setting it in the score views
                setScaledScore();

                AppCompatTextView percentileHeading = findViewById(R.id.percentileHeadingView);
                if (percentileHeading != null && hidePercentileAndGraph) {
                    percentileHeading.setVisibility(View.GONE);
                }

                // Falls back to 120 when the session has no precomputed score; the value tells the
                // chart adapter which row to mark.
                int currentSessionScaledScore = mSessionToScaledScoreMap.get(currentSessionId) == null ? 120 : mSessionToScaledScoreMap.get(currentSessionId);

                // Update the listview with the conversion chart data
                ConversionChartListAdapterNewDiag conversionChartListAdapter = new ConversionChartListAdapterNewDiag(NewDiagReviewActivity.this, R.layout.new_diag_conversion_chart_listview_item, conversionChartData, hidePercentileAndGraph, currentSessionScaledScore);
                conversionChartListView.setAdapter(conversionChartListAdapter);
                // show conversion chart on click
                conversionChart.setOnClickListener(view -> animateLayout(false, false));
            }
        }
    }


    /**
     * Sends the completion event only when the screen was opened right after finishing the exam
     * and it has not been sent yet. Because setScaledScore calls this on every chart load, the
     * flag stops session switches or reloads from logging again. A missing scaled score of -1 is
     * sent as 120, and the raw score is the current correct total.
     */
    private void logPrepTestComplete(int scaledScore) {
        if (!mPrepTestCompLogged && mJustCompletedExam) {
            mPrepTestCompLogged = true;
            // a missing scaled score (-1) is logged as 120
            scaledScore = (scaledScore == -1) ? 120 : scaledScore;
            int rawScore = totalCorrectAnswers;
            APILogManager.getManager().log(getApplicationContext(), APILogManager.Action.ptComplete, new APILogManager.PrepTestCompleteObj(mExamName, examPrepTestID, currentSessionId, scaledScore, rawScore));
        }
    }

    /**
     * Recomputes totals and per-section bars from each section's KEY_LIST questions. A question
     * counts as answered when it has a timestamp, and as correct when its correctval matches its
     * letter ignoring case. Only LR, LG and RC sections add to the totals, so experimental
     * sections get a bar but never change the raw score.
     */
    public void loadSectionBreakdownTabAndOtherStats() {
        horizontalProgressBars.removeAllViews();

        // Initializing the numerator and denominator for raw score and correct percentage
        totalCorrectAnswers = 0;
        totalAnswered = 0;
        totalQuestions = 0;

        for (int position = 0; position < displaySections.size(); position++) {
            HashMap<String, Object> section = displaySections.get(position);
            List<HashMap<String, Object>> sectionList = (List<HashMap<String, Object>>) section.get(KEY_LIST);
            // A section without a question list closes this screen and opens the store; the
            // remaining sections are not processed.
            if (sectionList == null) {
                // This seems to be a problem with the section list of a prep test. So load the viewer store and return.
                // The user most likely wont be able to review.
                finish();
                Utility.loadTheStore(this);
                return;
            }
            int id = (int) section.get("id");
            String secType = section.get("section_type").toString();

            int correctQuestions = 0, total = sectionList.size(), answered = 0;
            for (HashMap<String, Object> question : sectionList) {
                if (question.get("timestamp") != null) {
                    answered++;
                    if (question.get("correctval").toString().equalsIgnoreCase(question.get("letter").toString())) {
                        correctQuestions++;
                    }
                }
            }
            // Increment the section specific numerator and denominator depending on whether it is LR/LG/RC or not
            if(secType.equalsIgnoreCase("Logical Reasoning") || secType.equalsIgnoreCase("Logic Games") || secType.equalsIgnoreCase("Reading Comp")){
                totalCorrectAnswers += correctQuestions;
                totalAnswered += answered;
                totalQuestions += total;
            }

            // Add the horizontal progress bar
            int percentage = (int) Math.round( ((double) correctQuestions * 100) / total);
            horizontalProgressBars.addView(customViewsDiagReview.getHorizontalProgressbar(percentage, progressBarText[position]));
        }

        // Update the aggregated raw score, correct text, incorrect text, percentage correct and circle progress bar
        rawScore.setText("" + totalCorrectAnswers);
        // Integer division truncates the overall percentage: 50 correct of 76 gives 5000 / 76 =
        // 65, not 66.
        int percentage = totalCorrectAnswers * 100 / (totalQuestions);
        correctText.setText("" + totalCorrectAnswers);
        // Incorrect is total minus correct, so unanswered questions are counted as incorrect here.
        incorrectText.setText("" + (totalQuestions - totalCorrectAnswers));
        correctPercent.setText(percentage + "%");
        correctPercent.setContentDescription("You answered " + totalCorrectAnswers + " correct questions and " + (totalQuestions - totalCorrectAnswers) + " incorrect questions. " + percentage + " percent questions are correct.");
        correctPercentViewCircle.setProgress(percentage);
        correctPercentViewCircle.setBarColor(getResources().getColor(R.color.selectedTabColor));

        // Chips are synced to the flags before rows are filtered by the same flags.
        setupFilterView();

        // load all the data in the section breakdown tab from n number of sections
        filterSectionBreakdownTab();
    }

    /**
     * Groups analyticsList by section type, merging analytic totals across sections of the same
     * type, then adds one header-plus-rows block per type in the order LG, LR, RC, Experimental.
     * Each type's section id list is passed along so that a row opens review across all of that
     * type's sections.
     */
    public void loadAnalyticsFragment() {
        // remove the old views and reload everything basically.

        linearLayoutAnalyticsTab.removeAllViews();

        HashMap<Integer, Object> lrSections = new HashMap<>();
        HashMap<Integer, Object> lgSections = new HashMap<>();
        HashMap<Integer, Object> rcSections = new HashMap<>();
        HashMap<Integer, Object> expSections = new HashMap<>();

        List<Integer> lrCatIdList = new ArrayList<>();
        List<Integer> lgCatIdList = new ArrayList<>();
        List<Integer> rcCatIdList = new ArrayList<>();
        List<Integer> expCatIdList = new ArrayList<>();

        for (int i = 0; i < analyticsList.size(); i++) {
            HashMap<String, Object> section = analyticsList.get(i);
            int id = (int) section.get("id");
            String secType = section.get("section_type").toString();

            if (secType.equalsIgnoreCase("Logical Reasoning")) {
                convertAnalyticsSectionListToMap(section, lrSections);
                lrCatIdList.add(id);
            } else if (secType.equalsIgnoreCase("Logic Games")) {
                convertAnalyticsSectionListToMap(section, lgSections);
                lgCatIdList.add(id);
            } else if (secType.equalsIgnoreCase("Reading Comp")) {
                convertAnalyticsSectionListToMap(section, rcSections);
                rcCatIdList.add(id);
            } else { // experimental
                convertAnalyticsSectionListToMap(section, expSections);
                expCatIdList.add(id);
            }
        }

        addViewAnalyticsSection(lgSections, "Logic Games", lgCatIdList);
        addViewAnalyticsSection(lrSections, "Logical Reasoning", lrCatIdList);
        addViewAnalyticsSection(rcSections, "Reading Comp", rcCatIdList);
        addViewAnalyticsSection(expSections, "Experimental ", expCatIdList);
    }

    /**
     * Each KEY_LIST entry here is an analytic summary, not a question. Summaries are summed by
     * ANALYTIC_ID into correspSections, and the name comes from the first occurrence. Example:
     * analytic 7 with 3 of 5 correct in LR 1 and 4 of 6 in LR 2 becomes 7 of 11.
     */
    public void convertAnalyticsSectionListToMap(HashMap<String, Object> section, HashMap<Integer, Object> correspSections) {
        List<HashMap<String, Object>> sectionList = (List<HashMap<String, Object>>) section.get(KEY_LIST);

        for (HashMap<String, Object> question: sectionList) {
            int correctQuestions = (int) question.get(CORRECT_QUESTIONS);
            int total = (int) question.get(TOTAL_QUESTIONS);
            String analyticName = question.get(ANALYTIC_ID_NAME).toString();
            int id = (int) question.get(ANALYTIC_ID);

            HashMap<String, Object> analytics;
            if (correspSections.get(id) == null) {
                analytics = new HashMap<>();
                analytics.put(CORRECT_QUESTIONS, correctQuestions);
                analytics.put(TOTAL_QUESTIONS, total);
                analytics.put(ANALYTIC_ID_NAME, analyticName);
            } else {
                analytics = (HashMap<String, Object>) correspSections.get(id);
                analytics.put(CORRECT_QUESTIONS, (int) analytics.get(CORRECT_QUESTIONS) + correctQuestions);
                analytics.put(TOTAL_QUESTIONS, (int) analytics.get(TOTAL_QUESTIONS) + total);
            }
            correspSections.put(id, analytics);
        }
    }

    /**
     * A header is added only when the type has analytics. Rows follow HashMap key order, which is
     * not sorted by id. Each row opens review with the analytic id in the index argument and
     * ifSBClicked set to false.
     */
    public void addViewAnalyticsSection(HashMap<Integer, Object> sections, String sectionTitle, List<Integer> catIdList) {
        if (!sections.isEmpty()) {
            View sec = customViewsDiagReview.getAnalyticsHeader(sectionTitle);
            linearLayoutAnalyticsTab.addView(sec);
        }

        for (int key : sections.keySet()) {
            HashMap<String, Object> value = (HashMap<String, Object>) sections.get(key);
            int correctQuestions = (int) value.get(CORRECT_QUESTIONS);
            int total = (int) value.get(TOTAL_QUESTIONS);
            String title = value.get(ANALYTIC_ID_NAME).toString();

            View button = customViewsDiagReview.getAnalyticsRow(Constants.getImagebyAnalyticID(key), title, "", "", correctQuestions, total);
            button.setOnClickListener(view -> openReviewModeMCActivity(false, catIdList, currentSessionId, key));

            // rows are added to linear layout one by one
            linearLayoutAnalyticsTab.addView(button);
        }
    }

    /**
     * The meaning of index depends on ifSBClicked: a zero-based question position within the
     * section from the breakdown, or an analytic id from the analytics tab. Both callers build
     * catIdList as an ArrayList, which the cast requires. A starred-state change comes back
     * through onActivityResult.
     */
    protected void openReviewModeMCActivity(boolean ifSBClicked, List<Integer> catIdList, int sessionId, int index) {
        Intent intent = new Intent(NewDiagReviewActivity.this, McqLsacActivity.class);
        // pass the title, and catidList
        intent.putExtra("EXTRA_TITLE", titleName + " Review");
        // tells whether coming from section breakdown or from analytics --- used in review mode activity
        intent.putExtra(IF_SB_CLICKED, ifSBClicked);
        intent.putExtra("EXTRA_IS_REVIEW", true);
        intent.putIntegerArrayListExtra(CAT_ID_LIST, (ArrayList<Integer>) catIdList);
        intent.putExtra(SESSION_ID, sessionId);

        if (ifSBClicked) {
            // index of the question in the section
            intent.putExtra(INDEX, index);
        } else {
            // the analytics id of the question
            intent.putExtra(ANALYTICS_ID, index);
        }

        startActivityForResult(intent, REQUEST_CODE_MC_REVIEW_ACTIVITY);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_short);
    }

    /**
     * Looks up the scaled score and percentile for the current correct total. A -1 score or
     * percentile is shown as "-", and the percentile is also hidden when the chart says so. The
     * spoken description reads back the texts now in the three views, and the graph is drawn from
     * the same chart rows unless hidden. The score is then passed on for the one-time completion
     * log.
     */
    private void setScaledScore() {
        Pair<Integer, Double> result = DiagReviewActivityDbUtil.getScaledScore(getApplicationContext(), cChartPrepTestID, totalCorrectAnswers);
        int graphVal = result.first;
        double percentile = result.second;
        String scaledScoreText = graphVal == -1 ? "-" : ("" + graphVal);
        scaledScore.setText(scaledScoreText);
        if ((percentile != -1) && !hidePercentileAndGraph){
            percentileView.setText("" + percentile);
        } else {
            percentileView.setText("-");
        }
        scaledScore.setContentDescription("You scored a raw score of " + rawScore.getText().toString() + ".  Which gives you a scaled score of " + scaledScore.getText().toString() + " and puts you in the " + percentileView.getText().toString() + " percentile.");
        if (hidePercentileAndGraph) {
            graphView.setVisibility(View.GONE);
        } else {
            customViewsDiagReview.setupGraphView(graphVal, totalCorrectAnswers, conversionChartData, graphView);
        }
        logPrepTestComplete(graphVal);
    }

    /**
     * Chooses the session picker or the conversion chart panel. Sliding out happens only if the
     * panel is visible, which avoids animating an already hidden panel; sliding in always runs. On
     * slide-in, focus moves to the panel's toolbar and accessibility services are told.
     */
    public void animateLayout(boolean ifSlideOut, boolean ifSelectSession) {
        RelativeLayout layout = ifSelectSession ? selectSessionView : conversionChartView;
        if ((layout != null && layout.getVisibility() == View.VISIBLE) || !ifSlideOut) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), ifSlideOut ? R.anim.slide_out_right : R.anim.slide_in_right);
            layout.startAnimation(animation);
            layout.setVisibility(ifSlideOut ? View.GONE : View.VISIBLE);
        }

        if (!ifSlideOut) {
            findViewById(ifSelectSession ? R.id.toolbar_session_selection : R.id.toolbar_conversion_chart).requestFocus();
            
            // Let accessibility services know that the toolbar got focus
            findViewById(ifSelectSession ? R.id.toolbar_session_selection : R.id.toolbar_conversion_chart).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    /**
     * Back closes an open overlay panel first, checking the session picker before the chart; only
     * with both closed does the screen itself go back.
     */
    @Override
    public void onBackPressed() {
        if (selectSessionView != null && selectSessionView.getVisibility() == View.VISIBLE) {
            // only supported when select session layout is showing
            animateLayout(true, true);
        } else if (conversionChartView != null && conversionChartView.getVisibility() == View.VISIBLE) {
            // only supported when conversion chart is showing
            animateLayout(true, false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows one chip per active filter; the difficulty chip appears if any of the five levels is
     * selected.
     */
    public void setupFilterView() {
        boolean difficultyFilterEnabled = false;
        for (int i = 0; i < difficultyFilter.length; i++) {
            if (difficultyFilter[i]) {
                difficultyFilterEnabled = true;
                break;
            }
        }
        filterDifficultyView.setVisibility(difficultyFilterEnabled ? View.VISIBLE : View.GONE);
        filterLGView.setVisibility(LGFilter ? View.VISIBLE : View.GONE);
        filterRCView.setVisibility(RCFilter ? View.VISIBLE : View.GONE);
        filterLRView.setVisibility(LRFilter ? View.VISIBLE : View.GONE);
        filterCorrectView.setVisibility(correctFilter ? View.VISIBLE : View.GONE);
        filterIncorrectView.setVisibility(incorrectFilter ? View.VISIBLE : View.GONE);
        filterStarredView.setVisibility(starredFilter ? View.VISIBLE : View.GONE);
    }

    /**
     * A filter result replaces every flag, with a missing boolean read as false, then rebuilds the
     * rows and chips. A review result reloads the current session only if a star changed and no
     * load is running, judged by the shimmer still being active.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FILTER_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // the custom filter activity finished with the user selecting some filters. SO make the filter selections persistent
                // initialize the difficulty filter array with false values
                difficultyFilter = new boolean[5];
                difficultyFilter = data.getBooleanArrayExtra(CustomFilterActivity.DIFFICULTY_FILTER);
                LRFilter = data.getBooleanExtra(CustomFilterActivity.LR_FILTER, false);
                LGFilter = data.getBooleanExtra(CustomFilterActivity.LG_FILTER, false);
                RCFilter = data.getBooleanExtra(CustomFilterActivity.RC_FILTER, false);
                starredFilter = data.getBooleanExtra(CustomFilterActivity.STARRED_FILTER, false);
                correctFilter = data.getBooleanExtra(CustomFilterActivity.CORRECT_FILTER, false);
                incorrectFilter = data.getBooleanExtra(CustomFilterActivity.INCORRECT_FILTER, false);
                // update the UI by filtering only the filtered questions
                filterSectionBreakdownTab();
                // update the view to show the corresponding filter items. (Eg: if correct answer was selected in filter screen, then it should show a filter item Correct).
                setupFilterView();
            }
        } else if (requestCode == REQUEST_CODE_MC_REVIEW_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                boolean starredStateChanged = data.getBooleanExtra(STARRED_STATE_CHANGED, false);
                if (starredStateChanged && !shimmerFrame.isShimmerStarted()) {
                    changeCurrentSessionId(mSelectedSessionPos);
                }
            }
        }
    }

    /**
     * Rebuilds the breakdown from scratch. Each section becomes a vertical block of its header
     * plus the rows passing rowFitsFilter, and a block is added only if at least one row passed.
     * Row status is 1 for correct, 0 for incorrect and 2 for unanswered, and isSBEmpty ends true
     * when no section added rows.
     */
    public void filterSectionBreakdownTab() {
        isSBEmpty = true;

        linearLayoutSBTab.removeAllViews();

        // Iterate all the sections
        for (int position = 0; position < displaySections.size(); position++) {
            // total layout that includes header + all questions
            LinearLayout totalItem = new LinearLayout(getApplicationContext());
            totalItem.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            totalItem.setLayoutParams(layoutParams);

            HashMap<String, Object> section = displaySections.get(position);

            // Sections are numbered by position starting at 1, so the third displayed section
            // reads "Section 3:".
            View header = customViewsDiagReview.getSBHeader(sectionTitles[position], "Section " + (position + 1) + ":");
            totalItem.addView(header);
            List<HashMap<String, Object>> sectionList = (List<HashMap<String, Object>>) section.get(KEY_LIST);
            // A section without a question list ends this screen and stops the rebuild; blocks
            // already built are not added.
            if (sectionList == null) {
                // This seems to be a problem with the section list of a prep test. So finish and return.
                // The user most likely wont be able to review.
                finish();
                return;
            }

            // the section id is passed on when a question row is clicked
            int sectionId = (int) section.get("id");
            // A breakdown row opens review limited to its own section, so the id list holds just
            // this section.
            List<Integer> idList = new ArrayList<>();
            idList.add(sectionId);
            String secType = section.get("section_type").toString();

            int questionNum = 0;
            boolean areQuestionsAdded = false;
            for (HashMap<String, Object> question : sectionList) {
                questionNum++;
                int difficulty = (int) question.get(QUESTION_DIFFICULTY);
                boolean starred = (boolean) question.get(QUESTION_STARRED);
                int status;
                if (question.get("timestamp") == null) {
                    // unattempted
                    status = 2;
                } else {
                    if (question.get("correctval").toString().equalsIgnoreCase(question.get("letter").toString())) {
                        // correctly answered
                        status = 1;
                    } else {
                        // incorrectly answered
                        status = 0;
                    }
                }

                View row = customViewsDiagReview.getSectionBreakdownRow(starred, status, questionNum+"", "", "", difficulty);

                // The lambda needs an effectively final copy because questionNum keeps changing;
                // que-1 gives the zero-based position.
                final int que = questionNum;
                row.setOnClickListener(view -> openReviewModeMCActivity(true, idList, currentSessionId, que-1));

                // Every row is built and gets a listener, but only rows passing the filters are
                // kept.
                if (rowFitsFilter(difficulty, starred, status, secType, que-1)) {
                    // the filters match, so add the row to the layout that includes header + all questions under that header
                    totalItem.addView(row);
                    // set flag to indicate that this section has something to show
                    areQuestionsAdded = true;
                }
            }

            if (areQuestionsAdded) {
                // If any questions were added
                isSBEmpty = false;
                // add the header + rows in a totalItem under the layout
                linearLayoutSBTab.addView(totalItem);
            }
        }
        emptySBView.setVisibility(isSBEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Four checks must all pass: answer status, starred, section type and difficulty. Within one
     * check any selected value matches, and with none selected the check passes everything.
     * Unanswered rows pass the status check only when neither correct nor incorrect is selected.
     * Experimental sections pass the type check only when no type is selected. difficulty is used
     * as index difficulty-1, so values 1 to 5 are expected. Example: with correct, LR and level 3
     * selected, a correct LR question of difficulty 3 shows, but one of difficulty 4 does not.
     */
    private boolean rowFitsFilter(int difficulty, boolean isStarred, int status, String secType, int index) {
        boolean visible = false;
        if ((correctFilter && status == 1) || (incorrectFilter && status == 0) || (!incorrectFilter && !correctFilter)) {
            if (!starredFilter || isStarred) {
                if ((LRFilter && secType.equalsIgnoreCase("Logical Reasoning"))
                        || (LGFilter && secType.equalsIgnoreCase("Logic Games"))
                        || (RCFilter && secType.equalsIgnoreCase("Reading Comp"))
                        || (!LGFilter && !RCFilter && !LRFilter)) {
                    if (difficultyFilter[difficulty - 1] || !difficultyFilter[0] && !difficultyFilter[1] && !difficultyFilter[2] && !difficultyFilter[3] && !difficultyFilter[4]) {
                        visible = true;
                    }
                }
            }
        }
        return visible;
    }

    /**
     * Saves the filter flags, the selected position and the logged flag; section and session data
     * are read from the intent again on recreation, and the questions are reloaded.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CustomFilterActivity.LG_FILTER, LGFilter);
        outState.putBoolean(CustomFilterActivity.LR_FILTER, LRFilter);
        outState.putBoolean(CustomFilterActivity.RC_FILTER, RCFilter);
        outState.putBoolean(CustomFilterActivity.INCORRECT_FILTER, incorrectFilter);
        outState.putBoolean(CustomFilterActivity.CORRECT_FILTER, correctFilter);
        outState.putBoolean(CustomFilterActivity.STARRED_FILTER, starredFilter);
        outState.putInt(SESSION_ID_POSITION, mSelectedSessionPos);
        outState.putBooleanArray(CustomFilterActivity.DIFFICULTY_FILTER, difficultyFilter);
        outState.putBoolean(KEY_PREP_TEST_LOGGED, mPrepTestCompLogged);
    }
}
