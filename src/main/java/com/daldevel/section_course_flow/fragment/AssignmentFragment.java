/*
 * Builds the assignment screen: a list of course sections, an optional pair of essay filter tabs,
 * a daily drills banner and a course update alert. onCreateView inflates the layout, and
 * onViewCreated runs initView, which finds the views, attaches listeners and ends with
 * refreshScreen. refreshScreen sets the alert and filter state, rebuilds the section list in
 * displayAssignments, then starts updateProgress. updateProgress works on a background thread and
 * posts back to the main thread, where setProgressOnView redraws icons and progress circles. Each
 * SubCategory keeps references to the icon and progress views created for it in
 * displayAssignments, which is how later progress updates reach rows that are already drawn.
 */
package com.daldevel.section_course_flow.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.daldevel.ActionActivity;
import com.daldevel.EconomistSubscriptionActivity;
import com.daldevel.R;
import com.daldevel.components.CircularProgressView;
import com.daldevel.section_course_flow.helper.CourseContentManager;
import com.daldevel.section_course_flow.helper.CourseViewHelper;
import com.daldevel.section_course_flow.helper.NewUIContentUpdater;
import com.daldevel.section_course_flow.model.AssignmentSection;
import com.daldevel.section_course_flow.model.FilterOption;
import com.daldevel.section_course_flow.model.SubCategory;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.testMaxAPI.API;
import com.daldevel.util.CommonUtils;
import com.daldevel.util.Constants;
import com.daldevel.util.ProgressUtility;
import com.daldevel.util.ScrollViewScrollListener;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.view.DailyDrillsView;
import com.daldevel.view.popup.PopUpController;

import java.util.List;

public class AssignmentFragment extends Fragment {
    /**
     * Root view saved in onCreateView; initView and displayAssignments find child views through
     * it, and refreshScreen does nothing while it is null.
     */
    private View view;
    /**
     * Sections drawn by the last displayAssignments call; setProgressOnView and the background
     * task in updateProgress iterate this same list.
     */
    private List<AssignmentSection> courseAssignments;
    private CourseContentManager courseContentManager;
    private ScrollView scrollView;
    private View mCourseUpdateView;
    private DailyDrillsView dailyDrillsView;
    private AppCompatTextView textViewEssayByType;
    private AppCompatTextView textViewEssayByYear;
    private CardView tabEssayByType;
    private CardView tabEssayByYear;
    private CardView tabsEssayFilters;
    private RelativeLayout essay_filter_bg;

    /**
     * Public no-argument constructor, which the fragment framework uses when it recreates the
     * fragment.
     */
    public AssignmentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_assignment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView reads the view field saved in onCreateView rather than this parameter.
        initView();
    }

    private void initView() {
        scrollView = view.findViewById(R.id.root_scroll_assignment);
        // Returning false lets the scroll view still handle the touch; the listener only closes
        // the host activity's dropdown.
        scrollView.setOnTouchListener((view, event) -> {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).hideDropDownOnOutsideTouch();
            }
            return false;
        });
        courseContentManager = new CourseContentManager(getActivity());
        dailyDrillsView = view.findViewById(R.id.daily_drills_view);
        mCourseUpdateView = view.findViewById(R.id.courseUpdateLayout);
        // Order matters: initDailyDrills registers its scroll listener only because scrollView was
        // found above, and refreshScreen comes last because it uses the alert and filter views set
        // up by the calls before it.
        initDailyDrills();
        initCourseUpdateAlert();
        initExamFilter();
        refreshScreen();
    }

    private void initExamFilter() {
        essay_filter_bg = view.findViewById(R.id.essay_filter_background);
        tabsEssayFilters = view.findViewById(R.id.tabs_essay_filters);
        tabEssayByType = view.findViewById(R.id.tabEssayByType);
        tabEssayByYear = view.findViewById(R.id.tabEssayByYear);
        textViewEssayByType = view.findViewById(R.id.tabEssayTypeTextView);
        textViewEssayByYear = view.findViewById(R.id.tabEssayYearTextView);
        int colorWhite = getResources().getColor(R.color.white);
        int colorAppTheme = getResources().getColor(R.color.app_theme_color);
        // The two tab listeners pass the same colours in opposite order, so the tapped tab gets
        // white text on the theme background and the other tab the reverse; each saves its filter
        // code before rebuilding the list.
        tabEssayByType.setOnClickListener(view -> {
            changeEssayFilterColors(colorWhite, colorAppTheme);
            SharedPreferenceUtility.setFilterSelected(getActivity(), FilterOption.ESSAYS_BY_TYPE.getFilterCode());
            displayAssignments();
        });
        tabEssayByYear.setOnClickListener(view -> {
            changeEssayFilterColors(colorAppTheme, colorWhite);
            SharedPreferenceUtility.setFilterSelected(getActivity(), FilterOption.ESSAYS_BY_YEAR.getFilterCode());
            displayAssignments();
        });
    }

    private void refreshEssayNavigation() {
        // Looks the filter views up again if any of them is missing before they are used.
        if (essay_filter_bg == null || tabsEssayFilters == null || tabEssayByType == null) {
            initExamFilter();
        }
        if (courseContentManager.isEssayFilterEnabled()) {
            essay_filter_bg.setBackgroundColor(getResources().getColor(R.color.examFilterBackground));
            tabsEssayFilters.setVisibility(View.VISIBLE);
            // Any stored filter other than by-year, including none, is turned into by-type through
            // callOnClick, which runs that tab's listener (recolour, save, rebuild the list);
            // refreshScreen then rebuilds the list once more.
            if (SharedPreferenceUtility.getFilterSelected(getActivity()) != FilterOption.ESSAYS_BY_YEAR.getFilterCode()) {
                tabEssayByType.callOnClick();
            }
        } else {
            essay_filter_bg.setBackgroundColor(getResources().getColor(R.color.white));
            tabsEssayFilters.setVisibility(View.GONE);
        }
    }

    /**
     * The first argument is the by-type text colour and the by-year background; the second is the
     * by-type background and the by-year text colour. For example, (white, theme) marks by-type as
     * selected.
     */
    private void changeEssayFilterColors(int colorTextFirstOption, int colorBGFirstOptionColor) {
        textViewEssayByType.setTextColor(colorTextFirstOption);
        tabEssayByType.setCardBackgroundColor(colorBGFirstOptionColor);
        textViewEssayByYear.setTextColor(colorBGFirstOptionColor);
        tabEssayByYear.setCardBackgroundColor(colorTextFirstOption);
    }

    public void scrollScreenUp() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    public void refreshScreen() {
        // The view may be gone or the fragment detached when a caller asks for a refresh, so
        // nothing is touched then.
        if (getActivity() == null || view == null) {
            return;
        }

        // refreshEssayNavigation runs before displayAssignments so a default filter is stored
        // first, and updateProgress runs last because it iterates courseAssignments, which
        // displayAssignments fills.
        checkCourseUpdateAlert();
        refreshEssayNavigation();
        displayAssignments();
        updateProgress();
    }

    private void displayAssignments() {
        // The local variable view shadows the field, so the container is looked up through
        // this.view.
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View view;
        LinearLayout mLinearLayout;

        courseAssignments = courseContentManager.getActiveFilterAssignments();
        mLinearLayout = this.view.findViewById(R.id.assignment_container);
        // Clearing the container keeps repeated calls from stacking duplicate rows.
        mLinearLayout.removeAllViews();

        for (AssignmentSection assignment : courseAssignments) {
            // Such sections get one wide card built from their first subcategory only, and they
            // get no icon or progress views.
            if (assignment.isSingleSubjectCourseDiagnostic() || assignment.isSingleEconomistContainer()) {
                view = mInflater.inflate(R.layout.assignment_title_type2, null);
                AppCompatTextView ttl = view.findViewById(R.id.assignment_title_2);
                SubCategory subCategory = assignment.getSubCategories().get(0);
                ttl.setText(subCategory.getTitle());
                mLinearLayout.addView(view);
                CardView layout = view.findViewById(R.id.assignment_title_2_bg);
                if (assignment.isSingleEconomistContainer()) {
                    layout.setCardBackgroundColor(getResources().getColor(R.color.eco_theme_color));
                    layout.setOnClickListener(v -> {
                        // Users with an active subscription see a caution popup with the
                        // duplicate-subscription message; everyone else is sent to the
                        // subscription screen.
                        if (SharedPreferenceUtility.getActiveEconomistSubscriptionStatus(getActivity())) {
                            new PopUpController(getLifecycle(), getActivity(), R.drawable.popup_caution,
                                    R.string.failure_text, API.ErrorType.duplicateEconomistSubscription.getErrorDescription(), R.string.okay);
                        } else {
                            startActivity(new Intent(getActivity(), EconomistSubscriptionActivity.class));
                        }
                    });
                } else {
                    layout.setOnClickListener(v -> openActionActivity(subCategory));
                }
                // Skips the header and grid row that other sections get.
                continue;
            }
            // A header is added only when the section has a title; its accessibility text adds "
            // section." to the title.
            if ((null != assignment.getTitle())) {
                view = mInflater.inflate(R.layout.assignment_title_type1, null);
                AppCompatTextView ttl = view.findViewById(R.id.assignment_title_1);
                ttl.setText(assignment.getTitle());
                ttl.setContentDescription(assignment.getTitle() + " section.");
                mLinearLayout.addView(view);
            }
            // All of a section's subcategories share this single horizontal row.
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.removeAllViews();

            for (SubCategory subCategory : assignment.getSubCategories()) {
                view = mInflater.inflate(R.layout.item_assignment, null);
                LinearLayout lnr = view.findViewById(R.id.item_assignment_ll);
                // Zero width with weight 1 splits the row evenly; with three subcategories each
                // item takes a third of the width.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                        (0, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1;

                lnr.setLayoutParams(layoutParams);
                AppCompatTextView title = view.findViewById(R.id.item_assignment_title);
                String categoryTitle = subCategory.getTitle();
                // In that app, titles ending in " LSAT" lose the suffix, so "December 2010 LSAT"
                // shows as "December 2010", while "June 2007 LSAT" is shown as "Free LSAT".
                if (Utility.isLsatMax() && categoryTitle.endsWith(" LSAT")) {
                    if (categoryTitle.equals("June 2007 LSAT")) {
                        categoryTitle = "Free LSAT";
                    } else {
                        categoryTitle = categoryTitle.replace(" LSAT", "");
                    }
                }
                title.setText(categoryTitle);
                CircularProgressView progressView = view.
                        findViewById(R.id.item_assignment_icon).
                        findViewById(R.id.progressCircle);
                ImageView iconView = view.
                        findViewById(R.id.item_assignment_icon).
                        findViewById(R.id.image);

                iconView.setOnClickListener(v -> openActionActivity(subCategory));
                // Keeping the views on the subcategory lets setProgressOnView update them later
                // without rebuilding the list.
                subCategory.setCircularProgressView(progressView);
                subCategory.setIconView(iconView);
                updateSubcategoryUI(subCategory);
                // Uses the progress that updateSubcategoryUI has just computed, so it must come
                // after that call.
                iconView.setContentDescription(categoryTitle + ". " + subCategory.getProgress() + " percent complete. ");
                layout.addView(view);
            }
            mLinearLayout.addView(layout);
        }
    }

    /**
     * Refreshes progress and icons of the already displayed subcategories.
     */
    private void setProgressOnView() {
        // courseAssignments stays null until displayAssignments has run at least once.
        if (getActivity() == null || courseAssignments == null) {
            return;
        }

        for (AssignmentSection assignment : courseAssignments) {
            // Skipped because these sections created no icon or progress views.
            if (assignment.isSingleSubjectCourseDiagnostic() || assignment.isSingleEconomistContainer()) {
                continue;
            }
            for (SubCategory subCategory : assignment.getSubCategories()) {
                updateSubcategoryUI(subCategory);
            }
        }
    }

    private void updateSubcategoryUI(SubCategory subCategory) {
        if (getActivity() == null || subCategory == null) {
            return;
        }
        Drawable drawable;
        int imageId;
        // Diagnostic sections and the ID -9999 look up progress and images by title; every other
        // subcategory looks them up by ID.
        if (subCategory.getSection().contains("Diagnostic") || subCategory.getID() == -9999) {
            subCategory.setProgress(ProgressUtility.getProgress(getActivity(), subCategory.getTitle()));

            // Anything below 100 gets the default image, and exactly 100 gets the completed image;
            // for example, 99 still shows the default.
            if (subCategory.getProgress() < 100) {
                imageId = Constants.getDefaultImage(subCategory.getTitle(), getActivity());
            } else {
                imageId = Constants.getImage(subCategory.getTitle(), getActivity());
            }
        } else {
            subCategory.setProgress(ProgressUtility.getProgress(getActivity(), subCategory.getID()));

            if (subCategory.getProgress() < 100) {
                imageId = Constants.getDefaultImagebyId(subCategory.getID());
            } else {
                imageId = Constants.getImagebyId(subCategory.getID());
            }
        }

        // The icon is set only when views were attached in displayAssignments.
        if (subCategory.getIconView() != null) {
            drawable = getActivity().getResources().getDrawable(imageId);
            subCategory.getIconView().setImageDrawable(drawable);
        }

        // The circle is coloured and filled in every case, but INVISIBLE hides it while keeping
        // its space when the user has no access to the subcategory.
        CircularProgressView progressView = subCategory.getCircularProgressView();
        if (progressView != null) {
            progressView.setBarColor(subCategory.getSectionColor());
            progressView.setProgress(subCategory.getProgress());
            if (!ProgressUtility.hasAccessToSubcategory(getActivity(), subCategory)) {
                progressView.setVisibility(View.INVISIBLE);
            } else {
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateProgress() {
        // Each call starts a new thread, and both branches below call quitSafely so the thread
        // ends once its work is done.
        HandlerThread handlerThread = new HandlerThread("Old");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(() -> {
            Handler mHandler;
            if (getActivity() != null && courseContentManager != null) {
                // Runs off the main thread over the list filled by displayAssignments; only
                // economist containers are skipped here, while single diagnostic sections are
                // included.
                for (AssignmentSection assignment : courseAssignments) {
                    if (assignment.isSingleEconomistContainer())
                        continue;
                    for (SubCategory subCategory : assignment.getSubCategories()) {
                        // Each subcategory goes to CourseFragment.setSubCategoryProgress together
                        // with this fragment's content manager.
                        CourseFragment.setSubCategoryProgress(getActivity(), courseContentManager, subCategory);
                    }
                }
                // Views can only be changed on the main thread, so the redraw is posted to the
                // main looper, and the worker thread is released at that point.
                mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(() -> {
                    handlerThread.quitSafely();
                    setProgressOnView();
                });
            } else {
                handlerThread.quitSafely();
            }
        });
    }


    /**
     * Initializes the Course Update alerts to display messages to the user.
     */
    private void initCourseUpdateAlert() {
        // The dismiss and update buttons live inside the alert layout found in initView.
        View dismissBtn = mCourseUpdateView.findViewById(R.id.dismissButton);
        View updateBtn = mCourseUpdateView.findViewById(R.id.updateButton);

        dismissBtn.setOnClickListener(view -> {
            // Each button removes its own listener on the first tap, so a second tap does nothing.
            view.setOnClickListener(null);
            CourseViewHelper.setCourseUpdateAlertDismissed(getActivity());
            mCourseUpdateView.setVisibility(View.GONE);
        });

        updateBtn.setOnClickListener(view -> {
            view.setOnClickListener(null);
            //Set the preference
            CourseViewHelper.setDisplayNewCourseUI(getActivity(), true);
            // After the preference is saved and the change is logged, the alert is hidden and the
            // host activity is told to show the new course UI.
            NewUIContentUpdater.logUserUIVersionChange(getActivity().getApplicationContext(), true);
            mCourseUpdateView.setVisibility(View.GONE);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).displayCourseUI();
            }
        });
    }

    private void checkCourseUpdateAlert() {
        // The alert appears only in that app, only under the full-course filter, and only when the
        // helper says it should be shown; every other case hides it.
        if (Utility.isLSATMaxApp()) {
            if (SharedPreferenceUtility.getFilterSelected(getActivity()) == FilterOption.FULL_COURSE.getFilterCode() &&
                    CourseViewHelper.displayCourseUpdateAlert(getActivity())) {
                mCourseUpdateView.setVisibility(View.VISIBLE);
            } else {
                mCourseUpdateView.setVisibility(View.GONE);
            }
        } else {
            mCourseUpdateView.setVisibility(View.GONE);
        }
    }

    private void initDailyDrills() {
        // In these apps the drills view is hidden and marked closed, which also stops the scroll
        // listener below from being registered.
        if (Utility.isLSATExamApp() || Utility.isBarMax()) {
            dailyDrillsView.hide();
            dailyDrillsView.setClose(true);
            dailyDrillsView.setVisibility(View.GONE);
        } else {
            if (SharedPreferenceUtility.getDailyDrillsEnabled(getActivity())) {
                // If drills are enabled but none are available today, the view is marked closed
                // and becomes INVISIBLE, keeping its space.
                if (CommonUtils.isTodayAvailableDailyDrills(getActivity())) {
                    dailyDrillsView.show();
                    dailyDrillsView.setClose(false);
                    dailyDrillsView.setVisibility(View.VISIBLE);
                } else {
                    dailyDrillsView.hide();
                    dailyDrillsView.setClose(true);
                    dailyDrillsView.setVisibility(View.INVISIBLE);
                }
                // A tap hides the banner and opens today's drill only if one is still available.
                dailyDrillsView.setListener(v -> {
                    dailyDrillsView.hide();
                    if (CommonUtils.isTodayAvailableDailyDrills(getActivity())) {
                        startActivity(CommonUtils.getAvailableDailyDrills(getActivity()));
                    }
                });
            }
        }

        try {
            // Registered only while the banner is open; scrolling up shows it again if a drill is
            // available and drills are enabled, and any other scroll hides it.
            if (scrollView != null && dailyDrillsView != null && !dailyDrillsView.isClose()) {
                scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollViewScrollListener(scrollView) {

                    @Override
                    public void onScrolled(boolean scrolledUp) {
                        if (scrolledUp && CommonUtils.isTodayAvailableDailyDrills(getActivity())
                                && SharedPreferenceUtility.getDailyDrillsEnabled(getActivity())) {
                            dailyDrillsView.show();
                        } else {
                            dailyDrillsView.hide();
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    private void openActionActivity(SubCategory subCategory) {
        Intent intent = new Intent(getActivity(), ActionActivity.class);
        // A filter extra is added only in the bar app and only when the manager says this
        // subcategory needs one.
        if (MainActivity.sIsBarmax) {
            if (courseContentManager.shouldPassFilter(subCategory.getID()))
                intent.putExtra("EXTRA_FILTER", courseContentManager.getUtilityFilterFromFilterOption());
        }
        // The subcategory is passed to ActionActivity as a Gson JSON string under
        // EXTRA_SUBCATEGORY.
        intent.putExtra("EXTRA_SUBCATEGORY", new Gson().toJson(subCategory));
        startActivity(intent);
    }
}
