/*
 * Shows a side menu as a dialog pinned to the start edge of the screen, filled with the user's
 * photo, an exam countdown, a message count and three progress tiles. Each row closes the menu and
 * asks the host MainActivity to open a screen. onCreate binds the views first, then sets up the
 * swipe, the build-specific visibility and the profile data, because the later steps use the views
 * found in initView. The countdown runs on a background thread and the progress tiles on an RxJava
 * zip; both post their results to the UI thread and are stopped in onDetachedFromWindow. The host
 * must be a MainActivity, since every click casts to it.
 */
package com.daldevel.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daldevel.R;
import com.daldevel.model.WrapperAnalyticsMenu;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.section_office_hrs.helper.OfficeHoursManager;
import com.daldevel.util.OnSwipeTouchUtils;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.AnalyticsDbUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MenuDialog extends Dialog {

    /**
     * Read once when the class loads and shared by all instances; it decides which rows and tiles
     * show, which exam date is read and which analytics screen opens.
     */
    private static boolean sIsLSATMax = Utility.isLsatMax();

    private Activity mActivity;
    /**
     * Days-left text written by the countdown thread and read on the UI thread; it stays "0" when
     * no exam date is stored, so the label then reads "0 DAYS".
     */
    private String mFinalDaysLeft = "0";
    private AnalyticsMenuView mLrAnalytics;
    private AnalyticsMenuView mLgAnalytics;
    private AnalyticsMenuView mLcAnalytics;
    private AppCompatTextView mDaysLeft;
    private AppCompatTextView mNameState;
    private View mDailyDrills;
    private View mState;
    /**
     * Countdown worker, kept so onDetachedFromWindow can interrupt it.
     */
    private Thread mThread;
    /**
     * Subscription for the three progress queries, disposed on detach so that a late result does
     * not update the views.
     */
    private Disposable mAnalyticsDisposable;

    /**
     * The activity supplies resources, preferences and the window manager, and is later cast to
     * MainActivity to start screens.
     */
    public MenuDialog(Activity activity) {
        super(activity, R.style.MenuTheme);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_dialog);

        // initView must run first, because the later steps read the fields it fills.
        initView();
        initSwipe();
        initTypeBuild();
        initProfile();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Returns without resizing when the dialog has no window.
        if(getWindow() == null) return;
        View decorView = getWindow().getDecorView();
        WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) decorView.getLayoutParams();
        wlp.gravity = Gravity.START;
        // Width is a share of the full display width: 60% on tablets and 75% otherwise, e.g. a
        // 1080 px wide phone gives 810 px; the height fills the screen.
        if (mActivity.getResources().getBoolean(R.bool.isTablet)) {
            wlp.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.6);
        } else {
            wlp.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.75);
        }
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Reapplies the params through the activity's window manager so the new gravity, width and
        // height take effect.
        mActivity.getWindowManager().updateViewLayout(decorView, wlp);
    }

    private void initView() {
        ImageView profileImage = findViewById(R.id.image);
        mNameState = findViewById(R.id.name_state);
        mDailyDrills = findViewById(R.id.daily_drills);
        mState = findViewById(R.id.state);

        mLrAnalytics = findViewById(R.id.lr_analytics_view);
        mLgAnalytics = findViewById(R.id.lg_analytics_view);
        mLcAnalytics = findViewById(R.id.rc_analytics_view);

        mDaysLeft = findViewById(R.id.days_left);
        AppCompatTextView mActiveMessageCount = findViewById(R.id.activeMessageCount);
        // The badge is filled only when the stored count is above zero; at zero the layout's own
        // text stays.
        int numActiveMessages = SharedPreferenceUtility.getNumActiveMessages(mActivity);
        if(numActiveMessages > 0) {
            mActiveMessageCount.setText(String.valueOf(numActiveMessages));
        }

        findViewById(R.id.profile).setOnClickListener(view -> onClickItem(MainActivity.MenuActivities.UserProfile));
        findViewById(R.id.support).setOnClickListener(view -> onClickItem(MainActivity.MenuActivities.Support));
        findViewById(R.id.message_board).setOnClickListener(view -> onClickItem(MainActivity.MenuActivities.MessageBoard));
        findViewById(R.id.exam_date).setOnClickListener(view -> onClickItem(MainActivity.MenuActivities.ExamDate));
        findViewById(R.id.store).setOnClickListener(view -> onClickItem(MainActivity.MenuActivities.Store));
        findViewById(R.id.officeHours).setOnClickListener(view -> onClickItem(MainActivity.MenuActivities.OfficeHours));
        findViewById(R.id.downloads).setOnClickListener(view -> onClickItem(MainActivity.MenuActivities.DownloadManager));
        // Analytics goes through onClickAnalytics, which picks the screen by build type.
        findViewById(R.id.analytics).setOnClickListener((view) -> onClickAnalytics());

        findViewById(R.id.close).setOnClickListener((view) -> {
            dismiss();
        });

        mDailyDrills.setOnClickListener(view -> onClickItem(MainActivity.MenuActivities.DailyDrills));

        mState.setOnClickListener(view -> onClickItem(MainActivity.MenuActivities.StateSelect));

        String imageURL = SharedPreferenceUtility.getImageURLOrPath(mActivity);
        // Skips loading when no photo URL or path is stored, which leaves the layout's image.
        if(!TextUtils.isEmpty(imageURL)) {
            Glide.with(mActivity)
                    .load(imageURL)
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide handle the failure itself, and the view
                            // keeps its tint.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Clears the view's tint once the photo has loaded so that it shows in
                            // its own colors; returning false lets Glide still set the image.
                            profileImage.setImageTintList(null);
                            return false;
                        }
                    })
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.ico_account_grey)
                    .into(profileImage);
        }
    }

    private void initTypeBuild() {
        // The max build hides the state row, and the exam app also hides downloads and daily
        // drills. Other builds show office hours only when the manager allows it, hide the three
        // tiles and daily drills, and show the stored state name.
        if(sIsLSATMax) {
            mState.setVisibility(View.GONE);
            if (Utility.isLSATExamApp()) {
                findViewById(R.id.downloads).setVisibility(View.GONE);
                mState.setVisibility(View.GONE);
                findViewById(R.id.daily_drills).setVisibility(View.GONE);
            }
        }else {
            if (OfficeHoursManager.getInstance(mActivity).showOfficeHours()) {
                findViewById(R.id.officeHours).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.officeHours).setVisibility(View.GONE);
            }

            mLrAnalytics.setVisibility(View.GONE);
            mLgAnalytics.setVisibility(View.GONE);
            mLcAnalytics.setVisibility(View.GONE);
            mDailyDrills.setVisibility(View.GONE);
            mNameState.setText(SharedPreferenceUtility.getState(mActivity));
        }
    }

    private void initProfile() {
        initDaysLeft();

        initAnalytics();
    }

    private void initSwipe() {
        // Only a right-to-left swipe on the scroll area acts: it closes the menu; the other
        // directions do nothing.
        findViewById(R.id.menuScroll).setOnTouchListener(new OnSwipeTouchUtils(new OnSwipeTouchUtils.OnSwipeTouchListener() {
            @Override
            public void onLeftToRightSwipe() {

            }

            @Override
            public void onRightToLeftSwipe() {
                dismiss();
            }

            @Override
            public void onTopToBottomSwipe() {

            }

            @Override
            public void onBottomToTopSwipe() {

            }
        }));
    }

    private void initDaysLeft() {
        // Reads the stored exam date and computes the day count off the UI thread, then posts the
        // label update back to the UI thread.
        mThread = new Thread(() -> {

            Calendar calendar = new GregorianCalendar();
            Calendar calendar1 = new GregorianCalendar();

            // The max build reads a single exam date; other builds read the date stored for the
            // selected course.
            String examDate = sIsLSATMax ? SharedPreferenceUtility.getExamDate(mActivity): SharedPreferenceUtility.getExamDate(mActivity, SharedPreferenceUtility.getCourseSelected(mActivity));

            if (examDate != null) {
                // This date means no exam date has been chosen
                if (examDate.equals("2050-01-01")) {
                    mFinalDaysLeft = "";
                } else {
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = null;
                    try {
                        date = f.parse(examDate);
                        calendar.setTime(date);
                        calendar1.setTime(new Date());
                        // Day count between the parsed exam date and now, as computed by
                        // Utility.daysBetween.
                        mFinalDaysLeft = "" + Utility.daysBetween(calendar.getTime(), calendar1.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Log.e("err", "Failed to parse the exam date string");
                        // An unreadable date is shown as not set.
                        mFinalDaysLeft = "";
                    }
                }
            }

            mActivity.runOnUiThread(() -> {
                // An empty value means the date is unset or unreadable; any other value is shown
                // as a count.
                if(!TextUtils.isEmpty(mFinalDaysLeft)) {

                    try {
                        // A negative count is shown as 0; a value that is not an integer is logged
                        // and shown as it is.
                        if (Integer.parseInt(mFinalDaysLeft) < 0) {
                            mFinalDaysLeft = "0";
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    mDaysLeft.setContentDescription(mFinalDaysLeft + " days remaining until your exam. Tap here to change your target exam.");
                    // Singular only for exactly "1", e.g. "1 DAY", "0 DAYS", "12 DAYS".
                    mDaysLeft.setText(String.format(Locale.getDefault(), "%s %s", mFinalDaysLeft, mFinalDaysLeft.equals("1") ? "DAY" : "DAYS"));
                } else {
                    mDaysLeft.setContentDescription("Your target exam date is not set. Tap here to select an exam date.");
                    mDaysLeft.setText("");
                }
            });
        });
        mThread.start();
    }

    private void initAnalytics() {
        // Each tile starts disabled and opens the analytics screen at its own category, 1, 2 or 3,
        // through the int overload of onClickItem.
        mLrAnalytics
                .setName(R.string.logical_reasoning)
                .setImage(R.drawable.lr_analytics)
                .setEnable(false)
                .setOnClickListener(view -> onClickItem(1));
        mLgAnalytics
                .setName(R.string.logic_games)
                .setImage(R.drawable.lg_analytics)
                .setEnable(false)
                .setOnClickListener(view -> onClickItem(2));
        mLcAnalytics
                .setName(R.string.reading_comp)
                .setImage(R.drawable.rc_analytics)
                .setEnable(false)
                .setOnClickListener(view -> onClickItem(3));

        // Runs the three queries on the IO scheduler and pairs their emissions into one
        // WrapperAnalyticsMenu, so the tiles update together only after all three have emitted; an
        // error from any query is only printed.
        mAnalyticsDisposable = Observable.zip(
                AnalyticsDbUtils.getAnalyticsForMenu(mActivity, "Logical Reasoning")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                AnalyticsDbUtils.getAnalyticsForMenu(mActivity, "Logic Games")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                AnalyticsDbUtils.getAnalyticsForMenu(mActivity, "Reading Comp")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                WrapperAnalyticsMenu::new
        )
                .subscribe(menu -> {
                    // A tile is enabled and colored only when its value is above zero; at zero it
                    // stays disabled with a white bar. The value is cut to an int for the bar and
                    // for the spoken description.
                    mLrAnalytics.setProgress((int) menu.getLr())
                            .setColorProgressBar(menu.getLr() > 0 ? Color.parseColor("#3F51B5") : Color.WHITE)
                            .setEnable(menu.getLr() > 0);
                    mLrAnalytics.setContentDescription("Logical Reasoning. " + (int) menu.getLr() + " percent complete.");

                    mLgAnalytics.setProgress((int) menu.getLg())
                            .setColorProgressBar(menu.getLg() > 0 ? Color.parseColor("#00BCD4") : Color.WHITE)
                            .setEnable(menu.getLg() > 0);
                    mLgAnalytics.setContentDescription("Logical Games. " + (int) menu.getLg() + " percent complete.");

                    mLcAnalytics.setProgress((int) menu.getRc())
                            .setColorProgressBar(menu.getRc() > 0 ? Color.parseColor("#76BEBA") : Color.WHITE)
                            .setEnable(menu.getRc() > 0);
                    mLcAnalytics.setContentDescription("Reading comprehension. " + (int) menu.getRc() + " percent complete.");
                }, Throwable::printStackTrace);
    }

    /**
     * The max build opens the plain analytics screen, and other builds open the bar-max variant.
     */
    public void onClickAnalytics() {
        if(sIsLSATMax) {
            onClickItem(MainActivity.MenuActivities.Analytics);
        } else {
            onClickItem(MainActivity.MenuActivities.AnalyticsBarMax);
        }
    }

    /**
     * Closes the menu and hands the chosen screen to MainActivity in the "startActivity" extra.
     */
    private void onClickItem(MainActivity.MenuActivities startActivity) {
        dismiss();
        ((MainActivity) mActivity).startActivityForMenu(new Intent()
                .putExtra("startActivity", startActivity));
    }

    /**
     * Same as the other overload but always opens Analytics, and it adds the tile position under
     * KEY_INIT_CATEGORY.
     */
    private void onClickItem(int position) {
        dismiss();
        ((MainActivity) mActivity).startActivityForMenu(new Intent()
                .putExtra("startActivity", MainActivity.MenuActivities.Analytics)
                .putExtra("KEY_INIT_CATEGORY", position));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the background work started in initProfile; interrupt only sets the thread's flag.
        if(mThread != null) {
            mThread.interrupt();
        }
        if (mAnalyticsDisposable != null) {
            mAnalyticsDisposable.dispose();
        }
    }
}
