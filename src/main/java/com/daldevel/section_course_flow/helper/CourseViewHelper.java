/*
 * Static helpers for the course screen. They keep course UI preferences and dated flags in shared
 * preferences, build alert, promo and assignment views, fade views in and out, and fill the office
 * hours and refer-a-friend cards. Timestamps are stored as "yyyy-MM-dd HH:mm:ss" strings in the
 * default locale and parsed back to measure their age in whole days. Dismissing an alert stores a
 * hidden flag under that alert's ID, which getAlertHidden reads back. Turning the new course UI on
 * also stamps the update alert as dismissed, so displayCourseUpdateAlert returns false for the
 * next 7 days.
 */
package com.daldevel.section_course_flow.helper;

import static com.daldevel.util.SharedPreferenceUtility.getSP;
import static com.daldevel.util.SharedPreferenceUtility.getSPEditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;

import com.daldevel.R;
import com.daldevel.section_course_flow.fragment.CourseFragment;
import com.daldevel.section_course_flow.model.AlertType;
import com.daldevel.section_course_flow.model.CoursePromo;
import com.daldevel.section_course_flow.model.DisplayStyle;
import com.daldevel.section_course_flow.model.InCourseAlert;
import com.daldevel.section_course_flow.model.InCourseText;
import com.daldevel.section_course_flow.model.PromoTheme;
import com.daldevel.section_course_flow.model.StudentType;
import com.daldevel.section_office_hrs.helper.OfficeHoursManager;
import com.daldevel.section_office_hrs.model.OfficeHoursSession;
import com.daldevel.section_office_hrs.model.SectionType;
import com.daldevel.section_office_hrs.view.OfficeHoursActivity;
import com.daldevel.section_office_hrs.view.OfficeHoursFilterActivity;
import com.daldevel.util.CustomTypefaceSpan;
import com.daldevel.util.TutoringManager;
import com.daldevel.util.Utility;
import com.daldevel.view.popup.PopUpController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds no instance state; every member is static and any persistent state goes through getSP and
 * getSPEditor.
 */
public class CourseViewHelper {

    /**
     * Default day count from getDefDaysShownNewUI for non-full-purchase students, a missing or
     * unparseable timestamp, or a saved value 30 or more days old.
     */
    public static final int DEF_NUM_DAYS_SHOWN = 6;

    /**
     * The keys ending in _TS hold formatted date strings, not numbers, so readers must parse them
     * with the same pattern.
     */
    private static final String KEY_COURSE_UPDATE_ALERT_DISMISSED_TS = "KEY_COURSE_UPDATE_ALERT_DISMISSED_TS";
    private static final String KEY_NEW_COURSE_UI_PREF_CHANGE_TS = "KEY_NEW_COURSE_UI_PREF_CHANGE_TS";
    private static final String KEY_DISPLAY_NEW_COURSE_UI = "KEY_DISPLAY_NEW_COURSE_UI";
    private static final String KEY_DEF_DAYS_SHOWN_NEW_UI = "KEY_DEF_DAYS_SHOWN_NEW_UI";
    private static final String KEY_DEF_DAYS_SHOWN_NEW_UI_TS = "KEY_DEF_DAYS_SHOWN_NEW_UI_TS";
    private static final String KEY_REFERRAL_LINK = "KEY_REFERRAL_LINK";

    /**
     * Prefix only: the alert ID is appended, so alert 12 is stored under
     * "KEY_HIDDEN_COURSE_ALERT_ID_12".
     */
    private static final String KEY_HIDDEN_COURSE_ALERT_ID = "KEY_HIDDEN_COURSE_ALERT_ID_";

    /**
     * Returns null when no link has been saved; setupReferAFriendView treats null or empty as "no
     * link".
     */
    public static String getReferralLink(Context context) {
        return getSP(context).getString(KEY_REFERRAL_LINK, null);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void setReferralLink(Context context, String link) {
        getSPEditor(context).putString(KEY_REFERRAL_LINK, link).apply();
    }

    /**
     * Turning the new UI on also stamps the update alert as dismissed. The change timestamp is
     * written for either value so newUIPrefChangedAfterSyncStart can compare it with a sync start.
     */
    public static void setDisplayNewCourseUI(Context context, boolean newCourseUI) {
        if (newCourseUI) {
            setCourseUpdateAlertDismissed(context);
        }

        // Must use the same pattern that newUIPrefChangedAfterSyncStart parses, or the comparison
        // falls into the ParseException branch and returns false.
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // The timestamp and the flag go into one editor, so they are applied together.
        Editor editor = getSPEditor(context);
        editor.putString(KEY_NEW_COURSE_UI_PREF_CHANGE_TS, sqlFormat.format(new Date()));
        editor.putBoolean(KEY_DISPLAY_NEW_COURSE_UI, newCourseUI);
        editor.apply();
    }

    /**
     * Defaults to the old UI (false) when nothing has been saved.
     */
    public static boolean getDisplayNewCourseUI(Context context) {
        return getSP(context).getBoolean(KEY_DISPLAY_NEW_COURSE_UI, false);
    }

    /**
     * Checks whether the new/old UI preference was changed after the calendar sync started.
     *
     * @param context Need to access the shared preference file
     * @param syncTs  Date we last started the calendar sync process
     * @return If field was changed after sync start
     */
    public static boolean newUIPrefChangedAfterSyncStart(Context context, Date syncTs) {
        SharedPreferences sp = getSP(context);
        String rawDateString = sp.getString(KEY_NEW_COURSE_UI_PREF_CHANGE_TS, null);
        // Nothing stored or no sync date counts as "not changed after sync".
        if (TextUtils.isEmpty(rawDateString) || syncTs == null)
            return false;
        try {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The stored string keeps only whole seconds. A change at 10:00:05.900 is stored as
            // 10:00:05.000, so against a sync started at 10:00:05.400 compareTo is negative and
            // the method returns false.
            Date ts = sdf.parse(rawDateString);
            return ts.compareTo(syncTs) > 0;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Raw "yyyy-MM-dd HH:mm:ss" string, or null if the alert was never dismissed.
     */
    public static String getCourseUpdateAlertDismissedTs(Context context) {
        return getSP(context).getString(KEY_COURSE_UPDATE_ALERT_DISMISSED_TS, null);
    }

    /**
     * def # of days shown logic based on student type
     *
     * @param fullPurchase Is full purchase student
     * @param daysShown    Number of days to show from new UI
     */
    public static void setDefDaysShownNewUI(Context context, boolean fullPurchase, int daysShown) {
        // Calls for non-full-purchase students are ignored; the getter returns the default for
        // them anyway.
        if (!fullPurchase)
            return;

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Editor editor = getSPEditor(context);
        // The save time is written with the count so the 30-day reset in getDefDaysShownNewUI
        // counts from the latest save.
        editor.putInt(KEY_DEF_DAYS_SHOWN_NEW_UI, daysShown);
        editor.putString(KEY_DEF_DAYS_SHOWN_NEW_UI_TS, sqlFormat.format(new Date()));
        editor.apply();
    }

    public static int getDefDaysShownNewUI(Context context, boolean fullPurchase) {
        if (!fullPurchase)
            return DEF_NUM_DAYS_SHOWN;

        SharedPreferences sp = getSP(context);
        String rawDateString = sp.getString(KEY_DEF_DAYS_SHOWN_NEW_UI_TS, null);
        // No timestamp means no count was ever saved, so the stored int is not read.
        if (TextUtils.isEmpty(rawDateString))
            return DEF_NUM_DAYS_SHOWN;

        try {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date d1 = new Date();
            Date d2 = format.parse(rawDateString);
            long diff = d1.getTime() - d2.getTime();
            // toDays truncates: 29 days 23 hours gives 29, so the saved count is kept. If the
            // device clock moved back, diff is negative and the saved count is kept as well.
            long days = TimeUnit.MILLISECONDS.toDays(diff);
            // If this date has not been updated for some time, reset to default
            if (days >= 30) {
                // The reset also rewrites the timestamp. For example, a count of 10 saved 31 days
                // ago returns 6, stores 6, and starts a new 30-day window.
                setDefDaysShownNewUI(context, true, DEF_NUM_DAYS_SHOWN);
                return DEF_NUM_DAYS_SHOWN;
            }
            return getSP(context).getInt(KEY_DEF_DAYS_SHOWN_NEW_UI, DEF_NUM_DAYS_SHOWN);
        } catch (ParseException e) {
            // A corrupt timestamp falls back to the default but leaves the stored values as they
            // are.
            return DEF_NUM_DAYS_SHOWN;
        }
    }

    /**
     * Only the time is recorded; displayCourseUpdateAlert turns it into a 7-day suppression
     * window.
     */
    public static void setCourseUpdateAlertDismissed(Context context) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Editor editor = getSPEditor(context);
        editor.putString(KEY_COURSE_UPDATE_ALERT_DISMISSED_TS, sqlFormat.format(new Date()));
        editor.apply();
    }

    public static boolean displayCourseUpdateAlert(Context context) {
        String rawDateString = getCourseUpdateAlertDismissedTs(context);
        // Never dismissed means the alert is shown.
        if (TextUtils.isEmpty(rawDateString))
            return true;

        try {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date d1 = new Date();
            Date d2 = format.parse(rawDateString);
            long diff = d1.getTime() - d2.getTime();
            // Whole days, truncated: a dismissal 6 days 23 hours ago gives 6, so the alert stays
            // hidden until the 7th full day.
            long days = TimeUnit.MILLISECONDS.toDays(diff);
            // If this date has not been updated for some time, show up again
            return days >= 7;
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * Passing false clears the flag and lets the alert show again.
     */
    public static void setAlertHidden(Context context, int alertID, boolean hidden) {
        getSPEditor(context).putBoolean(KEY_HIDDEN_COURSE_ALERT_ID + alertID, hidden).apply();
    }

    /**
     * Unknown IDs read as not hidden, so an alert shows until it is dismissed.
     */
    public static boolean getAlertHidden(Context context, int alertID) {
        return getSP(context).getBoolean(KEY_HIDDEN_COURSE_ALERT_ID + alertID, false);
    }

    /**
     * Narrow width wins over mdsAvailable: dpw 360 with mdsAvailable true gives EXTRA_SMALL, and
     * dpw 400 with mdsAvailable false gives SMALL.
     */
    public static DisplayStyle getDisplayStyle(boolean mdsAvailable, int dpw) {
        if (dpw < 390) {
            return DisplayStyle.EXTRA_SMALL;
        } else if (mdsAvailable) {
            return DisplayStyle.REGULAR;
        } else {
            return DisplayStyle.SMALL;
        }
    }

    /**
     * Inflated without attaching (attachToRoot false) so the caller can add it with its own
     * constraints. A generated ID is needed because ConstraintLayout constraints point at IDs, and
     * copies of the same layout would otherwise share one XML ID.
     */
    public static View generateAssignmentView(LayoutInflater inflater, ConstraintLayout cl) {
        View assignmentView = inflater.inflate(R.layout.item_assignment_v2, cl, false);
        assignmentView.setId(View.generateViewId());
        return assignmentView;
    }

    /**
     * Same reasoning as generateAssignmentView: a detached view with a fresh ID for
     * ConstraintLayout constraints.
     */
    public static View generateDayNumView(LayoutInflater inflater, ConstraintLayout cl) {
        View dayNumView = inflater.inflate(R.layout.assignment_day_num, cl, false);
        dayNumView.setId(View.generateViewId());
        return dayNumView;
    }

    /**
     * Does not return the view. It stores it on the alert with setPreAssignedView, and its upgrade
     * button opens the store.
     */
    public static void generateUpgradeCourseView(Activity act, InCourseAlert alert) {
        LayoutInflater inflater = LayoutInflater.from(act);
        View upgradeAlert = inflater.inflate(R.layout.free_student_upgrade_alert, null);
        View upgradeView = upgradeAlert.findViewById(R.id.upgradeNowButton);
        upgradeView.setOnClickListener(v -> Utility.loadTheStore(act));
        alert.setPreAssignedView(upgradeAlert);
    }

    /**
     * Convenience overload with a no-op dismiss listener.
     */
    public static View generateAlertView(LayoutInflater inflater, Activity act, CourseFragment fragment, InCourseAlert alert) {
        return generateAlertView(inflater, act, fragment, alert, () -> {
        });
    }

    public static View generateAlertView(LayoutInflater inflater, Activity act, CourseFragment fragment, InCourseAlert alert, AlertDismissListener listener) {
        View alertView = inflater.inflate(R.layout.course_alert, null);
        alertView.setId(View.generateViewId());
        CardView outerBorder = alertView.findViewById(R.id.item_alert_outer_border);
        CardView innerBorder = alertView.findViewById(R.id.item_alert_inner_border);
        // UNBORDERED_SMALL makes both cards transparent (color 0) and drops the content padding.
        // Every other type gets a light pink outer card around an opaque white inner card, which
        // shows as a border.
        if (alert.getType() == AlertType.UNBORDERED_SMALL) {
            outerBorder.setCardBackgroundColor(0);
            innerBorder.setCardBackgroundColor(0);
            RelativeLayout rl = alertView.findViewById(R.id.content_container);
            rl.setPadding(0, 0, 0, 0);
        } else {
            outerBorder.setCardBackgroundColor(ResourcesCompat.getColor(act.getResources(), R.color.very_light_pink, null));
            innerBorder.setCardBackgroundColor(0xffffffff);
        }
        View alertTitle = alertView.findViewById(R.id.alertTitle);
        // Alerts never show a title; generatePromoView is the code that fills alertTitle.
        alertTitle.setVisibility(View.GONE);
        if (alert.isDismissible()) {
            View dismissView = alertView.findViewById(R.id.dismissButton);
            dismissView.setVisibility(View.VISIBLE);
            dismissView.setOnClickListener(v -> {
                // The hidden flag is saved before the listener runs, so the listener already sees
                // getAlertHidden return true for this ID. The fade runs on its own after posting.
                hideViewWithAnim(alertView);
                setAlertHidden(act, alert.getID(), true);
                listener.onDismiss();
            });
        }
        AppCompatTextView alertText = alertView.findViewById(R.id.alertSub);
        // Replaces the layout's params with wrap-content on both axes.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        alertText.setLayoutParams(params);
        alertText.setTextColor(ResourcesCompat.getColor(act.getResources(), R.color.analytics_header, null));
        // Only a listener the alert reports as valid is attached; otherwise the text keeps
        // whatever click behaviour the layout gives it.
        if (alert.hasValidOnClickListener())
            alertText.setOnClickListener(alert.getOnClickListener());
        ArrayList<InCourseText> texts = alert.getInCourseTexts();
        InCourseText alertData;
        AlertHTMLTagHandler htmlTagHandler = new AlertHTMLTagHandler(fragment);
        // Text is set only when there is exactly one InCourseText; with zero or several entries
        // this method leaves alertSub untouched.
        if (texts.size() == 1) {
            alertData = texts.get(0);
            // The HTML is parsed with a tag handler bound to the fragment. LinkMovementMethod is
            // what makes the link spans respond to taps.
            alertText.setText(AlertHTMLTagHandler.getHTMLString(alertData.getAlertText(), htmlTagHandler), TextView.BufferType.SPANNABLE);
            alertText.setMovementMethod(LinkMovementMethod.getInstance());
            alertText.setLinkTextColor(ResourcesCompat.getColor(act.getResources(), R.color.lightBlack, null));
        }
        return alertView;
    }

    public static void hideViewWithAnim(View view) {
        // Uses an 800 ms fade.
        hideViewWithAnim(view, 800);
    }

    public static void hideViewWithAnim(View view, int duration) {
        // Posting to the main looper lets callers on any thread use this. The view ends at alpha 0
        // and GONE, so showing it again needs showViewWithAnim to bring alpha back to 1.
        new Handler(Looper.getMainLooper()).post(
                () -> view.animate().setDuration(duration).alpha(0).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.GONE);
                            }
                        })
        );
    }

    public static void showViewWithAnim(View view) {
        // The view is made VISIBLE before the 300 ms fade starts, or the alpha change would not be
        // seen.
        new Handler(Looper.getMainLooper()).post(() -> {
            view.setVisibility(View.VISIBLE);
            view.animate().setDuration(300).alpha(1).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.VISIBLE);
                            }
                        });
        });
    }

    public static View generatePromoView(LayoutInflater inflater, Activity act, CoursePromo promo) {
        // Reuses the course_alert layout; the background image and title that alerts keep hidden
        // are used here.
        View promoView = inflater.inflate(R.layout.course_alert, null);
        promoView.setId(View.generateViewId());
        CardView outerBorder = promoView.findViewById(R.id.item_alert_outer_border);
        CardView innerBorder = promoView.findViewById(R.id.item_alert_inner_border);
        // On promo only use 1 card, have border color be same as background
        innerBorder.setCardBackgroundColor(0);
        ImageView bgImage = promoView.findViewById(R.id.alert_bg);
        bgImage.setVisibility(View.VISIBLE);
        // Setting text colors
        int primaryClr;
        int secondaryClr;
        // Only WHITE gets the theme-colored title on white. Any other theme uses light pink text
        // on the promo blue card.
        if (promo.getTheme() == PromoTheme.WHITE) {
            primaryClr = R.color.app_theme_color;
            secondaryClr = R.color.black_clr;
            outerBorder.setCardBackgroundColor(ResourcesCompat.getColor(act.getResources(), R.color.white, null));
        } else {
            primaryClr = R.color.very_light_pink;
            secondaryClr = R.color.very_light_pink;
            outerBorder.setCardBackgroundColor(ResourcesCompat.getColor(act.getResources(), R.color.promo_blue, null));
        }
        AppCompatTextView alertTitle = promoView.findViewById(R.id.alertTitle);
        AppCompatTextView alertText = promoView.findViewById(R.id.alertSub);
        ConstraintLayout alertContainer = promoView.findViewById(R.id.alertTextsCL);
        // The container's constraints are copied, the subtitle width is set to 80% of the
        // container, and the result is applied back; changes to the set do nothing until applyTo.
        ConstraintSet alertConstraint = new ConstraintSet();
        alertConstraint.clone(alertContainer);
        // Adjust % size of text
        alertConstraint.constrainPercentWidth(alertText.getId(), .8f);
        alertConstraint.applyTo(alertContainer);
        alertTitle.setTextColor(ResourcesCompat.getColor(act.getResources(), primaryClr, null));
        alertText.setTextColor(ResourcesCompat.getColor(act.getResources(), secondaryClr, null));
        alertTitle.setText(Html.fromHtml(promo.getTitle()), TextView.BufferType.SPANNABLE);
        alertText.setText(Html.fromHtml(promo.getSubTitle()), TextView.BufferType.SPANNABLE);
        // The subtitle is fixed at three lines and cut with an ellipsis at the end.
        alertText.setLines(3);
        alertText.setEllipsize(TextUtils.TruncateAt.END);
        // The whole card is the click target, not just the text.
        promoView.setOnClickListener(promo.getOnClickListener(act));
        return promoView;
    }

    /**
     * PAID items show only to full-purchase students, FREE only to the rest, and TUTOR_FREE only
     * while paid tutoring is off. Any other type shows to everyone.
     */
    public static boolean shouldDisplayAlertOrPromo(Context context, StudentType type, boolean fullPurchase) {
        switch (type) {
            case PAID:
                return fullPurchase;
            case FREE:
                return !fullPurchase;
            case TUTOR_FREE:
                return !TutoringManager.isPaidTutoring(context);
            default:
                return true;
        }
    }

    public static void setupOHView(Activity act, View ohView, boolean fullPurchase, boolean mdsAvailable) {
        View oh1View, oh2View;
        // mdsAvailable picks the horizontal pair of cards and hides the vertical pair, or the
        // reverse; the loop below fills whichever pair was chosen.
        if (mdsAvailable) {
            ohView.findViewById(R.id.ohHorizontal).setVisibility(View.VISIBLE);
            ohView.findViewById(R.id.ohVertical).setVisibility(View.GONE);
            oh1View = ohView.findViewById(R.id.oh1_h);
            oh2View = ohView.findViewById(R.id.oh2_h);
        } else {
            ohView.findViewById(R.id.ohHorizontal).setVisibility(View.GONE);
            ohView.findViewById(R.id.ohVertical).setVisibility(View.VISIBLE);
            oh1View = ohView.findViewById(R.id.oh1_v);
            oh2View = ohView.findViewById(R.id.oh2_v);
        }
        // goal: present up to 2 sessions from future list. If future list is 0, present past list
        ArrayList<Integer> sessionsToPresent = new ArrayList<>(OfficeHoursManager.getInstance(act).getFutureSessionIDs());
        boolean usingFutureSessions = true;
        // With no future sessions, it falls back to present sessions sorted by date descending, so
        // the newest ones fill the two cards.
        if (sessionsToPresent.size() == 0) {
            usingFutureSessions = false;
            // using default filters present all past sessions
            OfficeHoursFilterActivity.SelectedFilters filters = new OfficeHoursFilterActivity.SelectedFilters();
            // Sort sessions properly
            filters.setSortBy(OfficeHoursFilterActivity.SortBy.DATE);
            filters.setFilterOrder(OfficeHoursFilterActivity.SortOrder.DESC);
            // Get sessions
            sessionsToPresent = new ArrayList<>(OfficeHoursManager.getInstance(act).getPresentSessionsWithFilter(filters));
        }
        // If both lists are empty, the whole office hours card is hidden, including the
        // premium-access text inside it.
        if (sessionsToPresent.size() == 0) {
            ohView.setVisibility(View.GONE);
        } else {
            ohView.setVisibility(View.VISIBLE);
            // View 0 is the first card view
            // View 1 is the second card view
            View targetView;
            // Fills at most two cards. With a single session, card 1 is filled and card 2 is set
            // to GONE.
            for (int i = 0; i < 2; i++) {
                // After we are done with first card set view to second card
                if (i == 1) targetView = oh2View;
                else targetView = oh1View;
                // We want to present up to 2 cards, but if we don't have enough present however many we have
                if (i >= sessionsToPresent.size()) {
                    targetView.setVisibility(View.GONE);
                } else {
                    int sessionId = sessionsToPresent.get(i);
                    // An ID missing from the session map gives null, and that card is hidden
                    // instead of filled.
                    OfficeHoursSession session = OfficeHoursManager.getInstance(act).getSessionsBySessionID().get(sessionId);
                    if (session == null) {
                        targetView.setVisibility(View.GONE);
                    } else {
                        targetView.setVisibility(View.VISIBLE);
                        AppCompatTextView ohTime = targetView.findViewById(R.id.ohTime);
                        AppCompatTextView ohTitle = targetView.findViewById(R.id.ohTitle);
                        ImageView iconImage = targetView.findViewById(R.id.iconView);
                        View liveNowContainer = targetView.findViewById(R.id.liveNowLayout);
                        View itemContainerOutline = targetView.findViewById(R.id.item_alert_outline);
                        boolean isCurrentlyLive = session.isLiveSession();
                        if (isCurrentlyLive) {
                            liveNowContainer.setVisibility(View.VISIBLE);
                            ohTime.setVisibility(View.GONE);
                            // A live session opens directly on tap, whichever list it came from.
                            itemContainerOutline.setOnClickListener(v -> OfficeHoursManager.presentSession(act, session));
                        } else {
                            liveNowContainer.setVisibility(View.GONE);
                            ohTime.setVisibility(View.VISIBLE);
                            ohTime.setText(session.getDisplayDate());

                            // usingFutureSessions is reassigned above, so it is not effectively
                            // final and a lambda cannot capture it; this copy can be captured.
                            boolean openFutureList = usingFutureSessions;
                            itemContainerOutline.setOnClickListener(v -> {
                                // A card from the future list opens the office hours screen with
                                // the future list selected. A card from the past list opens that
                                // session.
                                if (openFutureList) {
                                    Intent intent = new Intent(act, OfficeHoursActivity.class);
                                    intent.putExtra("KEY_OPEN_FUTURE_OFFICE_HRS_ON_OPEN", true);
                                    act.startActivity(intent);
                                } else {
                                    OfficeHoursManager.presentSession(act, session);
                                }
                            });
                        }
                        targetView.setContentDescription(getOHContentDesc(session));
                        targetView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        SectionType sectionType = OfficeHoursManager.getSessionSectionType(session);
                        String sectionIcon = sectionType.getIconBySection();
                        // The icon is looked up by drawable name at runtime; getIdentifier returns
                        // 0 when no drawable has that name.
                        iconImage.setImageResource(act.getResources().getIdentifier(sectionIcon, "drawable",
                                act.getPackageName()));
                        ohTitle.setText(session.getName());
                    }
                }
            }
        }
        // On full purchase student set oh premium access text to invisible else make upgrade text visible
        AppCompatTextView alertText = ohView.findViewById(R.id.ohPremAccessText);
        // Full-purchase students do not see the premium-access upsell.
        if (fullPurchase) {
            alertText.setVisibility(View.GONE);
        } else {
            alertText.setVisibility(View.VISIBLE);
            String alertStr = act.getString(R.string.oh_alert_access);
            // indexOf returns -1 when "Upgrade" is absent. Math.max turns that into 0, so the
            // whole string is styled instead of the span call failing on a negative start.
            int startIndex = Math.max(0, alertStr.indexOf("Upgrade"));
            int endIndex = alertStr.length();
            // Now to set the fancy spans
            Spannable alertSpan = new SpannableString(alertStr);
            // Underline, black color and bold font all cover the same range, from "Upgrade" to the
            // end of the string.
            alertSpan.setSpan(new UnderlineSpan(), startIndex, endIndex, 0);
            alertSpan.setSpan(new ForegroundColorSpan(0xff000000), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Typeface font = ResourcesCompat.getFont(act, R.font.museo_sans_700);
            CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", font);
            alertSpan.setSpan(typefaceSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            alertText.setText(alertSpan);
            alertText.setOnClickListener(v -> Utility.loadTheStore(act));
        }

    }

    public static void setupReferAFriendView(Lifecycle lifecycle, Activity act, View referView, boolean mdsAvailable) {
        View shareLinkView;
        AppCompatTextView linkText;
        View linkContainer;
        // Like setupOHView, mdsAvailable chooses the horizontal or vertical set of views; the
        // other set is hidden.
        if (mdsAvailable) {
            shareLinkView = referView.findViewById(R.id.shareLink_h);
            linkText = referView.findViewById(R.id.referralLink_h);
            linkContainer = referView.findViewById(R.id.linkContainer_h);
            referView.findViewById(R.id.referHorizontal).setVisibility(View.VISIBLE);
            referView.findViewById(R.id.referVertical).setVisibility(View.GONE);
        } else {
            shareLinkView = referView.findViewById(R.id.shareLink_v);
            linkText = referView.findViewById(R.id.referralLink_v);
            linkContainer = referView.findViewById(R.id.linkContainer_v);
            referView.findViewById(R.id.referHorizontal).setVisibility(View.GONE);
            referView.findViewById(R.id.referVertical).setVisibility(View.VISIBLE);
        }
        String referLink = getReferralLink(act);
        // With no saved link, the link row is hidden and the share button shows an error popup
        // instead of sharing.
        if (TextUtils.isEmpty(referLink)) {
            // Without a link, hide the link container and show an error on share
            linkContainer.setVisibility(View.GONE);
            shareLinkView.setOnClickListener(v ->
                    new PopUpController(lifecycle, act,
                            R.drawable.popup_caution,
                            R.string.referral_link_not_found,
                            R.string.referral_link_error,
                            R.string.dismiss)
            );
        } else {
            linkContainer.setVisibility(View.VISIBLE);
            linkText.setText(referLink);
            // The accessibility description is built only when share is tapped, so it stays unset
            // until the first tap.
            shareLinkView.setOnClickListener(v -> {
                String appName = Utility.getAppName();
                String contentDesc = String.format(Locale.getDefault(),
                        "Your %s referral link is %s. Tap on the share link button to share with friends"
                                + " and family.", appName, linkText.getText());
                linkText.setContentDescription(contentDesc);
                // The link is read back from linkText, not from referLink, so it shares whatever
                // the text view shows.
                String shareText = String.format(Locale.getDefault(), "Join %s today using the link: %s",
                        appName, linkText.getText());
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Referral Link");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                // The chooser lets the user pick any app that handles plain-text ACTION_SEND.
                act.startActivity(Intent.createChooser(sendIntent, appName + " Referral Link"));
            });
        }
    }

    private static String getOHContentDesc(OfficeHoursSession session) {
        // Live is checked first, then future; anything else is described as a recording with its
        // view count.
        if (session.isLiveSession()) {
            String liveAccessString;
            // Live sessions the student cannot watch get a prompt to buy access instead of "Tap to
            // watch."
            if (session.isAvailable())
                liveAccessString = "Tap to watch.";
            else
                liveAccessString = "Tap to buy premium access in the store and watch this session live.";
            return session.getName() + " session is now live. " + liveAccessString;
        } else if (session.isFutureSession()) {
            return session.getName() + " session is scheduled for " + session.getDisplayDate();
        } else {
            return session.getName() + " session, recorded on " + session.getDisplayDate() + " and viewed "
                    + session.getViewCount() + " times.";
        }
    }

    /**
     * Called by generateAlertView after the dismissed alert starts fading and its hidden flag is
     * saved.
     */
    public interface AlertDismissListener {
        void onDismiss();
    }
}
