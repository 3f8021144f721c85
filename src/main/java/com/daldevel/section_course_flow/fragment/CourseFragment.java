/*
 * Builds a two-tab course screen: the Study tab lists course days as a vertical chain of
 * assignment cards in a ConstraintLayout, with day numbers to the left of a shared divider and
 * alerts and a daily-drills card placed between them; the Practice tab lists tests with their own
 * alerts. initView reads the data, alert maps and purchase state, builds both tabs and the promo
 * strip, then selects Study. Each card is added by one of the add*Constraints helpers, which add
 * the view and then clone, connect and apply a ConstraintSet. Rendering binds views into each
 * SubCategory, so that updateProgress can compute progress on a background HandlerThread and then
 * re-render those same views on the main thread. refreshScreen rebuilds the tabs only when forced
 * or when the purchase state changes.
 */
package com.daldevel.section_course_flow.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.daldevel.ActionActivity;
import com.daldevel.R;
import com.daldevel.components.CircularProgressView;
import com.daldevel.section_course_flow.helper.CourseContentManager;
import com.daldevel.section_course_flow.helper.CourseDisplayBridge;
import com.daldevel.section_course_flow.helper.CourseViewHelper;
import com.daldevel.section_course_flow.model.AlertType;
import com.daldevel.section_course_flow.model.CourseDisplayItem;
import com.daldevel.section_course_flow.model.CoursePromo;
import com.daldevel.section_course_flow.model.DisplayStyle;
import com.daldevel.section_course_flow.model.FilterOption;
import com.daldevel.section_course_flow.model.InCourseAlert;
import com.daldevel.section_course_flow.model.SubCategory;
import com.daldevel.section_course_flow.view.CustomDividerView;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.util.CommonUtils;
import com.daldevel.util.ImageStorageManager;
import com.daldevel.util.ProgressUtility;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.ActionActivityDbUtil;
import com.daldevel.util.database.PurchasesDBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class CourseFragment extends Fragment {
    /**
     * Key in both alert maps for an alert shown at the head of a tab's list, above the first day
     * or test; real days use their getDayDisplay() number as the key.
     */
    private static final int DAY_POSITION_TOP = -1;
    private View mStudyTabLine, mPracticeTabLine;
    private View mStudyTab, mPracticeTab;
    private ConstraintLayout mStudyContainer, mPracticeContainer;
    /**
     * One CourseDisplayItem per day. Its subcategories hold references to the views built for
     * them, which later progress updates write to.
     */
    private ArrayList<CourseDisplayItem> mStudyData;
    private ArrayList<CourseDisplayItem> mPracticeData;
    private CourseContentManager mCourseContentManager;
    private View mOHView;
    private View mReferView;
    private View mFreePTView;
    private View mBottomContainer;
    /**
     * Alerts keyed by day display number or DAY_POSITION_TOP. A top alert built in one tab hides
     * the same alert, matched by ID, in the other tab when its dismiss callback runs.
     */
    private HashMap<Integer, InCourseAlert> mAlertsByPosStudy;
    private HashMap<Integer, InCourseAlert> mAlertsByPosPractice;
    private LinearLayout mPromoContainer;
    private NestedScrollView mScrollView;
    /**
     * Last referral-link state seen; refreshScreen rebuilds the refer view only when it changes.
     */
    private boolean mReferralLinkSet;

    private DisplayStyle mDisplayStyle;
    private boolean mIsTablet;

    /**
     * Cached purchase state; refreshScreen compares it with a fresh read to decide whether the
     * tabs must be rebuilt.
     */
    private boolean mIsFullPurchaseStudent;

    /**
     * Pixel sizes set in initView. They are 0 until then, so every layout helper depends on
     * initView having run first.
     */
    int mPaddingAssignmentBottom;
    int mPaddingAlertBottom;
    int mMargin_10;

    private View mView;
    private View mLineSeparator;
    /**
     * Stays null unless initDailyDrillsView passed all its checks during the last full study
     * rebuild.
     */
    private View mDailyDrillsView;

    /**
     * Tail of the Study chain: each new view's top is connected to this view's bottom. When it is
     * null, the next view gets no top constraint. Load more continues from the value left by the
     * previous build.
     */
    View mCourseViewAbove = null;
    /**
     * Number of days with built views. initView replaces the default of 6 with the stored value,
     * and load more raises it and stores it again.
     */
    private int mNumDaysToShow = 6;

    Typeface mTypefaceBold;

    /**
     * Keeps the root in mView, which initView and refreshScreen read; refreshScreen does nothing
     * while it is still null.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return mView = inflater.inflate(R.layout.fragment_course_new, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initialize some stuff
        initView();
    }

    /**
     * Fields are filled before any load call because the loaders read the padding, data, alert
     * maps and purchase flag. Tab listeners are set after the lists are built, and the final
     * callOnClick applies the default tab state.
     */
    private void initView() {

        mIsFullPurchaseStudent = PurchasesDBUtil.isFullCourseStudent(getActivity(), false);
        mReferralLinkSet = !TextUtils.isEmpty(CourseViewHelper.getReferralLink(getActivity()));

         mNumDaysToShow = CourseViewHelper.getDefDaysShownNewUI(getActivity(), mIsFullPurchaseStudent);

        mTypefaceBold = ResourcesCompat.getFont(getActivity(), R.font.museo_sans_700);

        mIsTablet = getResources().getBoolean(R.bool.isTablet);

        mMargin_10 = Utility.pxFromDp(getActivity(), 10f);

        // lets check the size of the device if it's needed
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Width in dp picks the display style; for example 1080 px at density 3.0 gives 360 dp.
        float dpWidth = metrics.widthPixels / metrics.density;

        mDisplayStyle = CourseViewHelper.getDisplayStyle(mIsTablet, (int) dpWidth);

        // Tablets get larger bottom padding under cards; mPaddingAlertBottom is computed here but
        // the layout helpers pad with mPaddingAssignmentBottom.
        if (mIsTablet) {
            mPaddingAssignmentBottom = Utility.pxFromDp(getActivity(), 40f);
            mPaddingAlertBottom = Utility.pxFromDp(getActivity(), 36);
        } else {
            mPaddingAssignmentBottom = Utility.pxFromDp(getActivity(), 25f);
            mPaddingAlertBottom = Utility.pxFromDp(getActivity(), 24);
        }

        mCourseContentManager = new CourseContentManager(getActivity());
        mStudyData = CourseDisplayBridge.getCourseDays(getActivity(), mCourseContentManager);
        mPracticeData = CourseDisplayBridge.getTestData(getActivity(), mCourseContentManager);

        mAlertsByPosStudy = CourseDisplayBridge.getCourseAlerts(getActivity(), FilterOption.FULL_COURSE.getFilterCode());
        mAlertsByPosPractice = CourseDisplayBridge.getCourseAlerts(getActivity(), FilterOption.DIAGNOSTICS.getFilterCode());

        mStudyContainer = mView.findViewById(R.id.studyContainer);
        mPracticeContainer = mView.findViewById(R.id.practiceContainer);

        mScrollView = mView.findViewById(R.id.assignmentScrollView);

        mOHView = mView.findViewById(R.id.ohLayout);
        mReferView = mView.findViewById(R.id.referLayout);

        mStudyTabLine = mView.findViewById(R.id.studyTabLine);
        mPracticeTabLine = mView.findViewById(R.id.practiceTabLine);
        mPromoContainer = mView.findViewById(R.id.topContainer);
        mBottomContainer = mView.findViewById(R.id.bottomContainer);
        // Local because only the click lambdas below use it.
        View mLoadMoreButton = mView.findViewById(R.id.loadMoreButton);


        // prepare the tab views
        mStudyTab = mView.findViewById(R.id.studyTab);
        mPracticeTab = mView.findViewById(R.id.practiceTab);
        AppCompatTextView mStudyTabText = mView.findViewById(R.id.studyTabText);
        AppCompatTextView mPracticeTabText = mView.findViewById(R.id.practiceTabText);

        // Appends more days and then hides the button once the shown count equals the total. For
        // example, with 16 of 20 shown, one press adds 4 and the button goes away.
        mLoadMoreButton.setOnClickListener(v -> {
            loadStudyData(true);
            v.setVisibility(mNumDaysToShow == mStudyData.size() ? View.GONE : View.VISIBLE);
        });

        // false means a full rebuild from day 0, including the divider, top alert and daily
        // drills.
        loadStudyData(false);

        loadPracticeData();

        loadPromoView();

        CourseViewHelper.setupReferAFriendView(getLifecycle(), getActivity(), mReferView, mIsTablet);

        CourseViewHelper.setupOHView(getActivity(), mOHView, mIsFullPurchaseStudent, mIsTablet);

        // Runs asynchronously; the cards first show whatever progress ProgressUtility already
        // stored and are refreshed when the background pass ends.
        updateProgress();

        // Study selection activates the study line and text, shows the bottom container and sets
        // the load-more button by the same rule as its click handler.
        mStudyTab.setOnClickListener(v -> {
            mStudyTabLine.setActivated(true);
            mStudyTabText.setActivated(true);
            mPracticeTabLine.setActivated(false);
            mPracticeTabText.setActivated(false);
            mStudyContainer.setVisibility(View.VISIBLE);
            mPracticeContainer.setVisibility(View.GONE);
            mBottomContainer.setVisibility(View.VISIBLE);
            mLoadMoreButton.setVisibility(mNumDaysToShow == mStudyData.size() ? View.GONE : View.VISIBLE);

            mScrollView.scrollTo(0, 0);
        });

        // Practice has no paging, so both the bottom container and load-more are hidden here.
        mPracticeTab.setOnClickListener(v -> {
            mStudyTabLine.setActivated(false);
            mStudyTabText.setActivated(false);
            mPracticeTabLine.setActivated(true);
            mPracticeTabText.setActivated(true);
            mStudyContainer.setVisibility(View.GONE);
            mPracticeContainer.setVisibility(View.VISIBLE);
            mBottomContainer.setVisibility(View.GONE);
            mLoadMoreButton.setVisibility(View.GONE);

            mScrollView.scrollTo(0, 0);
        });

        // set the default tab to Study
        mStudyTab.callOnClick();
    }

    /**
     * Safe to call before the view exists or after detaching: it returns without work in either
     * case.
     */
    public void refreshScreen(boolean forceRefresh) {

        if (getActivity() == null || mView == null) {
            return;
        }

        // Keeps the old state so a purchase made elsewhere triggers a rebuild with the new
        // filtering and locks.
        boolean oldPrivilege = mIsFullPurchaseStudent;
        mIsFullPurchaseStudent = PurchasesDBUtil.isFullCourseStudent(getActivity(), false);

        // A non-forced refresh with unchanged purchase state keeps the built views, and only the
        // OH view, referral view, progress and drills are updated.
        if (forceRefresh || (oldPrivilege != mIsFullPurchaseStudent)) {
            // refresh only if forced or if the purchase state has changed
            loadStudyData(false);

            loadPracticeData();

            loadPromoView();
        }

        CourseViewHelper.setupOHView(getActivity(), mOHView, mIsFullPurchaseStudent, mIsTablet);

        boolean isReferralLinkSet = !TextUtils.isEmpty(CourseViewHelper.getReferralLink(getActivity()));
        // Stores the new value and compares it with the old one in a single step, so the refer
        // view is rebuilt only on a change in either direction.
        if (mReferralLinkSet != (mReferralLinkSet = isReferralLinkSet)) {
            CourseViewHelper.setupReferAFriendView(getLifecycle(), getActivity(), mReferView, mIsTablet);
        }

        updateProgress();

        // Brings back the drills card after its click faded it to GONE, provided drills are still
        // enabled and available today; it does nothing if the card was never built.
        if (mDailyDrillsView != null && CommonUtils.isTodayAvailableDailyDrills(getActivity()) && SharedPreferenceUtility.getDailyDrillsEnabled(getActivity())) {
            if (mDailyDrillsView.getVisibility() != View.VISIBLE) {
                CourseViewHelper.showViewWithAnim(mDailyDrillsView);
            }
        }
    }

    /**
     * Rebuilds the promo strip from scratch. Each promo that passes the student-type filter gets a
     * fixed-width card, and the container becomes visible only once some card has an image to
     * show.
     */
    private void loadPromoView() {
        mPromoContainer.removeAllViews();

        RequestManager requestManager = Glide.with(getActivity());
        ImageStorageManager imageManager = new ImageStorageManager(getActivity().getApplicationContext(), "course_promo");

        ArrayList<CoursePromo> promos = CourseDisplayBridge.getCoursePromos(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Every promo card is 400 dp wide on tablets and 300 dp on phones; its height wraps
        // content.
        int pxValue = Utility.pxFromDp(getActivity(), mIsTablet ? 400 : 300f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                pxValue,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int px_10 = Utility.pxFromDp(getActivity(), 10);

        // Starts hidden; it is made visible either by a cached image below or by a download
        // callback later.
        mPromoContainer.setVisibility(View.GONE);

        for (int i = 0; i < promos.size(); i++) {

            CoursePromo promo = promos.get(i);

            if (CourseViewHelper.shouldDisplayAlertOrPromo(getActivity(), promo.getStudentType(), mIsFullPurchaseStudent)) {

                View promoView = CourseViewHelper.generatePromoView(inflater, getActivity(), promo);
                promoView.setLayoutParams(layoutParams);
                ImageView promoImageView = promoView.findViewById(R.id.alert_bg);

                // A non-empty local path means the thumbnail is already stored and is loaded
                // directly. Otherwise it is downloaded as a Bitmap, and the card stays hidden
                // until that finishes.
                String localURL = promo.getThumbnailLocalUrl(imageManager);
                if (!TextUtils.isEmpty(localURL)) {

                    requestManager.load(localURL).into(promoImageView);
                    if (mPromoContainer.getVisibility() == View.GONE) {
                        mPromoContainer.setVisibility(View.VISIBLE);
                    }
                } else {

                    // lets set this to be gone initially as we want to display it only once
                    // thumbnail has been downloaded
                    promoView.setVisibility(View.GONE);

                    // The CustomTarget callback runs after this method has returned, so it shows
                    // the container and the card itself.
                    requestManager
                            .asBitmap()
                            .load(promo.getThumbnailRemoteURL())
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {

                                    promoImageView.setImageBitmap(resource);

                                    if (mPromoContainer.getVisibility() == View.GONE) {
                                        mPromoContainer.setVisibility(View.VISIBLE);
                                    }

                                    promoView.setVisibility(View.VISIBLE);

                                    // save the image for future use
                                    ImageStorageManager.saveImage(new ImageStorageManager.ImageParams(imageManager, resource, promo.getThumbnailFileName()));
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });


                }

                // Spacing goes on every card but the last; with three promos, the first two get 10
                // dp of right padding.
                if (i != promos.size() - 1) {
                    promoView.setPadding(0, 0, px_10, 0);
                }

                mPromoContainer.addView(promoView);
            }
        }

        // With no cards added the strip stays hidden. If cards were added but all are still
        // downloading, it also stays hidden until a callback shows it.
        if (mPromoContainer.getChildCount() == 0) {
            mPromoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the drills card only when the app check passes, drills are enabled, and drills are
     * available today. It is chained directly under the current tail, with a null alert so it is
     * anchored to the container's start edge.
     */
    private void initDailyDrillsView(LayoutInflater inflater, ConstraintSet cSet) {

        if (!Utility.isLSATMaxApp()) {
            return;
        }

        if (getActivity() == null || !SharedPreferenceUtility.getDailyDrillsEnabled(getActivity())) {
            return;
        }

        if (!CommonUtils.isTodayAvailableDailyDrills(getActivity())) {
            return;
        }

        mDailyDrillsView = inflater.inflate(R.layout.daily_drills_new_ui, mStudyContainer, false);
        mDailyDrillsView.setId(View.generateViewId());
        addAlertViewConstraints(mDailyDrillsView, cSet, null, mCourseViewAbove);
        mCourseViewAbove = mDailyDrillsView;

        final View drillsView = mDailyDrillsView;
        // The click is posted to the main looper and fades the card out over 500 ms. Only at the
        // end of the fade is it set to GONE and the drills activity started, so the fade is
        // visible before navigation.
        mDailyDrillsView.setOnClickListener(view -> new Handler(Looper.getMainLooper()).post(() -> drillsView.animate().setDuration(500).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                drillsView.setVisibility(View.GONE);
                startActivity(CommonUtils.getAvailableDailyDrills(getActivity()));
            }
        })));
    }

    /**
     * With pressedLoadMore false, this clears the container and rebuilds days 0 to
     * mNumDaysToShow-1 along with the divider, top alert and drills. With true, it appends only
     * the newly allowed days below the existing tail.
     */
    private void loadStudyData(boolean pressedLoadMore) {
        ConstraintSet cSet = new ConstraintSet();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        int startDay = 0;
        AppCompatTextView dayNumerator;
        int dayTemp;
        // Despite its name this is 5 dp, the gap between each day number and the divider.
        int px155 = Utility.pxFromDp(Objects.requireNonNull(getActivity()), 5f);

        if (pressedLoadMore) {
            // different treatment for when load more button is pressed
            startDay = mNumDaysToShow;
            // Adds at most 10 days without going past the end; for example 6 shown of 20 gives
            // start 6 and a new count of 16, and the next press gives 20.
            int daysToAdd = Math.min(10, mStudyData.size() - mNumDaysToShow);
            mNumDaysToShow += daysToAdd;

            // Stores the new count per purchase state so the next screen build shows the same
            // number of days.
            CourseViewHelper.setDefDaysShownNewUI(getActivity(), mIsFullPurchaseStudent, mNumDaysToShow);

        }

        if (startDay == 0) {
            // reinitializing courseViewAbove here so that in case we load more views beyond the already created
            // tests, this var does not retain the previous tests that are already added
            mCourseViewAbove = null;
            mStudyContainer.removeAllViews(); // remove all views from study container

            // Its height of 0 is match-constraint in ConstraintLayout, so once day 0 connects it
            // to the container's top and bottom, it spans the full list height.
            mLineSeparator = new CustomDividerView(getActivity(), new CustomDividerView.AttributeSet());

            mLineSeparator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            // ConstraintSet connects views by ID, so every generated view needs a unique one
            // before any connect call.
            mLineSeparator.setId(View.generateViewId());

            mStudyContainer.addView(mLineSeparator);

            mLineSeparator.setLayoutParams(
                    new ConstraintLayout.LayoutParams(
                            Utility.pxFromDp(getActivity(), 2f),
                            0
                    )
            );


            // A top alert that the user has hidden is skipped, and the chain then starts at drills
            // or at day 0.
            if (mAlertsByPosStudy.containsKey(DAY_POSITION_TOP)) {
                // display the top alert
                InCourseAlert topAlert = mAlertsByPosStudy.get(DAY_POSITION_TOP);
                if (CourseViewHelper.getAlertHidden(getActivity(), topAlert.getID())) {
                    // don't display the course alert if hidden
                } else {
                    // Dismissing this alert also hides the practice tab's top alert if it has the
                    // same ID and already has a view, so both tabs agree.
                    View alertView = CourseViewHelper.generateAlertView(inflater, getActivity(), this, topAlert, () -> {
                        if (mAlertsByPosPractice.containsKey(DAY_POSITION_TOP)) {
                            InCourseAlert alertToHide = mAlertsByPosPractice.get(DAY_POSITION_TOP);
                            if (alertToHide.getID() == topAlert.getID() && alertToHide.getPreAssignedView() != null) {
                                alertToHide.getPreAssignedView().setVisibility(View.GONE);
                            }
                        }
                    });

                    // Stores the view on the alert object, so a later lookup of the same alert
                    // finds it through getPreAssignedView.
                    topAlert.setPreAssignedView(alertView);
                    addAlertViewConstraints(alertView, cSet, topAlert, null);
                    mCourseViewAbove = alertView;
                }
            }

            initDailyDrillsView(inflater, cSet);
        }

        // Bounded both by the data size and by the shown count; in load-more mode it starts at the
        // old count, so days already built are not added again.
        for (int dayPosition = startDay; dayPosition < mStudyData.size() && dayPosition < mNumDaysToShow; dayPosition++) {
            View assignmentView = CourseViewHelper.generateAssignmentView(inflater, mStudyContainer);
            View dayNumView = CourseViewHelper.generateDayNumView(inflater, mStudyContainer);

            // Each day's first card is chained below the tail, and the day number is pinned to
            // that card's top so they line up.
            addAssignmentConstraints(assignmentView, cSet, mCourseViewAbove);
            addDayNumConstraints(dayNumView, cSet, assignmentView);

            mCourseViewAbove = assignmentView;

            // Only the first day wires the divider: its top and bottom go to the container, and
            // its end goes to the first card's start.
            if (dayPosition == 0) {

                // set the line bw assignment and date from the date container
                cSet.clone(mStudyContainer);
                cSet.connect(
                        mLineSeparator.getId(),
                        ConstraintSet.TOP,
                        mStudyContainer.getId(),
                        ConstraintSet.TOP
                );

                cSet.connect(
                        mLineSeparator.getId(),
                        ConstraintSet.BOTTOM,
                        mStudyContainer.getId(),
                        ConstraintSet.BOTTOM
                );

                cSet.connect(
                        mLineSeparator.getId(),
                        ConstraintSet.END,
                        mCourseViewAbove.getId(),
                        ConstraintSet.START
                );

                cSet.applyTo(mStudyContainer);
            }

            CourseDisplayItem dayData = mStudyData.get(dayPosition);

            // The divider's start is reconnected for every day, so it ends up attached to the end
            // of the most recently added day number plus 5 dp.
            cSet.clone(mStudyContainer);
            // connect the date with the line
            cSet.connect(
                    mLineSeparator.getId(),
                    ConstraintSet.START,
                    dayNumView.getId(),
                    ConstraintSet.END,
                    px155
            );

            cSet.applyTo(mStudyContainer);

            dayNumerator = dayNumView.findViewById(R.id.dayNumerator);
            dayTemp = dayData.getDayDisplay();
            dayNumerator.setText(String.valueOf(dayTemp));
            // Gives screen readers a spoken label for the day number, for example "Day 3. View the
            // assignments for day 3 on the right".
            dayNumView.setContentDescription(String.format(Locale.getDefault(), "Day %d. View the assignments for day %d on the right", dayTemp, dayTemp));

            // The first subcategory fills the card created before this loop, and each further one
            // gets a new card chained below. A day with three subcategories therefore has three
            // cards, with the day number beside the first.
            for (int k = 0; k < dayData.getSubcategories().size(); k++) {

                SubCategory subCategory = dayData.getSubcategories().get(k);

                // let's add the title and section information
                AppCompatTextView title = assignmentView.findViewById(R.id.assignmentTitle);
                String txt = subCategory.getTitle();
                title.setText(txt);

                AppCompatTextView assignmentType = assignmentView.findViewById(R.id.assignmentTypeText);

                // we need to adjust the section name for the new UI
                String adjustedSection = "";
                // The study tab renames two sections ("Diagnostics" becomes "Skill Assessment",
                // "Video" becomes "Lecture") and keeps every other section name.
                switch (subCategory.getSection()) {
                    case "Diagnostics":
                        adjustedSection = "Skill Assessment";
                        break;
                    case "Video":
                        adjustedSection = "Lecture";
                        break;
                    default:
                        adjustedSection = subCategory.getSection();
                        break;
                }

                assignmentType.setText(adjustedSection);

                assignmentType.setContentDescription(String.format(Locale.getDefault(), "%s belongs to %s section type", txt, adjustedSection));

                // lets set the color of this
                CardView typeCardBg = assignmentView.findViewById(R.id.assignmentType);
                typeCardBg.setCardBackgroundColor(subCategory.getSectionColor());

                // get the icon image view
                View iconO = assignmentView.findViewById(R.id.item_assignment_icon);

                CircularProgressView circularProgressView = iconO.findViewById(R.id.progressCircle);
                ImageView iconView = iconO.findViewById(R.id.image);

                // get the access icon
                ImageView accessIconView = assignmentView.findViewById(R.id.accessIcon);
                AppCompatTextView accessTitle = assignmentView.findViewById(R.id.accessTitle);

                iconO.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                // These references let updateSubcategoryUI and setProgressOnView redraw the card
                // later without searching the view tree.
                subCategory.setCircularProgressView(circularProgressView);
                subCategory.setIconView(iconView);

                subCategory.setAccessIcon(accessIconView);
                subCategory.setAccessTitle(accessTitle);

                subCategory.setRootView(assignmentView);

                // display the uI for the assignment
                updateSubcategoryUI(subCategory);

                View assignmentLayout = assignmentView.findViewById(R.id.item_assignment_outline);
                assignmentLayout.setOnClickListener(v -> openActionActivity(subCategory));

                // The card of the June 2007 LSAT subcategory is what openFreePT clicks.
                if (subCategory.getID() == CourseDisplayBridge.ID_JUNE_2007_LSAT) {
                    // If several cards match, the last one built wins.
                    mFreePTView = assignmentLayout;
                }

                // Every card's start is attached to the divider's end, which places the cards to
                // the right of the line.
                cSet.clone(mStudyContainer);

                cSet.connect(
                        assignmentView.getId(),
                        ConstraintSet.START,
                        mLineSeparator.getId(),
                        ConstraintSet.END
                );

                cSet.applyTo(mStudyContainer);

                // The new card becomes both the current card and the chain tail, so the next
                // subcategory or alert stacks below it.
                if (k != dayData.getSubcategories().size() - 1) {
                    View nextView = CourseViewHelper.generateAssignmentView(inflater, mStudyContainer);
                    addAssignmentConstraints(nextView, cSet, assignmentView);
                    assignmentView = nextView;
                    mCourseViewAbove = assignmentView;
                }

            }

            // now display the alert if there is one
            if (mAlertsByPosStudy.containsKey(dayData.getDayDisplay())) {
                // there is an alert to be displayed for this view
                InCourseAlert alertDisplay = mAlertsByPosStudy.get(dayData.getDayDisplay());

                // Filter the alerts based on student type
                if (CourseViewHelper.shouldDisplayAlertOrPromo(getActivity(), alertDisplay.getStudentType(), mIsFullPurchaseStudent)) {
                    // The alert only appears after its day's last card, and only when the
                    // student-type filter allows it.
                    View alertView;
                    // An alert that already has a view (stored by setPreAssignedView) reuses that
                    // view; others get a new one.
                    if (alertDisplay.isViewPreAssigned()) {
                        // View is pre-selected for this alert display
                        alertView = alertDisplay.getPreAssignedView();
                    } else {
                        alertView = CourseViewHelper.generateAlertView(inflater, getActivity(), this, alertDisplay);
                    }
                    // Alert start alignment depends on its type; see addAlertViewConstraints.
                    addAlertViewConstraints(alertView, cSet, alertDisplay, mCourseViewAbove);
                    mCourseViewAbove = alertView;
                }

            }
        }

    }

    /**
     * The view is added before cloning so the clone includes it and applyTo reaches it. Its start
     * goes to the container and its top to the given card's top.
     */
    private void addDayNumConstraints(View dayNumContainer, ConstraintSet cSet, View courseView) {

        mStudyContainer.addView(dayNumContainer);
        cSet.clone(mStudyContainer);
        cSet.connect(dayNumContainer.getId(), ConstraintSet.START, mStudyContainer.getId(), ConstraintSet.START);
        cSet.connect(dayNumContainer.getId(), ConstraintSet.TOP, courseView.getId(), ConstraintSet.TOP);
        cSet.applyTo(mStudyContainer);
    }

    /**
     * Width 0 (match constraint) with WRAP_CONTENT height; the end is tied to the container. The
     * start is connected later by loadStudyData to the divider, and the top only when a view above
     * exists.
     */
    private void addAssignmentConstraints(View current, ConstraintSet cSet, View viewAbove) {
        mStudyContainer.addView(current);
        current.setLayoutParams(new ConstraintLayout.LayoutParams(0, -2));
        current.setPadding(mMargin_10, 0, 0, mPaddingAssignmentBottom);

        cSet.clone(mStudyContainer);
        cSet.connect(current.getId(), ConstraintSet.END, mStudyContainer.getId(), ConstraintSet.END);
        if (viewAbove != null) {
            cSet.connect(current.getId(), ConstraintSet.TOP, viewAbove.getId(), ConstraintSet.BOTTOM);
        }
        cSet.applyTo(mStudyContainer);
    }

    /**
     * When there is no alert, or the alert is BORDERED_FULL or UPGRADE, the view runs from the
     * container's start edge; other alerts start 10 dp right of the divider. Requires
     * mLineSeparator to exist, so only call it during a study build.
     */
    private void addAlertViewConstraints(View current, ConstraintSet cSet, InCourseAlert alertDisplay, View viewAbove) {

        mStudyContainer.addView(current);
        current.setLayoutParams(new ConstraintLayout.LayoutParams(0, -2));
        current.setPadding(0, 0, 0, mPaddingAssignmentBottom);

        cSet.clone(mStudyContainer);

        if (alertDisplay == null || alertDisplay.getType() == AlertType.BORDERED_FULL || alertDisplay.getType() == AlertType.UPGRADE) {
            // views without an alert and full bleed alerts
            // are tied with the start constraint of parent
            cSet.connect(current.getId(), ConstraintSet.START, mStudyContainer.getId(), ConstraintSet.START);
        } else {
            // this view starts near the line separator
            // following layout_margin_start = 10
            cSet.connect(current.getId(), ConstraintSet.START, mLineSeparator.getId(), ConstraintSet.END, mMargin_10);
        }

        cSet.connect(current.getId(), ConstraintSet.END, mStudyContainer.getId(), ConstraintSet.END);
        if (viewAbove != null) {
            cSet.connect(current.getId(), ConstraintSet.TOP, viewAbove.getId(), ConstraintSet.BOTTOM);
        }
        cSet.applyTo(mStudyContainer);
    }

    /**
     * Only the end and top are connected here; no start constraint is set.
     */
    private void addPracticeTestConstraints(View current, ConstraintSet cSet, View viewAbove) {

        mPracticeContainer.addView(current);
        current.setLayoutParams(new ConstraintLayout.LayoutParams(0, -2));
        current.setPadding(0, 0, 0, mPaddingAssignmentBottom);

        cSet.clone(mPracticeContainer);

        cSet.connect(current.getId(), ConstraintSet.END, mPracticeContainer.getId(), ConstraintSet.END);
        if (viewAbove != null) {
            cSet.connect(current.getId(), ConstraintSet.TOP, viewAbove.getId(), ConstraintSet.BOTTOM);
        }
        cSet.applyTo(mPracticeContainer);
    }

    /**
     * Practice alerts always run from the container's start to its end, since this tab has no
     * divider.
     */
    private void addPracticeTabAlertConstraints(View current, ConstraintSet cSet, View viewAbove) {

        mPracticeContainer.addView(current);
        current.setLayoutParams(new ConstraintLayout.LayoutParams(0, -2));
        current.setPadding(0, 0, 0, mPaddingAssignmentBottom);

        cSet.clone(mPracticeContainer);

        // this view starts from the left edge
        cSet.connect(current.getId(), ConstraintSet.START, mPracticeContainer.getId(), ConstraintSet.START);
        cSet.connect(current.getId(), ConstraintSet.END, mPracticeContainer.getId(), ConstraintSet.END);
        if (viewAbove != null) {
            cSet.connect(current.getId(), ConstraintSet.TOP, viewAbove.getId(), ConstraintSet.BOTTOM);
        }
        cSet.applyTo(mPracticeContainer);
    }

    /**
     * Always a full rebuild of the Practice tab, with no paging. A top alert is handled as in the
     * study tab, with its dismiss callback mirrored to hide the study tab's matching alert.
     */
    private void loadPracticeData() {
        ConstraintSet cSet = new ConstraintSet();

        int daysToShow = mPracticeData.size();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View viewAbove = null;
        mPracticeContainer.removeAllViews(); // remove all views

        if (mAlertsByPosPractice.containsKey(DAY_POSITION_TOP)) {
            // display the top alert
            InCourseAlert topAlert = mAlertsByPosPractice.get(DAY_POSITION_TOP);
            if (CourseViewHelper.getAlertHidden(getActivity(), topAlert.getID())) {
                // don't display the course alert if hidden
            } else {
                View alertView = CourseViewHelper.generateAlertView(inflater, getActivity(), this, topAlert, () -> {
                    if (mAlertsByPosStudy.containsKey(DAY_POSITION_TOP)) {
                        InCourseAlert alertToHide = mAlertsByPosStudy.get(DAY_POSITION_TOP);
                        if (alertToHide.getID() == topAlert.getID() && alertToHide.getPreAssignedView() != null) {
                            alertToHide.getPreAssignedView().setVisibility(View.GONE);
                        }
                    }
                });

                topAlert.setPreAssignedView(alertView);
                addPracticeTabAlertConstraints(alertView, cSet, null);
                viewAbove = alertView;
            }
        }

        // Each test group gets a card chained below viewAbove, and extra subcategories get further
        // cards below it.
        for (int dayP = 0; dayP < daysToShow; dayP++) {

            View testView = CourseViewHelper.generateAssignmentView(inflater, mPracticeContainer);

            addPracticeTestConstraints(testView, cSet, viewAbove);

            viewAbove = testView;
            CourseDisplayItem dayData = mPracticeData.get(dayP);
            int j;
            for (j = 0; j < dayData.getSubcategories().size(); j++) {

                SubCategory assignment = dayData.getSubcategories().get(j);

                // let's add the title and section information
                AppCompatTextView title = testView.findViewById(R.id.assignmentTitle);
                String txt = assignment.getTitle();
                title.setText(txt);
                AppCompatTextView assignmentType = testView.findViewById(R.id.assignmentTypeText);
                String actualSection = assignment.getSection();
                // The practice tab shows "Diagnostics" as "Practice Exam"; all other section names
                // are shown unchanged.
                if (actualSection.equals("Diagnostics")) {
                    actualSection = "Practice Exam";
                }

                assignmentType.setText(actualSection);

                // lets set the color of this
                CardView typeCardBg = testView.findViewById(R.id.assignmentType);
                typeCardBg.setCardBackgroundColor(assignment.getSectionColor());

                // get the icon image view
                View iconO = testView.findViewById(R.id.item_assignment_icon);

                CircularProgressView circularProgressView = iconO.findViewById(R.id.progressCircle);
                ImageView iconView = iconO.findViewById(R.id.image);

                // get the access icon
                ImageView accessIconView = testView.findViewById(R.id.accessIcon);
                AppCompatTextView accessTitle = testView.findViewById(R.id.accessTitle);

                // displayPrepTestNumOverlay if this needs to be shown
                displayPrepTestNumOverlay(assignment, iconO);

                // Bound before updateSubcategoryUI, which reads these references to draw the icon,
                // progress and access text.
                assignment.setCircularProgressView(circularProgressView);
                assignment.setIconView(iconView);
                assignment.setAccessIcon(accessIconView);
                assignment.setAccessTitle(accessTitle);

                assignment.setRootView(testView);

                // display the uI for the assignment
                updateSubcategoryUI(assignment);

                View assignmentLayout = testView.findViewById(R.id.item_assignment_outline);

                assignmentLayout.setOnClickListener(v -> openActionActivity(assignment));

                // Uses the progress stored in the subcategory at build time, for example "Test. 40
                // percent complete. "; later progress updates do not change this text.
                testView.setContentDescription(txt + ". " + assignment.getProgress() + " percent complete. ");

                if (j != dayData.getSubcategories().size() - 1) {
                    View nextView = CourseViewHelper.generateAssignmentView(inflater, mPracticeContainer);
                    addPracticeTestConstraints(nextView, cSet, testView);
                    testView = nextView;
                    viewAbove = testView;
                }
            }

            // The alert is connected under the day's last card and becomes viewAbove, so the next
            // group stacks below the alert.
            if (mAlertsByPosPractice.containsKey(dayData.getDayDisplay())) {
                // there is an alert to be displayed for this view
                InCourseAlert alertDisplay = mAlertsByPosPractice.get(dayData.getDayDisplay());

                // Filter the alerts based on student type
                if (CourseViewHelper.shouldDisplayAlertOrPromo(getActivity(), alertDisplay.getStudentType(), mIsFullPurchaseStudent)) {
                    if (alertDisplay.isViewPreAssigned()) {
                        // View is pre-selected for this alert display
                        viewAbove = alertDisplay.getPreAssignedView();
                    } else {
                        viewAbove = CourseViewHelper.generateAlertView(inflater, getActivity(), this, alertDisplay);
                    }
                    addPracticeTabAlertConstraints(viewAbove, cSet, testView);
                }

            }
        }
    }

    /**
     * Shows the prep-test number over the icon and keeps the text view on the subcategory, so
     * updateSubcategoryUI can hide it when progress reaches 100.
     */
    private void displayPrepTestNumOverlay(SubCategory assignment, View assignmentIcon) {
        if (assignment.showPrepTestNumOnIcon()) {
            AppCompatTextView prepTestOverlay = assignmentIcon.findViewById(R.id.logoOverlayText);
            prepTestOverlay.setVisibility(View.VISIBLE);
            prepTestOverlay.setText(String.valueOf(assignment.getIconPrepTestNum()));
            assignment.setLogoOverlayText(prepTestOverlay);

            // Three-digit numbers such as 100 get smaller text: 10 sp on phones and 14 sp on
            // tablets.
            if (assignment.getIconPrepTestNum() > 99) {
                prepTestOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, mIsTablet ? 14f : 10f);
            }
        }
    }

    /**
     * Creates a new HandlerThread on each call. It computes and stores progress for every study
     * subcategory, and for practice ones unless sIsBarmax is set, then posts to the main thread,
     * which quits the thread and redraws the views.
     */
    public void updateProgress() {

        HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        handler.post(() -> {
            /*
             * Verify if the user has left the tab by closing the app/tab. If so, stop the thread to avoid NPE
             */
            if (getActivity() == null || mCourseContentManager == null) {
                handlerThread.quitSafely();
                return;
            }

            for (int i = 0; i < mStudyData.size(); i++) {
                ArrayList<SubCategory> subcategories = mStudyData.get(i).getSubcategories();
                for (SubCategory subCategory : subcategories) {
                    setSubCategoryProgress(getActivity(), mCourseContentManager, subCategory);
                }
            }

            // When sIsBarmax is set, practice progress is not recomputed, but setProgressOnView
            // still redraws those cards with the values already stored.
            if (!MainActivity.sIsBarmax) {
                for (CourseDisplayItem courseDisplayItem : mPracticeData) {
                    ArrayList<SubCategory> subcategories = courseDisplayItem.getSubcategories();
                    for (SubCategory subCategory : subcategories) {
                        setSubCategoryProgress(getActivity(), mCourseContentManager, subCategory);
                    }
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                handlerThread.quitSafely();
                setProgressOnView();
            });
        });
    }

    /**
     * Static so that other callers can refresh a single subcategory. Progress is read from the
     * database and stored under the title for diagnostic sections, or under the ID otherwise. A
     * utility filter is passed only when sIsBarmax is set and the content manager asks for it.
     */
    public static void setSubCategoryProgress(Context context, CourseContentManager courseContentManager, SubCategory subCategory) {
        String utilityFilter = null;
        if (MainActivity.sIsBarmax && courseContentManager.shouldPassFilter(subCategory.getID())) {
            utilityFilter = courseContentManager.getUtilityFilterFromFilterOption();
        }

        boolean isDiagnostic = subCategory.getSection().contains("Diagnostic");
        int progress = ActionActivityDbUtil.getProgressFromDB(context, subCategory, isDiagnostic, utilityFilter);

        ProgressUtility.setProgress(context, isDiagnostic ? subCategory.getTitle() : String.valueOf(subCategory.getID()), progress);
    }

    /**
     * Draws one subcategory's card from its stored progress: icon, progress ring, lock state,
     * access text and accessibility labels. Icon and ring steps are skipped when those views were
     * never bound.
     */
    private void updateSubcategoryUI(SubCategory subCategory) {

        String assetName;

        // diagnostic tests keep their progress by title, the others by ID
        if (subCategory.getSection().contains("Diagnostic") || subCategory.getID() == -9999) {
            // Diagnostic-style items use a prep-test background when a number overlay is shown,
            // and the generic test logo otherwise.
            if (subCategory.showPrepTestNumOnIcon()) {
                assetName = "prep_test_bg";
            } else {
                assetName = "logo_menu_test";
            }
            subCategory.setProgress(ProgressUtility.getProgress(getActivity(), subCategory.getTitle()));
        } else {
            // Other items use an icon named after their ID; for example ID 42 looks up
            // "logo_menu_42".
            assetName = "logo_menu_" + subCategory.getID();
            subCategory.setProgress(ProgressUtility.getProgress(getActivity(), subCategory.getID()));
        }

        // If the progress is at 100%, no matter which kind of subcategory it is, display a check mark instead of the logo
        // Also, make sure to hide the number that is displayed on the Practice Test Card if progress is 100%.
        if (subCategory.getProgress() == 100) {
            // At 100 percent the checkmark replaces the icon, so the prep-test number on top of it
            // is hidden.
            if (subCategory.getLogoOverlayText() != null) {
                subCategory.getLogoOverlayText().setVisibility(View.GONE);
            }
            assetName = "completed_checkmark";
        }

        if (subCategory.getIconView() != null) {
            // getIdentifier returns 0 when no drawable has that name, which triggers the
            // "logo_menu_0" fallback below.
            int iconId = getResources().getIdentifier(assetName, "drawable", getActivity().getPackageName());

            //If image resource cannot be found, get default image resource
            if (iconId == 0) {
                iconId = getResources().getIdentifier("logo_menu_0", "drawable", getActivity().getPackageName());
            }
            subCategory.getIconView().setImageResource(iconId);
        }

        final CircularProgressView pView = subCategory.getCircularProgressView();
        if (pView != null) {
            // The ring takes the section color and the current progress on every call, so a
            // redrawn card never keeps a stale ring.
            pView.setBarColor(subCategory.getSectionColor());

            // Also, always make sure to set the progress on its circular bar. This will be lost if not.
            pView.setProgress(subCategory.getProgress());
        }

        // Locked cards are drawn at half opacity, show the style's unlock text and get a "locked"
        // content description; progress text is not shown.
        if (!ProgressUtility.hasAccessToSubcategory(getContext(), subCategory)) {

            // let's lock this view
            subCategory.getRootView().setAlpha(0.5f);
            subCategory.getAccessTitle().setText(mDisplayStyle.getUnlockSuffix());
            String name = String.format(Locale.getDefault(), getString(R.string.assignment_locked), subCategory.getTitle());
            subCategory.getRootView().setContentDescription(name);
        } else {
            // now can set contentDescription based on the unlocked state
            String name;
            // An imageId of 0 means no access icon, so the icon is hidden rather than left showing
            // an old image.
            int imageId = 0;
            // Finished items show the style's start-over text, underlined and bold, or nothing
            // when the style has no such text, together with the restart icon.
            if (subCategory.getProgress() == 100) {

                String restartText = mDisplayStyle.getStartOverText();
                if (!TextUtils.isEmpty(restartText)) {
                    SpannableString spanString = new SpannableString(restartText);
                    spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                    subCategory.getAccessTitle().setText(spanString);
                    subCategory.getAccessTitle().setTextColor(getResources().getColor(R.color.lightBlack));
                    subCategory.getAccessTitle().setTypeface(mTypefaceBold);
                } else {
                    subCategory.getAccessTitle().setText("");
                }
                name = String.format(Locale.getDefault(), getString(R.string.assignment_complete), subCategory.getTitle());
                imageId = R.drawable.icon_restart;
            } else if (subCategory.getProgress() == 0) {
                // Not-started items show the timer icon, except on EXTRA_SMALL, where imageId
                // stays 0 and the icon is hidden.
                imageId = mDisplayStyle == DisplayStyle.EXTRA_SMALL ? 0 : R.drawable.icon_timer;
                // The ETA text is computed from getEta once and kept on the subcategory, so later
                // redraws reuse it.
                String etaDisplay = subCategory.getEtaDisplay();
                if (TextUtils.isEmpty(etaDisplay)) {
                    etaDisplay = mDisplayStyle.getEtaDisplay(subCategory.getEta());
                    subCategory.setEtaDisplay(etaDisplay);
                }
                subCategory.getAccessTitle().setText(etaDisplay);
                subCategory.getAccessTitle().setContentDescription(String.format(Locale.getDefault(), getString(R.string.access_not_started), subCategory.getEtaDisplay()));
                name = String.format(Locale.getDefault(), getString(R.string.assignment_not_started), subCategory.getTitle());
            } else {
                // In-progress items show the number followed by the style's progress suffix, for
                // example 40 and then the suffix.
                subCategory.getAccessTitle().setText(String.format(Locale.getDefault(), "%d%s", subCategory.getProgress(), mDisplayStyle.getProgressSuffix()));
                subCategory.getAccessTitle().setContentDescription(String.format(Locale.getDefault(), getString(R.string.access_started), subCategory.getProgress()));
                name = String.format(Locale.getDefault(), getString(R.string.assignment_started), subCategory.getTitle(), subCategory.getProgress());
            }

            subCategory.getRootView().setContentDescription(name);
            if (imageId == 0) {
                subCategory.getAccessIcon().setVisibility(View.GONE);
            } else {
                subCategory.getAccessIcon().setImageResource(imageId);
            }
        }
    }

    /**
     * Redraws the cards after the background pass. It stops at mNumDaysToShow because later days
     * have no views yet, and skips single-subject course diagnostics.
     */
    private void setProgressOnView() {
        if (getActivity() == null || mStudyData == null) return;

        for (int i = 0; i < mStudyData.size(); i++) {
            if (i >= mNumDaysToShow) {
                // only the days shown have views to update
                break;
            }

            ArrayList<SubCategory> subcategories = mStudyData.get(i).getSubcategories();
            for (SubCategory subCategory : subcategories) {

                if (subCategory.isSingleSubjectCourseDiagnostic()) {
                    continue;
                }
                updateSubcategoryUI(subCategory);
            }
        }

        for (CourseDisplayItem courseDisplayItem : mPracticeData) {
            ArrayList<SubCategory> subcategories = courseDisplayItem.getSubcategories();
            for (SubCategory subCategory : subcategories) {
                updateSubcategoryUI(subCategory);
            }
        }
    }

    /**
     * Switches to Study if needed, then posts the scroll so it runs after that tab's layout change
     * and reaches the bottom container.
     */
    public void scrollToReferralView() {
        if (!mStudyTabLine.isActivated()) {
            mStudyTab.callOnClick();
        }

        mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Passes the whole subcategory to ActionActivity as Gson JSON, plus a utility filter only when
     * sIsBarmax is set and the content manager asks for it.
     */
    private void openActionActivity(SubCategory assignment) {
        Intent intent = new Intent(getActivity(), ActionActivity.class);

        if (MainActivity.sIsBarmax) {
            if (mCourseContentManager.shouldPassFilter(assignment.getID())) {
                String utilityFilter = mCourseContentManager.getUtilityFilterFromFilterOption();
                intent.putExtra("EXTRA_FILTER", utilityFilter);
            }
        }
        intent.putExtra("EXTRA_SUBCATEGORY", new Gson().toJson(assignment));
        startActivity(intent);
    }

    /**
     * Works through callOnClick, so selecting a tab in code gives the same visible state as a tap.
     */
    public void selectTab(CourseTab courseTab) {
        if (courseTab == CourseTab.STUDY) {
            mStudyTab.callOnClick();
        } else if (courseTab == CourseTab.PRACTICE) {
            mPracticeTab.callOnClick();
        }
    }

    /**
     * Does nothing until the matching card has been built, for example when its day lies beyond
     * the days currently shown.
     */
    public void openFreePT() {
        if (mFreePTView != null) {
            mFreePTView.callOnClick();
        }
    }

    /**
     * Assumes the host activity is a MainActivity, since it casts to that type to pass along the
     * menu request.
     */
    public void openMenuItem(MainActivity.MenuActivities menuActivity) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).startActivityForMenu(new Intent().putExtra("startActivity", menuActivity));
        }
    }

    /**
     * The tabs selectTab can open.
     */
    public enum CourseTab {
        STUDY,
        PRACTICE
    }
}
