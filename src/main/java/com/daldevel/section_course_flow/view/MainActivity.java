package com.daldevel.section_course_flow.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.ViewPager;

import com.daldevel.AnalyticsActivity;
import com.daldevel.BaseActivity;
import com.daldevel.DailyDrillsActivity;
import com.daldevel.DownloadManagerActivity;
import com.daldevel.ExamDateSelectionActivity;
import com.daldevel.MessageBoardActivity;
import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.SelectStateActivity;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.UserProfileActivity;
import com.daldevel.analytics.IntercomAnalytics;
import com.daldevel.notifications.NotificationsManager;
import com.daldevel.section_course_flow.adapter.MainAdapter;
import com.daldevel.section_course_flow.helper.CourseContentManager;
import com.daldevel.section_course_flow.helper.CourseViewHelper;
import com.daldevel.section_course_flow.helper.NewUIContentUpdater;
import com.daldevel.section_course_flow.model.FilterOption;
import com.daldevel.section_office_hrs.view.OfficeHoursActivity;
import com.daldevel.section_study_cal.view.StudyCalActivity;
import com.daldevel.util.AssignmentDropDownListManager;
import com.daldevel.util.ContentSyncManager;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.IntercomUtils;
import com.daldevel.util.RatingsManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.PurchasesDBUtil;
import com.daldevel.view.MenuDialog;

import java.util.List;

/**
 * The main screen after sign-in. A pager holds the old course screen (AssignmentFragment), the
 * tutoring page and, in the LSAT flavour, the new course screen (CourseFragment); the user's
 * course UI preference decides which course page is shown. The old course screen has a filter
 * drop-down in the toolbar. The toolbar buttons open the menus, whose entries come back here
 * through startActivityForMenu. Content update, content sync and the new-UI content are started
 * from here, and their broadcasts are received here.
 */
public class MainActivity extends BaseActivity {

    /**
     * Whether the user owns the full course. Read by Constants to pick item icons; refreshed here
     * and by ActionActivity.
     */
    public static boolean isFullPurchace = false;
    public static boolean sIsBarmax = Utility.isBarMax();
    /**
     * True when the new course screen (CourseFragment) is the course page shown.
     */
    public static boolean sShowNewCourseFragment = false;

    public static final String KEY_START_ACTIVITY = "startActivity";
    public static final String KEY_INIT_CATEGORY = "KEY_INIT_CATEGORY";
    private static final int REQUEST_EXAM_DATE = 1001;

    /**
     * The screens the menus, course alerts and promos can open.
     */
    public enum MenuActivities {
        Analytics,
        AnalyticsBarMax,
        DailyDrills,
        DownloadManager,
        ExamDate,
        MessageBoard,
        OfficeHours,
        Referral,
        StateSelect,
        Store,
        StudyCal,
        Support,
        Tutoring,
        UserProfile
    }

    private ViewPager mViewPager;
    private MainAdapter mMainAdapter;
    private View mFilterTitleContainer;
    private AppCompatTextView mTitleView;
    private View mFilterArrow;
    private LinearLayout mFilterDropDown;
    private View mMenuRight;
    private View mTabCourse;
    private View mTabTutoring;

    private final BroadcastReceiver mReceiver = new MainReceiver();
    private boolean mReceiverRegistered = false;

    /**
     * Opens the main screen as the only screen of the task and closes the caller.
     */
    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sIsBarmax = Utility.isBarMax();
        isFullPurchace = PurchasesDBUtil.isFullPurchase(getApplicationContext());
        sShowNewCourseFragment = Utility.isLSATMaxApp() && CourseViewHelper.getDisplayNewCourseUI(this);

        mViewPager = findViewById(R.id.main_pager);
        mFilterTitleContainer = findViewById(R.id.main_title_container);
        mTitleView = findViewById(R.id.main_title);
        mFilterArrow = findViewById(R.id.main_filter_arrow);
        mFilterDropDown = findViewById(R.id.main_filter_dropdown);
        mMenuRight = findViewById(R.id.main_menu_right);
        mTabCourse = findViewById(R.id.main_tab_course);
        mTabTutoring = findViewById(R.id.main_tab_tutoring);

        mMainAdapter = new MainAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mMainAdapter);
        // Pages change only through the toolbar, the tabs and the menus, never by swiping, since
        // the two course pages sit on either side of the tutoring page.
        mViewPager.setOnTouchListener((v, event) -> true);

        findViewById(R.id.main_menu_left).setOnClickListener(v -> {
            hideDropDownOnOutsideTouch();
            // The new course screen has the two side menus, the old one the single drawer.
            if (sShowNewCourseFragment) {
                new MenuWidget(this, true).show();
            } else {
                new MenuDialog(this).show();
            }
        });
        mMenuRight.setOnClickListener(v -> new MenuWidget(this, false).show());
        mFilterTitleContainer.setOnClickListener(v -> toggleDropDown());
        mTabCourse.setOnClickListener(v -> showCoursePage());
        mTabTutoring.setOnClickListener(v -> showPage(MainAdapter.FRAGMENT_POS_TUT));

        initFilterDropDown();
        showCoursePage();

        // Once per opening of the app, not again when the screen is recreated.
        if (savedInstanceState == null) {
            ContentUpdateManager.startUpdate(getApplicationContext());
            MyApplication.syncUserContentGet(getApplicationContext());

            IntercomAnalytics.tackAppOpened();
            if (RatingsManager.requestToReview(this)) {
                showRatingDialogue();
            }

            openDeepLink(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openDeepLink(intent);
    }

    /**
     * Opens the screen named by a push notification's deep link, handed over by WelcomeActivity.
     */
    private void openDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }
        NotificationsManager.openDeepLink(this, intent.getStringExtra(NotificationsManager.KEY_PUSH_DEEP_LINK));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ContentUpdateManager.KEY_DELAYED_CONTENT_UPDATE);
            filter.addAction(ContentSyncManager.KEY_DELAYED_CONTENT_SYNC);
            filter.addAction(ContentSyncManager.KEY_COURSE_UI_REFRESH);
            filter.addAction(ContentSyncManager.KEY_FF_COURSE_UI_CHANGE);
            filter.addAction(ContentSyncManager.KEY_OPEN_STORE);
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            mReceiverRegistered = true;
        }

        isFullPurchace = PurchasesDBUtil.isFullPurchase(getApplicationContext());

        // The preference may have changed on another screen (user profile) or by a sync.
        if (sShowNewCourseFragment != (Utility.isLSATMaxApp() && CourseViewHelper.getDisplayNewCourseUI(this))) {
            displayCourseUI();
        }

        // Saves what was parked while this screen was away, then brings the shown page up to
        // date (progress made on other screens included).
        ContentUpdateManager.checkForDelayedSaving(this,
                () -> ContentSyncManager.checkForDelayedSaving(this, this::refreshCurrentPage));

        NewUIContentUpdater.startUpdate(getApplicationContext(), () -> MyApplication.runOnUiThread(() -> {
            if (!isDestroyed() && sShowNewCourseFragment) {
                mMainAdapter.refreshScreen(MainAdapter.FRAGMENT_POS_COURSE_NEW, true);
            }
        }));
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideDropDownOnOutsideTouch();
        if (mReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXAM_DATE && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("need_refresh", false)) {
            refreshCurrentPage();
        }
    }

    @Override
    public void onBackPressed() {
        if (mFilterDropDown.getVisibility() == View.VISIBLE) {
            hideDropDownOnOutsideTouch();
        } else if (mViewPager.getCurrentItem() == MainAdapter.FRAGMENT_POS_TUT) {
            showCoursePage();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the screen of the MenuActivities value in the "startActivity" extra. Analytics also
     * takes the section to open first from KEY_INIT_CATEGORY.
     */
    public void startActivityForMenu(Intent intent) {
        MenuActivities menuActivity = (MenuActivities) intent.getSerializableExtra(KEY_START_ACTIVITY);
        if (menuActivity == null) {
            return;
        }
        hideDropDownOnOutsideTouch();

        switch (menuActivity) {
            case Tutoring:
                showPage(MainAdapter.FRAGMENT_POS_TUT);
                break;
            case Referral:
                showCoursePage();
                mMainAdapter.scrollToReferralView();
                break;
            case Store:
                startActivity(new Intent(this, TestMaxStoreActivity.class));
                break;
            case Support:
                IntercomUtils.showMessenger();
                break;
            case StateSelect:
                SelectStateActivity.startActivity(this);
                break;
            case Analytics:
            case AnalyticsBarMax:
                Intent analyticsIntent = new Intent(this, AnalyticsActivity.class);
                if (intent.hasExtra(KEY_INIT_CATEGORY)) {
                    analyticsIntent.putExtra(AnalyticsActivity.KEY_INIT_CATEGORY,
                            intent.getIntExtra(KEY_INIT_CATEGORY, 1));
                }
                startActivity(analyticsIntent);
                break;
            case DailyDrills:
                startActivity(new Intent(this, DailyDrillsActivity.class));
                break;
            case DownloadManager:
                startActivity(new Intent(this, DownloadManagerActivity.class));
                break;
            case ExamDate:
                startActivityForResult(new Intent(this, ExamDateSelectionActivity.class), REQUEST_EXAM_DATE);
                break;
            case MessageBoard:
                MessageBoardActivity.startActivity(this, "0", MessageBoardActivity.TYPE_INBOX, "0");
                break;
            case OfficeHours:
                startActivity(new Intent(this, OfficeHoursActivity.class));
                break;
            case StudyCal:
                startActivity(new Intent(this, StudyCalActivity.class));
                break;
            case UserProfile:
                startActivity(new Intent(this, UserProfileActivity.class));
                break;
        }
    }

    /**
     * Closes the filter drop-down if it is open.
     */
    public void hideDropDownOnOutsideTouch() {
        if (mFilterDropDown != null && mFilterDropDown.getVisibility() == View.VISIBLE) {
            mFilterDropDown.setVisibility(View.GONE);
            mFilterArrow.setActivated(false);
        }
    }

    /**
     * Reads the course UI preference again and shows the matching course page.
     */
    public void displayCourseUI() {
        sShowNewCourseFragment = Utility.isLSATMaxApp() && CourseViewHelper.getDisplayNewCourseUI(this);
        showCoursePage();
    }

    private void showCoursePage() {
        showPage(sShowNewCourseFragment ? MainAdapter.FRAGMENT_POS_COURSE_NEW : MainAdapter.FRAGMENT_POS_COURSE_OLD);
    }

    private void showPage(int position) {
        hideDropDownOnOutsideTouch();
        boolean pageChanged = mViewPager.getCurrentItem() != position;
        mViewPager.setCurrentItem(position, false);
        if (pageChanged) {
            mMainAdapter.refreshScreen(position, false);
        }
        updateToolbar(position);
    }

    /**
     * The filter belongs to the old course page only; the other pages show the app name. The
     * right-hand menu exists with the new course screen.
     */
    private void updateToolbar(int position) {
        boolean oldCoursePage = position == MainAdapter.FRAGMENT_POS_COURSE_OLD;
        mFilterTitleContainer.setClickable(oldCoursePage);
        mFilterArrow.setVisibility(oldCoursePage ? View.VISIBLE : View.GONE);
        if (oldCoursePage) {
            mTitleView.setText(getFilterTitle(SharedPreferenceUtility.getFilterSelected(this)));
        } else {
            mTitleView.setText(position == MainAdapter.FRAGMENT_POS_TUT ? getString(R.string.main_tab_tutoring) : Utility.getAppName());
        }
        mMenuRight.setVisibility(sShowNewCourseFragment ? View.VISIBLE : View.GONE);
        mTabCourse.setActivated(position != MainAdapter.FRAGMENT_POS_TUT);
        mTabTutoring.setActivated(position == MainAdapter.FRAGMENT_POS_TUT);
    }

    private String getFilterTitle(int filterCode) {
        for (FilterOption option : FilterOption.values()) {
            if (option.getFilterCode() == filterCode) {
                return option.getFilterTitle(this);
            }
        }
        return FilterOption.FULL_COURSE.getFilterTitle(this);
    }

    private void initFilterDropDown() {
        mFilterDropDown.removeAllViews();
        List<FilterOption> options = CourseContentManager.getDropDownListMenu(this);
        for (int i = 0; i < options.size(); i++) {
            FilterOption option = options.get(i);
            View row = AssignmentDropDownListManager.getView(this, i, option.getFilterTitle(this));
            row.setOnClickListener(v -> selectFilter(option));
            mFilterDropDown.addView(row);
        }
        // A touch below the list, on the dimmed page, closes it.
        mFilterDropDown.setOnClickListener(v -> hideDropDownOnOutsideTouch());
    }

    private void toggleDropDown() {
        if (mFilterDropDown.getVisibility() == View.VISIBLE) {
            hideDropDownOnOutsideTouch();
        } else {
            mFilterDropDown.setVisibility(View.VISIBLE);
            mFilterArrow.setActivated(true);
        }
    }

    private void selectFilter(FilterOption option) {
        SharedPreferenceUtility.setFilterSelected(this, option.getFilterCode());
        hideDropDownOnOutsideTouch();
        mTitleView.setText(option.getFilterTitle(this));
        mMainAdapter.refreshAssignments();
    }

    private void refreshCurrentPage() {
        if (mMainAdapter != null && !isDestroyed()) {
            mMainAdapter.refreshScreen(mViewPager.getCurrentItem(), false);
        }
    }

    /**
     * Receives the broadcasts of ContentUpdateManager and ContentSyncManager.
     */
    private class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case ContentUpdateManager.KEY_DELAYED_CONTENT_UPDATE:
                    ContentUpdateManager.checkForDelayedSaving(MainActivity.this, MainActivity.this::refreshCurrentPage);
                    break;
                case ContentSyncManager.KEY_DELAYED_CONTENT_SYNC:
                    ContentSyncManager.checkForDelayedSaving(MainActivity.this, MainActivity.this::refreshCurrentPage);
                    break;
                case ContentSyncManager.KEY_COURSE_UI_REFRESH:
                    isFullPurchace = PurchasesDBUtil.isFullPurchase(getApplicationContext());
                    refreshCurrentPage();
                    break;
                case ContentSyncManager.KEY_FF_COURSE_UI_CHANGE:
                    displayCourseUI();
                    break;
                case ContentSyncManager.KEY_OPEN_STORE:
                    startActivity(new Intent(MainActivity.this, TestMaxStoreActivity.class));
                    break;
            }
        }
    }
}
