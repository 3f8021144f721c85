/*
 * Shows a side menu as a dialog that slides in from the left or the right, taking its theme and
 * layout from the side given at construction. onCreate wires the item clicks and swipe-to-dismiss,
 * and onAttachedToWindow pins the window to that edge and sizes it to part of the screen width.
 * The right-side menu reads the exam date on a background thread, which posts the formatted label
 * back to the UI thread. Each item click dismisses the dialog and asks MainActivity to open the
 * chosen screen, and detaching interrupts the date thread.
 */
package com.daldevel.section_course_flow.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.R;
import com.daldevel.util.OnSwipeTouchUtils;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Menu dialog sliding in from the left or the right side
 */
public class MenuWidget extends Dialog {
    private final Activity mActivity;
    private final boolean mLeftSide;
    /**
     * Kept so that onDetachedFromWindow can interrupt it. It is only created for the right-side
     * menu.
     */
    private Thread mThread;
    /**
     * Bound only for the right-side menu and left null on the left side.
     */
    private AppCompatTextView mSelectedDate;

    public MenuWidget(Activity context, boolean isLeftSide) {
        super(context, isLeftSide ? R.style.MenuTheme : R.style.MenuTheme_SlideFromRight);
        mActivity = context;
        mLeftSide = isLeftSide;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLeftSide ? R.layout.menu_widget_left : R.layout.menu_widget_right);

        initView();
        initSwipe();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Without a window there is no decor view to position, so the default layout is kept.
        if (getWindow() == null)
            return;

        View decorView = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) decorView.getLayoutParams();
        // START or END anchors the window to the edge the menu slides in from, matching the theme
        // chosen in the constructor.
        lp.gravity = mLeftSide ? Gravity.START : Gravity.END;

        // The width is a fraction of the full display width. For example, a 1080 px phone screen
        // gives 810 px at 0.75, and a 1600 px tablet screen gives 800 px at 0.5.
        if (mActivity.getResources().getBoolean(R.bool.isTablet)) {
            lp.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.5);
        } else {
            lp.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.75);
        }
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // Reapplies the edited params to the attached decor view so the new gravity and size take
        // effect.
        mActivity.getWindowManager().updateViewLayout(decorView, lp);
    }

    private void initView() {
        if (mLeftSide) {
            // These ids come from the left layout, so this branch must match the layout chosen in
            // onCreate. Each item passes its own MenuActivities value.
            findViewById(R.id.tutoring).setOnClickListener(v -> onClickItem(MainActivity.MenuActivities.Tutoring));
            findViewById(R.id.store).setOnClickListener(v -> onClickItem(MainActivity.MenuActivities.Store));
            findViewById(R.id.msg_board).setOnClickListener(v -> onClickItem(MainActivity.MenuActivities.MessageBoard));
            findViewById(R.id.office_hours).setOnClickListener(v -> onClickItem(MainActivity.MenuActivities.OfficeHours));
            findViewById(R.id.study_cal).setOnClickListener(v -> onClickItem(MainActivity.MenuActivities.StudyCal));
            findViewById(R.id.analytics).setOnClickListener(v -> onClickItem(MainActivity.MenuActivities.Analytics));
            findViewById(R.id.download).setOnClickListener(v -> onClickItem(MainActivity.MenuActivities.DownloadManager));
            findViewById(R.id.daily_drills).setOnClickListener(v -> onClickItem(MainActivity.MenuActivities.DailyDrills));
        } else {
            findViewById(R.id.profile).setOnClickListener(v -> onClickItem(MainActivity.MenuActivities.UserProfile));
            findViewById(R.id.support).setOnClickListener(v -> onClickItem(MainActivity.MenuActivities.Support));
            findViewById(R.id.exam_date).setOnClickListener(v -> onClickItem(MainActivity.MenuActivities.ExamDate));
            findViewById(R.id.referral).setOnClickListener(v -> onClickItem(MainActivity.MenuActivities.Referral));

            // This is looked up before initDaysLeft starts the thread, because the thread's UI
            // callback writes into it.
            mSelectedDate = findViewById(R.id.exam_date_selected);
            initDaysLeft();
        }

        findViewById(R.id.exit).setOnClickListener(v -> dismiss());
    }

    private void initSwipe() {
        // A swipe toward the edge the menu came from closes it: right-to-left closes the left
        // menu, and left-to-right closes the right menu. Vertical swipes do nothing.
        findViewById(R.id.menu_scroll).setOnTouchListener(new OnSwipeTouchUtils(new OnSwipeTouchUtils.OnSwipeTouchListener() {
            @Override
            public void onLeftToRightSwipe() {
                if (!mLeftSide)
                    dismiss();
            }

            @Override
            public void onRightToLeftSwipe() {
                if (mLeftSide)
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
        mThread = new Thread(() -> {
            // When Utility.isLsatMax() is true, a single stored exam date is read. Otherwise the
            // date stored for the currently selected course is read.
            String examDateString = Utility.isLsatMax()
                    ? SharedPreferenceUtility.getExamDate(mActivity)
                    : SharedPreferenceUtility.getExamDate(mActivity, SharedPreferenceUtility.getCourseSelected(mActivity));
            String examDate = null;
            // "2050-01-01" marks an unset exam date
            if (!TextUtils.isEmpty(examDateString) && !examDateString.equals("2050-01-01")) {
                try {
                    // Turns the stored "yyyy-MM-dd" text into a short label of abbreviated month
                    // and two-digit day, using the default locale.
                    Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(examDateString);
                    examDate = new SimpleDateFormat("MMM dd", Locale.getDefault()).format(date);
                } catch (ParseException pe) {
                    // unparsable date is shown as not set
                }
            }

            // The value is copied into an effectively final local so the UI-thread lambda can
            // capture it.
            String finalExamDate = examDate;
            // Views may only be changed on the main thread. The content description is set
            // together with the text so screen readers announce the same state.
            mActivity.runOnUiThread(() -> {
                if (!TextUtils.isEmpty(finalExamDate)) {
                    mSelectedDate.setContentDescription(String.format("%s is your currently selected exam date. " +
                            "Tap here to change your target exam.", finalExamDate));
                    mSelectedDate.setText(finalExamDate);
                } else {
                    mSelectedDate.setContentDescription("Your target exam date is not set. Tap here to select an exam date.");
                    mSelectedDate.setText("");
                }
            });
        });
        mThread.start();
    }


    /**
     * The Intent carries the enum under the "startActivity" key. The cast requires the host
     * activity to be a MainActivity.
     */
    private void onClickItem(MainActivity.MenuActivities activity) {
        dismiss();
        ((MainActivity) mActivity).startActivityForMenu(new Intent().putExtra("startActivity", activity));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // mThread stays null for left-side menus, which never start the worker.
        if (mThread != null)
            mThread.interrupt();
    }
}
