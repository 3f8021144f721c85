package com.daldevel.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.daldevel.R;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.section_course_flow.helper.CourseContentManager;
import com.daldevel.section_lecture.view.FontOptionsActivity;
import com.daldevel.util.database.CategoriesDbUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * App-wide static helpers: the flavour checks, the process-wide application context, dates in the
 * "yyyy MM dd HH:mm:ss" form the database and the server use, colours and fonts, and opening the
 * store.
 */
public class Utility {

    /**
     * Month names by 0-based index, so "03" in a date reads MONTHS[2].
     */
    public static final String[] MONTHS = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};

    /**
     * Course display name (the "id" of each course in res/raw/package_info) to course id, the
     * ids CourseContentManager knows.
     */
    public static final Map<String, Integer> courseIDByCourseName;

    /**
     * Course id to the id of the packages row that unlocks that course (other flavour only). The
     * package ids are the full-course ones of Constants.paidPackageIds.
     */
    public static final Map<Integer, Integer> packageIDbyCourseID;

    static {
        Map<String, Integer> names = new HashMap<>();
        names.put("MPRE", CourseContentManager.COURSE_MPRE);
        names.put("MBE", CourseContentManager.COURSE_MBE);
        names.put("California Bar Exam", CourseContentManager.COURSE_CA);
        names.put("Baby Bar Exam", CourseContentManager.COURSE_BABY_BAR);
        names.put("Uniform Bar Exam", CourseContentManager.COURSE_UBE);
        names.put("New Jersey Bar Exam", CourseContentManager.COURSE_NJ);
        courseIDByCourseName = Collections.unmodifiableMap(names);

        Map<Integer, Integer> packages = new HashMap<>();
        packages.put(CourseContentManager.COURSE_MPRE, 5);
        packages.put(CourseContentManager.COURSE_MBE, 10);
        packages.put(CourseContentManager.COURSE_CA, 20);
        packages.put(CourseContentManager.COURSE_BABY_BAR, 11);
        packages.put(CourseContentManager.COURSE_UBE, 12);
        packages.put(CourseContentManager.COURSE_NJ, 13);
        packageIDbyCourseID = Collections.unmodifiableMap(packages);
    }

    /**
     * Release build: no category ids in titles, shuffled flashcards, analytics events sent, and
     * API.BASE_URL on the production host.
     */
    private static final boolean DEBUG = false;

    /**
     * Constants.BUNDLE_ID of the LSAT flavour; any other bundle is the bar-exam flavour.
     */
    private static final String BUNDLE_LSAT = "lsatmax";

    /**
     * Constants.APP_IDENTITY values inside the LSAT flavour: the full course app or the exam app.
     */
    private static final int APP_IDENTITY_LSAT_MAX = 0;
    private static final int APP_IDENTITY_LSAT_EXAM = 1;

    /**
     * The date form every timestamp of the database and the server uses.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy MM dd HH:mm:ss";
    private static final String DISPLAY_DATE_FORMAT = "MMM d, yyyy h:mm a";

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;
    private static final long FADE_DURATION_MS = 300;

    private static Context sApplicationContext;

    /**
     * Title of the full exam last opened from an action screen.
     */
    private static String sSelectedLSATExam;

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static void setApplicationContext(Context context) {
        sApplicationContext = context;
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static boolean isLsatMax() {
        return BUNDLE_LSAT.equals(Constants.BUNDLE_ID);
    }

    public static boolean isBarMax() {
        return !isLsatMax();
    }

    public static boolean isLSATMaxApp() {
        return isLsatMax() && Constants.APP_IDENTITY == APP_IDENTITY_LSAT_MAX;
    }

    public static boolean isLSATExamApp() {
        return isLsatMax() && Constants.APP_IDENTITY == APP_IDENTITY_LSAT_EXAM;
    }

    /**
     * The app's label, or an empty string before the application context is set.
     */
    public static String getAppName() {
        return sApplicationContext == null ? "" : sApplicationContext.getString(R.string.app_name);
    }

    /**
     * "and_phone" or "and_tablet", from the device_type string of the current configuration.
     */
    public static String getDeviceType(Context context) {
        return context.getString(R.string.device_type);
    }

    /**
     * The display name of the selected course, or an empty string when none is selected.
     */
    public static String getCurrentAppSuperProp(Context context) {
        int course = SharedPreferenceUtility.getCourseSelected(context);
        for (Map.Entry<String, Integer> entry : courseIDByCourseName.entrySet()) {
            if (entry.getValue() == course) {
                return entry.getKey();
            }
        }
        return "";
    }

    public static void setSelectedLSATExam(String examTitle) {
        sSelectedLSATExam = examTitle;
    }

    /**
     * The current time in GMT, as "yyyy MM dd HH:mm:ss".
     */
    public static String getGMTTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /**
     * Reads a GMT "yyyy MM dd HH:mm:ss" timestamp and writes it in the device's time zone, in the
     * same form. Text that does not parse is returned as it is.
     */
    public static String convertGMTToLocalTimezone(String gmtTimestamp) {
        if (gmtTimestamp == null) {
            return null;
        }
        SimpleDateFormat gmtFormat = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat localFormat = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        localFormat.setTimeZone(TimeZone.getDefault());
        try {
            return localFormat.format(gmtFormat.parse(gmtTimestamp));
        } catch (ParseException e) {
            return gmtTimestamp;
        }
    }

    /**
     * A "yyyy MM dd HH:mm:ss" timestamp for display, for example "Mar 5, 2021 4:07 PM". Text that
     * does not parse is returned as it is.
     */
    public static String getFormattedDateString(String timestamp) {
        if (timestamp == null) {
            return "";
        }
        SimpleDateFormat inFormat = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        SimpleDateFormat outFormat = new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.US);
        try {
            return outFormat.format(inFormat.parse(timestamp));
        } catch (ParseException e) {
            return timestamp;
        }
    }

    /**
     * Days from the second time to the first, counting a started day as a whole one: a time later
     * today gives 1 against today's midnight, and an exam 36 hours away gives 2 days left. The
     * result is negative when the first time is more than a day earlier.
     */
    public static int daysBetween(long first, long second) {
        return (int) Math.ceil((first - second) / (double) MILLIS_PER_DAY);
    }

    public static int daysBetween(Date first, Date second) {
        return daysBetween(first.getTime(), second.getTime());
    }

    public static String getJsonString(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * The whole text of an asset, for example "course_content/course-10", or null when it cannot
     * be read.
     */
    public static String loadJSONFromAsset(Context context, String assetName) {
        try (InputStream is = context.getAssets().open(assetName)) {
            byte[] buffer = new byte[is.available()];
            int offset = 0;
            int read;
            while (offset < buffer.length && (read = is.read(buffer, offset, buffer.length - offset)) > 0) {
                offset += read;
            }
            return new String(buffer, 0, offset, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static int pxFromDp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Colour resource for a percent correct: green from 75, yellow from 50, red below.
     */
    public static int getColorbyScore(int percentage) {
        if (percentage >= 75) {
            return R.color.answer_correct;
        } else if (percentage >= 50) {
            return R.color.maize;
        }
        return R.color.answer_incorrect;
    }

    /**
     * Colour value of a course item's section type (menus.section). Other sections, such as
     * tests, share one colour.
     */
    public static int getSectionTypeColor(Context context, String section) {
        int colorRes = R.color.sec_test_color;
        if (section != null) {
            switch (section) {
                case CategoriesDbUtil.SEC_TYPE_LOGICAL_REASONING:
                    colorRes = R.color.lr_blue;
                    break;
                case CategoriesDbUtil.SEC_TYPE_LOGIC_GAMES:
                    colorRes = R.color.lg_blue;
                    break;
                case CategoriesDbUtil.SEC_TYPE_READING_COMP:
                    colorRes = R.color.rc_green;
                    break;
                case CategoriesDbUtil.SEC_TYPE_FLASH_CARD:
                    colorRes = R.color.action_flashcard;
                    break;
                case CategoriesDbUtil.SEC_TYPE_VIDEO:
                    colorRes = R.color.action_video;
                    break;
            }
        }
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * A copy of the drawable tinted with the colour resource; other users of the drawable keep
     * their colours.
     */
    public static Drawable getTintDrawable(Context context, int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorRes));
        return tinted;
    }

    /**
     * Font resource of a lecture font choice saved by FontOptionsActivity.
     */
    public static int getFontTypeface(String textFont) {
        if (textFont == null) {
            return R.font.museo_sans_300;
        }
        switch (textFont) {
            case FontOptionsActivity.TEXT_FONT_HELVETICA:
            case FontOptionsActivity.TEXT_FONT_OPEN_SANS:
                return R.font.utility_sans;
            case FontOptionsActivity.TEXT_FONT_GEORGIA:
            case FontOptionsActivity.TEXT_FONT_LORA:
                return R.font.utility_serif;
            case FontOptionsActivity.TEXT_FONT_MUSEO_SANS:
            default:
                return R.font.museo_sans_300;
        }
    }

    /**
     * Drops the content's own markup tags (&lt;tmax...&gt; and &lt;/tmax...&gt;), keeping the text
     * between them.
     */
    public static String removeTMaxHTMLTag(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("(?i)</?tmax[^>]*>", "");
    }

    /**
     * A top-to-bottom gradient from white to the screen background colour.
     */
    public static void setVerticalGradientBackground(View view) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ContextCompat.getColor(context, R.color.white),
                        ContextCompat.getColor(context, R.color.screenBackground)});
        view.setBackground(gradient);
    }

    /**
     * Fades the view to the alpha, then leaves it in the visibility; a view being shown is made
     * visible first, from transparent if it was hidden.
     */
    public static void animateViewVisibility(View view, float alpha, int visibility) {
        animateViewVisibility(view, alpha, 0, visibility);
    }

    public static void animateViewVisibility(View view, float alpha, long startDelay, int visibility) {
        view.animate().cancel();
        if (visibility == View.VISIBLE) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
        }
        view.animate()
                .alpha(alpha)
                .setStartDelay(startDelay)
                .setDuration(FADE_DURATION_MS)
                .setListener(new AnimatorListenerAdapter() {
                    private boolean mCancelled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mCancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        if (!mCancelled) {
                            view.setVisibility(visibility);
                        }
                    }
                });
    }

    /**
     * Opens the store screen with its default tab.
     */
    public static void loadTheStore(Activity activity) {
        activity.startActivity(new Intent(activity, TestMaxStoreActivity.class));
    }

    /**
     * Opens the app's page in the store app, or the store's web page when there is none.
     */
    public static void startPlayStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
