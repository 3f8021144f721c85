/*
 * Runs a timed multiple-choice session over questions loaded from the local database, either as
 * one section or as a full exam made of several sections in order. setupHeader reads the extras
 * and setVariables picks the section type and timer length. A session ID is then obtained,
 * LoadDataTask fills dataModel, and initAll builds the pager, the question-list dialog and, for
 * sections other than logical reasoning, the passage groups that LoadReadingPassageDataTask
 * completes. A popup confirms finishing; saveAnswersToDbTask then writes the answers and either
 * closes the screen and opens review, starts a break, or moves to the next section. One
 * CountDownTimer is shared: it times each question outside a full exam and each whole section
 * inside one, stops with the screen and runs on from timerMillisLeft.
 */
package com.daldevel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.ViewPager;

import com.daldevel.adapter.QuestionsExpandableListAdapter;
import com.daldevel.adapter.QuestionsListAdapter;
import com.daldevel.adapter.QuestionsPagerAdapter;
import com.daldevel.analytics.IntercomAnalytics;
import com.daldevel.model.DailyDrills;
import com.daldevel.util.APILogManager;
import com.daldevel.util.CommonUtils;
import com.daldevel.util.DailyDrillsManager;
import com.daldevel.util.MessageBoardManager;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DailyDrillsDbUtil;
import com.daldevel.util.database.MultipleChoiceActivityDbUtil;
import com.daldevel.view.OptionsModeDialog;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.PopUpDialog;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Several fields are static (isFullExam, answeredCount, sessionId, text, title), so their values
 * are shared by every instance and outlive one screen. setupHeader clears isFullExam and initAll
 * recounts answeredCount each time they run.
 */
public class MultipleChoiceActivity extends BaseActivity {

    public static final String EXTRA_ID = "EXTRA_ID";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String EXTRA_IS_EXAM = "EXTRA_IS_EXAM";
    public static final String EXTRA_TEST_MODE = "EXTRA_TEST_MODE";
    public static final String EXTRA_IS_RESUMED = "EXTRA_IS_RESUMED";

    Activity activity;

    /**
     * Keys of each map in readingData, with one map per passage group. KEY_READING_QUES_LIST holds
     * the question maps from dataModel that share that group's reading_id.
     */
    public static final String KEY_READING_ID = "KEY_READING_ID";
    public static final String KEY_READING_TITLE = "KEY_READING_TITLE";
    public static final String KEY_READING_PASSAGE = "KEY_READING_PASSAGE";
    public static final String KEY_READING_SETUP_INFO = "KEY_READING_SETUP_INFO";
    public static final String KEY_READING_QUES_LIST = "KEY_QUES_LIST";

    Dialog questionsDialog;
    Dialog breakDialog;

    RelativeLayout reading_passage_view;
    WebView readingPassage;
    AppCompatTextView readingPassageTitle;
    AppCompatTextView readingPassageSubTitle;

    ProgressBar timerProgressBar;
    AppCompatTextView timerProgressText;
    AppCompatTextView breakTimerText;
    AppCompatTextView breakMsgText;
    AppCompatButton breakSkipButton;

    AppCompatTextView pageNumberText;

    ImageView questionsButton;
    ImageView msg;
    ImageView mode;
    ImageButton videoButton;

    ListView questionsListView;
    ExpandableListView questionsExpandableListView;
    QuestionsExpandableListAdapter expandableAdapter;

    RelativeLayout readingBar;
    AppCompatTextView readingBarText;
    AppCompatTextView questionNumber;

    QuestionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    CountDownTimer countDownTimer;
    /**
     * The time the question or section timer had left at its last tick; a stopped timer runs on
     * from it.
     */
    long timerMillisLeft;
    CountDownTimer breakCountDownTimer;
    int currentSectionNumber = 0;
    int totalSectionNumber = 0;
    /**
     * Point after which the full-exam break comes, counted from 1. setUpFullExam sets it to 3 when
     * there are more than 4 sections and to 2 otherwise. saveAnswersToDbTask shows the break when
     * the zero-based currentSectionNumber equals this value minus one.
     */
    int breakAfterSessionNumber = 2;
    /**
     * The break counts down once a second for 15 minutes, which is 900,000 ms.
     */
    long breakperiod_in_milliseconds = 1000;
    long breaklength_in_milliseconds = 15 * 60 * 1000;

    int mId = 0;
    int totalSections = 0;
    boolean isLogicalReasoning = true;
    boolean isReadingComp = false;
    boolean isExam = false;
    public static boolean isFullExam = false;
    /**
     * Tick interval of the question or section timer. The progress bar moves one step per tick, so
     * its max is length divided by period, e.g. 105000 / 500 = 210 steps for the default length.
     */
    long period_in_milliseconds = 500;
    long length_in_milliseconds = 105000;
    /**
     * Number of answered questions. initAll recounts it from SELECTED_ANSWER_ID and
     * incrementAnsweredCounter adds one per answer; comparing it with dataModel.size() chooses
     * which finish popup shows.
     */
    public static int answeredCount = 0;
    private static String title;
    private PopUpDialog mPopUpDialog;

    public static final String TAG = "MultiChcActvty";
    /**
     * Stays -99 until GenerateSessionIDTask stores an ID. Answers are saved under it, and
     * LoadDataTask uses the per-session query unless it equals -1.
     */
    public static int sessionId = -99;
    /**
     * Label put before the passage number in the reading bar and passage title, e.g. "Game 2 of
     * 3". setVariables picks it by section type.
     */
    public static String text = "Game";

    /**
     * Group currently expanded in the grouped question dialog, or -1 before any has opened; it is
     * collapsed when another group expands.
     */
    int lastOpenGroup = -1;
    /**
     * Reading IDs of the previously and currently shown pages. When onPageSelected finds them
     * different, the new page's passage slides up.
     */
    int prevRID = 0;
    int currRID = 0;
    /**
     * One map per question in pager order, filled by LoadDataTask; every page, list and button
     * finds its question here by pager position. readingData is built by initAll only for sections
     * other than logical reasoning.
     */
    List<HashMap<String, Object>> dataModel = null;
    List<HashMap<String, Object>> readingData = null;
    /**
     * Section maps taken from the "list" entry of EXTRA_DATA, each read for "id" and
     * "section_type"; currentSectionNumber indexes this list.
     */
    List<HashMap<String, Object>> fullExamSectionList;

    private int mSubCategoryId;
    /**
     * Set when the user leaves a full exam with back. It makes the next save end the whole exam
     * instead of starting the next section, and it is cleared when the popup is cancelled.
     */
    private boolean exitExam = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_multiple_choice);

        Log.e(TAG, "here in MCQ ACTIVITY" + getIntent().getExtras());

        // read extras
        if (getIntent() != null)
            mSubCategoryId = getIntent().getIntExtra("KEY_SUBCATEGORY_MENU_ID", -1);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
            }
        }

        activity = this;
        // setupHeader runs first: it reads the extras, decides the section type and already starts
        // loading the questions. Task results arrive on the main thread only after onCreate
        // returns, so the view setup below is done by then.
        setupHeader();
        // initMode assigns the mode view, so it must come before the title check below writes to
        // that view.
        initMode();

        // Init Study mode / Test mode
        if (getIntent()!=null && getIntent().hasExtra(EXTRA_TITLE)) {
            String viewPortTitle = getIntent().getStringExtra(EXTRA_TITLE);
            if (viewPortTitle != null) {
                // A title whose upper-case form starts with "OPE" opens in test mode, and any
                // other title opens in study mode. A missing title keeps the field's default of
                // study mode.
                if (!viewPortTitle.toUpperCase().matches("OPE.*")) {
                    isStudyMode = true;
                    mode.setContentDescription("Study Mode.");
                    mode.setImageResource(R.drawable.ico_study_mode_bar_button);
                } else {
                    isStudyMode = false;
                    mode.setContentDescription("Test Mode.");
                    mode.setImageResource(R.drawable.ico_test_mode_bar_button);
                }
            }
        }

        reading_passage_view = findViewById(R.id.reading_passage_view);
        readingPassage = reading_passage_view.findViewById(R.id.reading_passage_webview);
        readingPassage.getSettings().setDefaultFontSize(13);
        // The long-click listener consumes the event, so long-pressing the passage does nothing.
        readingPassage.setOnLongClickListener(view -> true);
        readingPassage.setLongClickable(false);
        readingPassageTitle = reading_passage_view.findViewById(R.id.reading_passage_view_title);
        readingPassageSubTitle = reading_passage_view.findViewById(R.id.reading_passage_view_sub_title);
        // The close button slides the passage down and hides it; it acts only while the passage is
        // shown.
        reading_passage_view.findViewById(R.id.reading_passage_view_button).setOnClickListener(view -> {
            if (reading_passage_view.getVisibility() == View.VISIBLE) {
                Animation slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
                reading_passage_view.startAnimation(slideOutAnimation);
                reading_passage_view.setVisibility(View.GONE);
            }
        });
        readingPassage.setBackgroundColor(getResources().getColor(R.color.mcq_answer_background));

        breakDialog = new Dialog(this, R.style.DialogSlideAnim);
        LayoutInflater layoutInflater = getLayoutInflater();
        View breakView = layoutInflater.inflate(R.layout.custom_break_view, null);
        breakDialog.setContentView(breakView);
        breakTimerText = breakView.findViewById(R.id.break_timer_text);
        breakMsgText = breakView.findViewById(R.id.break_msg);
        breakSkipButton = breakView.findViewById(R.id.break_button);
        // This text is built after setupHeader, so breakAfterSessionNumber already reflects
        // setUpFullExam. With 5 sections it reads "sections 1-3" and names section 4 as next.
        breakMsgText.setText(" You have completed sections 1-" + breakAfterSessionNumber + ". Please take this time to take a 15 minutes break before taking section " + (breakAfterSessionNumber + 1) + ". You may skip this break if you wish.");
        breakSkipButton.setOnClickListener(v -> {
            if (breakDialog.isShowing()) {
                breakDialog.dismiss();
            }
        });
        // Skipping and the break timer's end both dismiss this dialog, so either way the break
        // timer stops and setUpSection starts the next section.
        breakDialog.setOnDismissListener(dialog -> {
            if (breakCountDownTimer != null)
                breakCountDownTimer.cancel();
            setUpSection();
        });

        if (MultipleChoiceActivity.isFullExam) {
            // In a full exam the session ID comes from this task, which starts after setVariables
            // has already launched LoadDataTask. Its onPostExecute only stores sessionId and loads
            // nothing.
            new GenerateSessionIDTask().execute();
        }

        // Lsatmax default
        if (Utility.isLsatMax()) {
            isStudyMode = false;
            mode.setContentDescription("Test Mode.");
            mode.setImageResource(R.drawable.ico_test_mode_bar_button);
        }
    }

    //Study mode
    boolean isStudyMode = true;

    private void initMode() {
        mode = findViewById(R.id.mode);
        mode.setVisibility(View.VISIBLE);
        // Either choice in OptionsModeDialog rebuilds the pager through initAll with the new
        // isStudyMode. The page that was showing is restored afterwards, because initAll sets a
        // new adapter on the pager.
        mode.setOnClickListener(view -> {
            // Until the questions have loaded there is no pager to rebuild.
            if (dataModel == null)
                return;
            // Dialog
            OptionsModeDialog dialog = new OptionsModeDialog(MultipleChoiceActivity.this);
            dialog.setStudyMode(isStudyMode);
            dialog.setListener(new OptionsModeDialog.OnOptionsModeDialogListener() {
                @Override
                public void onClickStudyMode() {
                    int currentPos = mViewPager.getCurrentItem();
                    isStudyMode = true;
                    initAll();
                    mode.setContentDescription("Study Mode.");
                    mode.setImageResource(R.drawable.ico_study_mode_bar_button);
                    mViewPager.setCurrentItem(currentPos);
                }

                @Override
                public void onClickTestMode() {
                    int currentPos = mViewPager.getCurrentItem();
                    isStudyMode = false;
                    mode.setContentDescription("Test Mode.");
                    mode.setImageResource(R.drawable.ico_test_mode_bar_button);
                    initAll();
                    mViewPager.setCurrentItem(currentPos);
                }
            });
            dialog.show();
        });
    }

    @Override
    protected void onDestroy() {
        closeDialogs();
        // The break ends with the screen: its timer stops and no next section starts.
        if (breakCountDownTimer != null)
            breakCountDownTimer.cancel();
        breakDialog.setOnDismissListener(null);
        breakDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        closeDialogs();
        super.onStop();
    }

    @Override
    public void finish() {
        // Every exit reports RESULT_OK to the caller, whether the answers were saved or not.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    protected void onPause() {
        closeDialogs();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer stopped on pause runs on, unless a popup or the break holds it.
        if (countDownTimer != null && (mPopUpDialog == null || !mPopUpDialog.isShowing()) && !breakDialog.isShowing())
            resetTimer(timerMillisLeft);
    }

    /**
     * Called on pause, stop and destroy. The question timer is cancelled here; onResume runs it on
     * from where it stopped.
     */
    private void closeDialogs() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (reading_passage_view != null && reading_passage_view.getVisibility() == View.VISIBLE) {
            Animation slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
            reading_passage_view.startAnimation(slideOutAnimation);
            reading_passage_view.setVisibility(View.GONE);
        }

        if (questionsDialog != null && questionsDialog.isShowing()) {
            questionsDialog.dismiss();
        }
    }

    private void setupBottom() {
        timerProgressBar = findViewById(R.id.bottom_timer_progressbar);
        timerProgressText = findViewById(R.id.bottom_timer_text);
        pageNumberText = findViewById(R.id.bottom_page_number);
        questionsButton = findViewById(R.id.bottom_button);
        readingBar = findViewById(R.id.reading_passage_bar);
        readingBarText = findViewById(R.id.reading_passage_bar_text);
        msg = findViewById(R.id.bottom_button_msg);

        // Only logical-reasoning sections hide the reading bar; every other type groups its
        // questions under a passage or setup.
        if (isLogicalReasoning)
            readingBar.setVisibility(View.GONE);
        else
            readingBar.setVisibility(View.VISIBLE);

        timerProgressBar.setProgress(0);
        // For example, a logical reasoning question gets 85000 / 500 = 170 steps.
        timerProgressBar.setMax((int) (length_in_milliseconds / period_in_milliseconds));
    }

    private void setupHeader() {
        videoButton = findViewById(R.id.mcq_action_video);

        questionNumber = findViewById(R.id.question_number);

        Bundle extras = getIntent().getExtras();

        // The extras are expected to be present, and each key in them is optional.
        if (!extras.isEmpty()) {

            if (extras.containsKey(EXTRA_IS_EXAM)) {
                isExam = extras.getBoolean(EXTRA_IS_EXAM);
            }

            if (extras.containsKey(EXTRA_TITLE)) {
                title = extras.getString(EXTRA_TITLE);
                ((AppCompatTextView) findViewById(R.id.mcq_title)).setText(title);
            }

            if (extras.containsKey(EXTRA_ID)) {
                mId = extras.getInt(EXTRA_ID);
            }

            if (extras.containsKey(EXTRA_DATA)) {
                // EXTRA_DATA holds a map whose "list" entry is the ordered list of full-exam
                // sections. It is read before EXTRA_TYPE so that setUpFullExam has the list.
                HashMap<String, Object> map = (HashMap<String, Object>) extras.getSerializable(EXTRA_DATA);
                fullExamSectionList = (List<HashMap<String, Object>>) map.get("list");
            }

            if (extras.containsKey(EXTRA_TYPE)) {
                String sectionType = extras.getString(EXTRA_TYPE);
                // isFullExam is static, so it is cleared before the type decides it; otherwise a
                // value from an earlier screen would carry over.
                isFullExam = false;
                exitExam = false;
                if (sectionType.equalsIgnoreCase("TYPE_FULL_EXAM")) {
                    setUpFullExam();
                } else {
                    setVariables(sectionType);
                }
            }
        }
        // The first-time daily drills analytics event is logged inside try, so a failure there
        // does not stop the screen from setting up.
        try {
            if (Utility.isLsatMax()) {
                if (title != null && title.matches(".*Daily.*Drills.*")) {
                    IntercomAnalytics.tackLogFirstTimeEvent(this, IntercomAnalytics.DAILY_DRILLS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpFullExam() {
        isFullExam = true;
        // setUpSection increments before indexing, so starting at -1 makes the first call load
        // section 0.
        currentSectionNumber = -1;
        totalSectionNumber = fullExamSectionList.size();
        if (totalSectionNumber > 4)
            breakAfterSessionNumber = 3;
        else
            breakAfterSessionNumber = 2;

        // Each full-exam section is timed as a whole for 35 minutes (2,100,000 ms). setVariables
        // keeps this because it sets per-question lengths only outside a full exam.
        length_in_milliseconds = 35 * 60 * 1000;
        setUpSection();
    }

    private void setUpSection() {
        currentSectionNumber++;
        // The first section's toast is shown by LoadDataTask once its questions arrive. Later
        // sections announce themselves here, e.g. "Starting Section 2" for index 1.
        if (currentSectionNumber != 0)
            Toast.makeText(getApplicationContext(), "Starting Section " + (currentSectionNumber + 1), Toast.LENGTH_LONG).show();
        HashMap<String, Object> map = fullExamSectionList.get(currentSectionNumber);
        mId = (int) map.get("id");
        // Each section's timer starts at the full length.
        timerMillisLeft = length_in_milliseconds;
        setVariables(map.get("section_type").toString());
    }

    private void setVariables(String sectionType) {
        // An empty type is looked up by mId in the database. If that also gives an empty type, the
        // store opens and the screen finishes.
        if (sectionType.isEmpty()) {
            sectionType = MultipleChoiceActivityDbUtil.getSectionTypeById(this, mId);
            if (sectionType.isEmpty()) {
                Utility.loadTheStore(activity);
                activity.finish();
            }
        }

        // Outside a full exam each type sets the per-question time: 85 s for logical reasoning, 87
        // s for logic games and 75 s for reading comp. Any other type keeps the current length
        // (105 s by default) and gets the label "Exp".
        if (sectionType.equalsIgnoreCase("Logical Reasoning")) {
            isLogicalReasoning = true;
            if (sectionType.equalsIgnoreCase("Logical Reasoning"))
                if (!isFullExam)
                    length_in_milliseconds = 85 * 1000;
        } else if (sectionType.equalsIgnoreCase("Logic Games")) {
            isLogicalReasoning = false;
            text = "Game";
            if (!isFullExam)
                length_in_milliseconds = 87 * 1000;
        } else if (sectionType.equalsIgnoreCase("Reading Comp")) {
            isLogicalReasoning = false;
            isReadingComp = true;
            text = "Passage";
            if (!isFullExam)
                length_in_milliseconds = 75 * 1000;
        } else {
            text = "Exp";
            isLogicalReasoning = false;
        }

        // setupBottom runs only after the type is known, because it hides or shows the reading bar
        // from isLogicalReasoning.
        setupBottom();

        // The dialog is rebuilt for each section: a flat list for logical reasoning, and a list
        // grouped by passage otherwise. initAll and LoadReadingPassageDataTask attach the adapters
        // later.
        questionsDialog = new Dialog(this, R.style.DialogSlideAnim);
        LayoutInflater layoutInflater = getLayoutInflater();
        View textEntryView;

        if (isLogicalReasoning) {
            textEntryView = layoutInflater.inflate(R.layout.custom_questions_listview, null);
            questionsListView = textEntryView.findViewById(R.id.questions_list_view);
        } else {
            textEntryView = layoutInflater.inflate(R.layout.custom_questions_expandable_listview, null);
            questionsExpandableListView = textEntryView.findViewById(R.id.questions_expandablelist_view);
        }
        questionsDialog.setContentView(textEntryView);

        // A full exam gets its session ID from onCreate's task, so it loads questions directly. A
        // single section first gets a new session ID, and that task then loads the questions.
        if (MultipleChoiceActivity.isFullExam) {
            new LoadDataTask().execute();
        } else {
            new GenerateSessionIDTask().execute();
        }
    }

    /**
     * Opens the review of the last completed drill, and only for titles matching the daily drills
     * pattern; other sessions open no review here.
     */
    private void startReview() {
        if (title != null && title.matches(".*Daily.*Drills.*")) {
            DailyDrills drill = DailyDrillsDbUtil.getLastCompletedTestDailyDrills(this);
            if (drill != null) {
                MCQReviewActivity.startActivity(this,
                        drill.getTitle(), drill.getId(), drill.getType(), true);
            }
        }
    }

    public void update() {
        // Saves the current answers under sessionId without leaving the screen; the task then
        // refreshes the pager in study mode.
        new savePreAnswersToDbTask().execute();
    }

    public void initAll() {
        // initAll runs when questions load and again on each mode switch. It recreates the
        // adapters from dataModel so they follow isStudyMode, and it recounts answers instead of
        // keeping the old count.
        answeredCount = 0;

        if (isLogicalReasoning) {
            QuestionsListAdapter adapter = new QuestionsListAdapter(this, R.layout.custom_questions_listview_item, dataModel, false, isStudyMode);
            questionsListView.setAdapter(adapter);
            questionsListView.setOnItemClickListener((parent, view1, position, id) -> {
                mViewPager.setCurrentItem(position);
                questionsDialog.dismiss();
            });
        }

        mSectionsPagerAdapter = new QuestionsPagerAdapter(getSupportFragmentManager(), dataModel, isStudyMode, true);

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        for (HashMap<String, Object> map : dataModel) {
            if (map.get("SELECTED_ANSWER_ID") != null) {
                if ((int) map.get("SELECTED_ANSWER_ID") != -99)  // -99 means no answer selected
                    answeredCount++;
            }
        }

        if (isLogicalReasoning) {
            totalSections = dataModel.size();

            setVisibilityOfVideoButton(0);
            setOnClickListnerToVideo();

            questionNumber.setText("Question 1 of " + totalSections);
        } else {
            // Groups questions into passages by reading_id. A new group is made the first time an
            // ID is seen, and later questions join the most recently made group, so questions
            // sharing an ID must come one after another. IDs 7,7,9,9,9 give groups of 2 and 3
            // questions and totalSections = 2.
            readingData = new ArrayList<>();
            List<HashMap<String, Object>> tempQuestionData = null;
            for (int i = 0; i < dataModel.size(); i++) {
                HashMap<String, Object> question = dataModel.get(i);
                int readingId = (int) question.get("reading_id");
                if (getReadingDataByRID(readingId) == null) {
                    // Create new reading data
                    HashMap<String, Object> readingData = new HashMap<>();
                    // Create new list and add question to it
                    tempQuestionData = new ArrayList<>();
                    tempQuestionData.add(question);

                    readingData.put(KEY_READING_ID, readingId);
                    // Passage and title start empty. LoadReadingPassageDataTask hands these same
                    // maps to getAllReadingPassages, and the reading bar shows whatever they hold
                    // when it is tapped.
                    readingData.put(KEY_READING_PASSAGE, "");
                    readingData.put(KEY_READING_TITLE, "");
                    readingData.put(KEY_READING_QUES_LIST, tempQuestionData);

                    // Add reading data to readingdata list
                    this.readingData.add(readingData);
                } else {
                    tempQuestionData.add(question);
                }
            }

            // In passage sections the header counts questions within the first group, not in the
            // whole section.
            questionNumber.setText("Question 1 of " + ((List) readingData.get(0).get(KEY_READING_QUES_LIST)).size());
            totalSections = readingData.size();
            new LoadReadingPassageDataTask().execute();
        }

        pageNumberText.setText("1 of " + totalSections);

        // The message-board icon starts with the thread count of the first question;
        // onPageSelected updates it on every page change.
        int questionId = (int) dataModel.get(0).get("id");
        int threadCount = MessageBoardManager.getManager(getApplicationContext()).getMBThreadCount(getApplicationContext(), String.valueOf(questionId));
        msg.setImageResource(CommonUtils.getIconCountMessageBoard(threadCount));

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                int questionId = (int) dataModel.get(position).get("id");
                int threadCount = MessageBoardManager.getManager(getApplicationContext()).getMBThreadCount(getApplicationContext(), String.valueOf(questionId));
                msg.setImageResource(CommonUtils.getIconCountMessageBoard(threadCount));

                if (isLogicalReasoning) {
                    pageNumberText.setText((position + 1) + " of " + totalSections);
                    questionNumber.setText("Question " + (position + 1) + " of " + totalSections);
                } else {
                    int reading_id = (int) dataModel.get(position).get("reading_id");
                    currRID = reading_id;
                    // In passage sections the page number counts passages from 1, not questions.
                    pageNumberText.setText(getReadingDataIndexByRID(reading_id) + " of " + totalSections);

                    //setting question number reading type
                    int data = getReadingDataIndexByRID(reading_id) - 1;
                    if (data == 0) {
                        questionNumber.setText("Question " + (position + 1) + " of " + ((List) readingData.get(data).get(KEY_READING_QUES_LIST)).size());
                    } else if (data >= 1) {
                        int questionNum = position + 1;
                        for (int i = 0; i < data; i++) {
                            questionNum -= ((List) readingData.get(i).get(KEY_READING_QUES_LIST)).size();
                        }
                        questionNumber.setText("Question " + (questionNum) + " of " + ((List) readingData.get(data).get(KEY_READING_QUES_LIST)).size());
                    }

                    readingBarText.setText(text + " " + pageNumberText.getText());

                    // Moving into a different passage opens it by clicking the reading bar, whose
                    // listener LoadReadingPassageDataTask sets.
                    if (prevRID != currRID) {
                        prevRID = currRID;
                        readingBar.performClick();
                    }
                }
                setVisibilityOfVideoButton(position);

                // Outside a full exam each question gets a fresh full-length timer. In a full exam
                // the section timer keeps running across pages. Outside a full exam the timer
                // therefore first starts on a page change.
                if (!isFullExam)
                    resetTimer();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (isLogicalReasoning) {
            questionsButton.setOnClickListener(view -> questionsDialog.show());
        }

        // Opens the message board for the question on the current page, passing mId as the section
        // ID.
        msg.setOnClickListener(view -> {
            int Questionid = (int) dataModel.get(mViewPager.getCurrentItem()).get("id");
            String SectionId = String.valueOf(mId);
            MessageBoardActivity.startActivity(MultipleChoiceActivity.this, String.valueOf(Questionid), "10", SectionId);
        });
        // A mode switch rebuilds the pager; the section timer runs on with the time it had left.
        if (isFullExam) {
            resetTimer(timerMillisLeft);
        }
    }

    /**
     * Adds one button for each video whose Pair flag is true, and each button plays that Pair's
     * URL. It is called only when at least two videos are available.
     */
    protected void showSelectVideoDialog(Pair<Boolean, String> s_solution, Pair<Boolean, String> s_reading, Pair<Boolean, String> s_realtime) {
        // Dialog title
        PopUpHeader header =
                new PopUpHeader(MultipleChoiceActivity.this, R.drawable.popup_app_icon, R.string.select_video, null);
        // Dialog buttons
        ArrayList<PopUpButton> buttons = new ArrayList<>();

        if (s_solution.first) {
            PopUpButton sol_button = new PopUpButton(MultipleChoiceActivity.this, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.game_setup,
                    (controller, view) -> {
                        controller.dismissPopUp();
                        launchVideoActivity(s_solution.second);
                    });
            buttons.add(sol_button);
        }

        if (s_reading.first) {
            PopUpButton reading_button = new PopUpButton(MultipleChoiceActivity.this, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.question_explaination,
                    (controller, view) -> {
                        controller.dismissPopUp();
                        launchVideoActivity(s_reading.second);
                    });
            buttons.add(reading_button);
        }

        if (s_realtime.first) {
            PopUpButton realtime_button = new PopUpButton(MultipleChoiceActivity.this, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.dialog_button_video_real_time,
                    (controller, view) -> {
                        controller.dismissPopUp();
                        VideoViewActivity.launchVideoFromURL(MultipleChoiceActivity.this, s_realtime.second);
                    });
            buttons.add(realtime_button);
        }

        PopUpButtonGroup buttonGroup =
                new PopUpButtonGroup(MultipleChoiceActivity.this, PopUpButtonGroup.ButtonOrientation.Vertical, buttons);
        new PopUpController(MultipleChoiceActivity.this, header, null, buttonGroup, null).createPopUp(true);
    }

    protected void launchVideoActivity(String url) {
        Intent intent = new Intent(MultipleChoiceActivity.this, VideoPlayerActivity.class);
        intent.putExtra("VIDEO_NAME", url);
        intent.putExtra("VIDEO_TITLE", "Video Explanation");
        // origin_activity passes this activity's simple class name to the player.
        intent.putExtra("origin_activity", activity.getClass().getSimpleName());
        startActivity(intent);
    }

    public void setOnClickListnerToVideo() {


        // solution_info counts as a video unless it is empty or the text "null". Logic-games
        // sections (neither logical reasoning nor reading comp) can add the passage's setup video,
        // when its info contains ".m4v", and a real-time URL from KEY_REAL_TIME_VID_URL.
        videoButton.setOnClickListener(view -> {

            Pair<Boolean, String> s_solution = new Pair<>(false, null);
            Pair<Boolean, String> s_reading = new Pair<>(false, null);
            Pair<Boolean, String> s_realtime = new Pair<>(false, null);
            int videoCount = 0;
            String setup_url = null;

            String sol_url = dataModel.get(mViewPager.getCurrentItem()).get("solution_info").toString();
            if (!sol_url.isEmpty() && !sol_url.equalsIgnoreCase("null")) {
                s_solution = new Pair<>(true, sol_url);
                videoCount = 1;
            }


            if (!isLogicalReasoning && !isReadingComp) {
                HashMap<String, Object> data = getReadingDataByRID((int) dataModel.get(mViewPager.getCurrentItem()).get("reading_id"));
                setup_url = (String) dataModel.get(mViewPager.getCurrentItem()).get("KEY_REAL_TIME_VID_URL");

                if (data != null && data.get(KEY_READING_SETUP_INFO).toString().contains(".m4v")) {
                    s_reading = new Pair<>(true, data.get(KEY_READING_SETUP_INFO).toString());
                    videoCount++;
                }
            }

            if (!TextUtils.isEmpty(setup_url)) {
                s_realtime = new Pair<>(true, setup_url);
                videoCount++;
            }

            if (videoCount > 1)
                showSelectVideoDialog(s_solution, s_reading, s_realtime);
            else {
                // Only a real-time URL gives videoCount 1 and plays through VideoViewActivity.
                // Only a solution URL gives videoCount 1 with s_realtime unset, so
                // launchVideoActivity plays it. With no video nothing happens.
                if ((boolean) s_realtime.first)
                    VideoViewActivity.launchVideoFromURL(MultipleChoiceActivity.this, setup_url);
                else if (videoCount == 1)
                    launchVideoActivity((String) ((boolean) s_solution.first ? s_solution.second : s_reading.second));
            }
        });
    }

    /**
     * For logical reasoning the button shows when solution_info is set. For other types it shows
     * when solution_info contains ".m4v" or a real-time URL exists. Otherwise the passage setup
     * info decides, and the button is hidden unless that info contains ".m4v".
     */
    protected void setVisibilityOfVideoButton(int position) {
        String videoUrl = dataModel.get(position).get("solution_info").toString();
        Object realTimeVideo = dataModel.get(position).get("KEY_REAL_TIME_VID_URL");
        String video = realTimeVideo == null ? null : realTimeVideo.toString();

        if (isLogicalReasoning) {
            if (!videoUrl.isEmpty() && !videoUrl.equalsIgnoreCase("null")) {
                videoButton.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            if (videoUrl.contains(".m4v")) {
                videoButton.setVisibility(View.VISIBLE);
                return;
            } else if (!TextUtils.isEmpty(video)) {
                videoButton.setVisibility(View.VISIBLE);
                return;
            }
        }

        HashMap<String, Object> readingData = getReadingDataByRID((int) dataModel.get(position).get("reading_id"));
        if (readingData != null && readingData.containsKey(KEY_READING_SETUP_INFO) && readingData.get(KEY_READING_SETUP_INFO).toString().contains(".m4v")) {
            videoButton.setVisibility(View.VISIBLE);
        } else {
            videoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Before the grouped list opens, puts the current question maps from dataModel back into each
     * passage group by their position within each run of one reading_id. IDs 7,7,9 write indices 0
     * and 1 of group 7 and index 0 of group 9. It relies on the same consecutive grouping as
     * initAll.
     */
    private void resetReadingData() {
        int lastReadingId = -99;
        int readingPassageQuestionIndex = 0;
        for (int i = 0; i < this.dataModel.size(); i++) {
            HashMap<String, Object> newQData = this.dataModel.get(i);
            int readingId = (int) newQData.get("reading_id");

            HashMap<String, Object> readingData = getReadingDataByRID(readingId);
            if (lastReadingId == readingId) {
                readingPassageQuestionIndex++;
            } else {
                lastReadingId = readingId;
                readingPassageQuestionIndex = 0;    // reset reading passage question index on new reading id
            }
            List<HashMap<String, Object>> passageQData = (List<HashMap<String, Object>>) readingData.get(KEY_READING_QUES_LIST);
            passageQData.set(readingPassageQuestionIndex, newQData);
        }
    }

    /**
     * Linear search; it returns null when readingData is unbuilt or empty, or when no group has
     * that ID.
     */
    private HashMap<String, Object> getReadingDataByRID(int readingId) {
        if (readingData == null)
            return null;

        if (readingData.isEmpty())
            return null;

        for (HashMap<String, Object> readingData : readingData) {
            if ((int) readingData.get(KEY_READING_ID) == readingId) {
                return readingData;
            }
        }
        return null;
    }

    /**
     * Returns the group's position counted from 1, e.g. 2 for the second group, or -1 when there
     * is no such group. onPageSelected uses it as the passage number and subtracts one to get a
     * list index.
     */
    private int getReadingDataIndexByRID(int readingId) {
        if (readingData == null)
            return -1;

        if (readingData.isEmpty())
            return -1;

        for (int i = 0; i < readingData.size(); i++) {
            if ((int) readingData.get(i).get(KEY_READING_ID) == readingId) {
                return ++i;
            }
        }
        return -1;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open passage; only a later back press considers leaving.
        if (reading_passage_view.getVisibility() == View.VISIBLE) {
            Animation slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
            reading_passage_view.startAnimation(slideOutAnimation);
            reading_passage_view.setVisibility(View.GONE);
        } else {
            if (isFullExam) {
                // In a full exam any answered question shows the finish popup and sets exitExam,
                // so confirming saves and ends the whole exam rather than moving on. With no
                // answers the screen closes without saving.
                if (answeredCount > 0) {
                    if (answeredCount == dataModel.size()) {
                        showCustomDialog(R.drawable.popup_success, R.string.dialog_msg_all_answered, R.string.dialog_button_neg1);
                    } else {
                        showCustomDialog(R.drawable.popup_caution, R.string.dialog_msg_finished, R.string.dialog_button_neg1);
                    }
                    exitExam = true;
                } else {
                    super.onBackPressed();
                    if (countDownTimer != null)
                        countDownTimer.cancel();
                }
            } else {
                // Outside a full exam the popup appears only once something is answered, with the
                // success text when all are answered. No answers, or no loaded questions, close
                // the screen directly.
                if (dataModel != null && !dataModel.isEmpty()) {
                    if (answeredCount == dataModel.size()) {
                        showCustomDialog(R.drawable.popup_success, R.string.dialog_msg_all_answered, R.string.dialog_button_neg);
                    } else {
                        if (answeredCount > 0) {
                            showCustomDialog(R.drawable.popup_caution, R.string.dialog_msg_back_press, R.string.dialog_button_neg);
                        } else {
                            super.onBackPressed();
                        }
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    // Moves to the next question; on the last one, shows the finish dialog
    public void moveNext() {
        // On the last page the caution popup shows if anything is unanswered. The success popup
        // shows only if no popup is already up, e.g. one from incrementAnsweredCounter. ViewPager
        // clamps a page index past the end, so on the last page the pager stays put.
        if (mViewPager.getCurrentItem() == (dataModel.size() - 1)) {
            if (answeredCount < dataModel.size()) {
                showCustomDialog(R.drawable.popup_caution, R.string.dialog_msg_finished, R.string.dialog_button_neg);
            } else {
                if ((mPopUpDialog == null) || !mPopUpDialog.isShowing()) {
                    showCustomDialog(R.drawable.popup_success, R.string.dialog_msg_all_answered, R.string.dialog_button_neg);
                }
            }
        }

        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    public void incrementAnsweredCounter() {
        // Called once per new answer. When the count reaches the number of questions, the success
        // popup opens at once.
        answeredCount++;
        if (answeredCount == dataModel.size()) {
            showCustomDialog(R.drawable.popup_success, R.string.dialog_msg_all_answered, R.string.dialog_button_neg);
        }
    }

    private void showCustomDialog(int iconId, int messageId, int actionId) {
        // Pauses the timer, keeping timerMillisLeft from its last tick. Any previous popup is
        // dismissed before the new one is made, so only one exists at a time.
        if (countDownTimer != null)
            countDownTimer.cancel();

        // Dialog title
        PopUpHeader header =
                new PopUpHeader(MultipleChoiceActivity.this, iconId, R.string.dialog_title, messageId);
        // Dialog buttons
        PopUpButton cancelButton = new PopUpButton(MultipleChoiceActivity.this, PopUpButton.ButtonStyle.TransparentRoundedEnabled,
                R.string.dialog_button_pos, (controller, view) -> mPopUpDialog.cancel());

        PopUpButton actionButton = new PopUpButton(MultipleChoiceActivity.this, PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                actionId, (controller, view) -> {
            // The action saves the answers, and saveAnswersToDbTask then leaves or continues the
            // exam. When Utility's build check is true, a daily drill that is not fully answered
            // closes without saving, and a fully answered one also saves its drill state.
            controller.dismissPopUp();
            if (Utility.isLsatMax()) {
                if (title != null && title.matches(".*Daily.*Drills.*")) {
                    if (answeredCount == dataModel.size()) {
                        saveStateDailyDrills();
                        saveToDatabase();
                    } else {
                        finish();
                    }
                } else {
                    saveToDatabase();
                }
            } else {
                saveToDatabase();
            }
            if (countDownTimer != null)
                countDownTimer.cancel();
        });

        PopUpButtonGroup buttonGroup =
                new PopUpButtonGroup(MultipleChoiceActivity.this, PopUpButtonGroup.ButtonOrientation.Horizontal, cancelButton, actionButton);
        if (mPopUpDialog != null) {
            mPopUpDialog.dismiss();
        }
        mPopUpDialog =
                new PopUpController(MultipleChoiceActivity.this, header, null, buttonGroup, null).createPopUp(true);
        // Continue, or back on the popup: the user stays, so a chosen exit is dropped and the timer
        // runs on from where it stopped.
        mPopUpDialog.setOnCancelListener(dialog -> {
            exitExam = false;
            resetTimer(timerMillisLeft);
        });
    }

    protected void saveToDatabase() {
        // The save runs in the background and its onPostExecute decides what comes next; the
        // last-active event is logged right away without waiting for it.
        new saveAnswersToDbTask().execute();

        logLastActiveEvent();
    }

    /**
     * Logs the latest active event
     */
    private void logLastActiveEvent() {
        APILogManager.LastActiveEventObj lastActiveEventObj = new APILogManager.LastActiveEventObj(APILogManager.LastActiveEvent.MULTIPLE_CHOICE, mId);
        APILogManager.getManager().log(MultipleChoiceActivity.this, APILogManager.Action.lastActiveEvent, lastActiveEventObj);
    }

    private void saveStateDailyDrills() {
        // Drill state is saved only when the current page index is at least 1.
        if (mViewPager.getCurrentItem() >= 1)
            DailyDrillsManager.saveStateDailyDrills(this);
    }

    public void startBreakTimer() {
        if (breakCountDownTimer != null) {
            breakCountDownTimer.cancel();
        }

        // Counts down 15 minutes, showing the time left as mm:ss; with 899,000 ms left it shows
        // 899 s as "14:59".
        breakCountDownTimer = new CountDownTimer(breaklength_in_milliseconds, breakperiod_in_milliseconds) {

            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000);
                breakTimerText.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
            }

            @Override
            public void onFinish() {

                // Only a break still on screen is ended here; skipping has already dismissed the
                // dialog and cancelled this timer.
                if (breakDialog.isShowing()) {

                    timerProgressText.setText("00:00");

                    Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);

                    breakDialog.dismiss();
                }

            }
        };
        breakCountDownTimer.start();
    }

    public void resetTimer() {
        resetTimer(length_in_milliseconds);
    }

    /**
     * Starts the timer with millisLeft of its length left; the full length starts it afresh.
     */
    public void resetTimer(long millisLeft) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        timerMillisLeft = millisLeft;
        // The bar starts at the share of time already used. In a full exam the max is 2,100,000 /
        // 500 = 4200, and resuming with 2,000,000 ms left starts the bar at 200.
        timerProgressBar.setProgress((int) ((length_in_milliseconds - millisLeft) / period_in_milliseconds));
        timerProgressBar.setMax((int) (length_in_milliseconds / period_in_milliseconds));

        countDownTimer = new CountDownTimer(millisLeft, period_in_milliseconds) {

            @Override
            public void onTick(long millisUntilFinished) {
                timerMillisLeft = millisUntilFinished;

                // Each tick adds one step rather than recomputing the step from
                // millisUntilFinished.
                timerProgressBar.setProgress(timerProgressBar.getProgress() + 1);

                // The text counts up and shows the elapsed time: with an 85,000 ms length and
                // 60,000 ms left it shows 25 s as "00:25".
                int seconds = (int) ((length_in_milliseconds - millisUntilFinished) / 1000);
                timerProgressText.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
            }

            @Override
            public void onFinish() {
                // A finished timer is not run on when the screen resumes.
                countDownTimer = null;

                timerProgressBar.setProgress(timerProgressBar.getMax());

                // At the end the text shows the whole length, e.g. "01:25" for 85 s.
                int seconds = (int) (length_in_milliseconds / 1000);
                timerProgressText.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));

                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);

                // Only a full exam raises the time-up popup. A question timer just vibrates, and
                // the user stays on the page.
                if (isFullExam) {
                    showCustomDialog(R.drawable.popup_timeup, R.string.dialog_msg_timeup, R.string.dialog_button_neg);
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * Task behind update: it saves the answers under the same mId and sessionId as the final save,
     * but the screen stays open.
     */
    private class savePreAnswersToDbTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("LS+" + TAG, "Saving answers to database for session id: " + sessionId);
            MultipleChoiceActivityDbUtil.insertAllanswersInDb(getApplicationContext(), mId, sessionId, MultipleChoiceActivity.this.dataModel);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // In study mode the pager is told its data changed, so pages redraw once the save has
            // finished.
            if (isStudyMode) {
                mSectionsPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    private class saveAnswersToDbTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("LS+" + TAG, "Saving answers to database for session id: " + sessionId);
            MultipleChoiceActivityDbUtil.insertAllanswersInDb(getApplicationContext(), mId, sessionId, MultipleChoiceActivity.this.dataModel);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // After the answers are written, a user-content sync push is started.
            MyApplication.syncUserContentPush(getApplicationContext());
            if (isFullExam) {
                // Ends the exam after a back-press exit or after the last section. With 4 sections
                // and the break after 2, index 1 shows the break and index 3 finishes; any other
                // index loads the next section.
                if (exitExam || (currentSectionNumber == (totalSectionNumber - 1))) {
                    finish();
                    startReview();
                } else if (currentSectionNumber == (breakAfterSessionNumber - 1)) {
                    breakDialog.show();
                    startBreakTimer();
                } else {
                    setUpSection();
                }

            } else {
                finish();
                startReview();
            }
        }
    }

    private class LoadDataTask extends AsyncTask<Void, Void, List<HashMap<String, Object>>> {

        @Override
        protected List<HashMap<String, Object>> doInBackground(Void... voids) {
            // A single section with a session ID other than -1 uses the per-session query with
            // sessionId. A full exam, or sessionId -1, uses the full-exam query, which takes no
            // session.
            if (!MultipleChoiceActivity.isFullExam && sessionId != -1)
                return MultipleChoiceActivityDbUtil.getAllDataRelatedById(getApplicationContext(), mId, isLogicalReasoning, MultipleChoiceActivity.sessionId);
            else
                return MultipleChoiceActivityDbUtil.getAllDataRelatedByIdFullExam(getApplicationContext(), mId, isLogicalReasoning);
        }

        @Override
        protected void onPostExecute(List<HashMap<String, Object>> arrayList) {
            // An empty result opens the store and closes the screen. A first map carrying
            // "no_internet" only shows a toast and leaves the screen without questions.
            if (arrayList.isEmpty()) {
                Utility.loadTheStore(activity);
                activity.finish();
            } else if (arrayList.get(0).containsKey("no_internet")) {
                Toast.makeText(activity, "No Internet connection!", Toast.LENGTH_LONG).show();
            } else {
                if (currentSectionNumber == 0 && isFullExam)
                    Toast.makeText(getApplicationContext(), "Starting Section " + (currentSectionNumber + 1), Toast.LENGTH_LONG).show();
                dataModel = arrayList;
                initAll();
            }
        }
    }

    private class LoadReadingPassageDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs after initAll has grouped the questions. It passes readingData to
         * getAllReadingPassages in the background and then wires every control that depends on
         * passages.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            MultipleChoiceActivityDbUtil.getAllReadingPassages(getApplicationContext(), readingData);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            int reading_id = (int) dataModel.get(mViewPager.getCurrentItem()).get("reading_id");
            readingBarText.setText(text + " " + pageNumberText.getText());

            setVisibilityOfVideoButton(mViewPager.getCurrentItem());
            setOnClickListnerToVideo();
            currRID = reading_id;
            // prevRID starts equal to currRID, so onPageSelected opens a passage only when the
            // reading actually changes.
            prevRID = reading_id;
            readingBar.setOnClickListener(view -> {
                int reading_id1 = (int) MultipleChoiceActivity.this.dataModel.get(mViewPager.getCurrentItem()).get("reading_id");
                // Loads the passage HTML with a null base URL; a group must exist for the current
                // page's reading_id.
                readingPassage.loadDataWithBaseURL(null, MultipleChoiceActivity.this.getReadingDataByRID(reading_id1).get(KEY_READING_PASSAGE).toString(), "text/html", "utf-8", null);
                readingPassageTitle.setText(text + " " + pageNumberText.getText());
                readingPassageSubTitle.setText(MultipleChoiceActivity.this.getReadingDataByRID(reading_id1).get(KEY_READING_TITLE).toString());

                Animation slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
                reading_passage_view.startAnimation(slideInAnimation);
                reading_passage_view.setVisibility(View.VISIBLE);
            });
            readingBar.findViewById(R.id.reading_passage_bar_button).setOnClickListener(view -> readingBar.performClick());

            questionsButton.setOnClickListener(view -> {
                // resetReadingData runs before the dialog shows, so the grouped list holds the
                // current question maps.
                resetReadingData();
                questionsDialog.show();
            });
            expandableAdapter = new QuestionsExpandableListAdapter(MultipleChoiceActivity.this, readingData, false, isStudyMode);
            questionsExpandableListView.setAdapter(expandableAdapter);
            questionsExpandableListView.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, id) -> {
                // Turns a group and child into a pager position by adding the sizes of earlier
                // groups. With groups of 2 and 3, group 1 child 2 gives 2 + 2 = 4.
                int position = 0;
                for (int i = 0; i < groupPosition; i++) {
                    position += ((List) readingData.get(i).get(KEY_READING_QUES_LIST)).size();
                }
                position += childPosition;
                mViewPager.setCurrentItem(position);
                questionsDialog.dismiss();
                return true;
            });
            questionsExpandableListView.setOnGroupExpandListener(groupPosition -> {
                // Keeps one group open at a time: expanding a different group collapses the
                // previous one.
                if (lastOpenGroup != -1 && groupPosition != lastOpenGroup) {
                    questionsExpandableListView.collapseGroup(lastOpenGroup);
                }
                lastOpenGroup = groupPosition;
            });

            try {
                // Opens the first passage straight away; an exception here is only printed.
                readingBar.performClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GenerateSessionIDTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            // A full exam takes getLeastSessionID, while a single section takes getNextSessionID
            // for mId and loads its questions only after the ID arrives. In a full exam
            // setVariables loads the data itself.
            return MultipleChoiceActivity.isFullExam ? MultipleChoiceActivityDbUtil.getLeastSessionID(getApplicationContext()) : MultipleChoiceActivityDbUtil.getNextSessionID(getApplicationContext(), mId);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            sessionId = integer;
            if (!MultipleChoiceActivity.isFullExam)
                new LoadDataTask().execute();
        }
    }
}
