package com.daldevel.section_intro.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.analytics.IntercomAnalytics;
import com.daldevel.section_intro.view.ForgotPasswordActivity;
import com.daldevel.util.IntercomUtils;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.SonarEventManager;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DBUpdateUtil;
import com.daldevel.util.database.TestDatesDbUtil;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.helper.PopUpButtonListener;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper methods for the intro screens, including:
 * showing dialogs, verifying account info, acquiring/saving relevant data
 *
 */
public class IntroManager {
    public static final String KEY_NOTIF_ERROR = "KEY_NOTIF_ERROR";
    public static final String KEY_ERROR_MESSAGE = "KEY_ERROR_MESSAGE";
    public static final String KEY_NOTIF_SUCCESS = "KEY_NOTIF_SUCCESS";
    public static final String KEY_NOTIF_DEACTIVATION = "KEY_NOTIF_DEACTIVATION";
    private static final String KEY_USER_LAW_SCHOOL = "KEY_USER_LAW_SCHOOL";
    private static final String KEY_USER_GRAD_YEAR = "KEY_USER_GRAD_YEAR";
    private static final String KEY_USER_TARGET_SCORE = "KEY_USER_TARGET_SCORE";
    public static final String EXAM_DATE_DISPLAY_FORMAT = "MMM dd, yyyy";

    /**
     * Key/value pair for if user needs to enter in phone number to proceed.
     */
    private static final String KEY_USER_NEEDS_PNUM = "KEY_USER_NEEDS_PNUM";
    private static final String KEY_REGISTRATION_STATE = "KEY_REGISTRATION_STATE";

    private static final String EMAIL_VERFICATION_EXPRESSION = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

    public final static String DEACTIVATION_MESSAGE_FALLBACK = "This device has already been associated with another account."
            + "  Please contact support@company.example for assistance.";

    /**
     * Returns true if valid code. For now, code is valid if it exists
     *
     * @param regCode registration code
     * @return true if valid, false otherwise
     */
    public static boolean isCodeValid(String regCode) {
        // regCode must be non-null; a whitespace-only code is invalid.
        return !TextUtils.isEmpty(regCode.trim());
    }

    /**
     * Returns true if is valid name. For now, name is valid if >= 2 words
     *
     * @param fullName full name
     * @return true if valid, false otherwise
     */
    public static boolean isNameValid(String fullName) {
        // Splits on single spaces only, so "Ann Lee" gives 2 parts and is valid while "Ann" gives
        // 1; extra spaces add empty parts and still count.
        return fullName.trim().split(" ").length > 1;
    }

    /**
     * Returns true if password meets requirement
     *
     * @param password password
     * @return true if meets the requirments, false for otherwise
     */
    public static boolean doesPasswordMeetReq(String password) {

        // Null and empty are rejected; length is counted in chars, spaces included, so "ab cd"
        // passes.
        return !TextUtils.isEmpty(password) && password.length() >= 5;
    }

    /**
     * Returns true if valid email
     *
     * @param email email string
     * @return true if email is valid, false otherwise
     */
    public boolean isEmailValid(String email) {
        // Trimmed before matching so surrounding spaces do not fail the anchored pattern; a null
        // email throws.
        email = email.trim();
        if (TextUtils.isEmpty(email))
            return false;
        Matcher matcher = mPattern.matcher(email);
        return matcher.matches();
    }

    /**
     * CASE_INSENSITIVE lets the [A-Z] part match lowercase endings; the pattern is compiled once
     * per IntroManager instance, which is why isEmailValid is not static.
     */
    private final Pattern mPattern = Pattern.compile(EMAIL_VERFICATION_EXPRESSION, Pattern.CASE_INSENSITIVE);

    public static void forgotPasswordEmail(Activity activity) {

        MyApplication.hideCurrentKeyboard(activity);
        Intent intent = new Intent(activity, ForgotPasswordActivity.class);
        activity.startActivity(intent);
    }

    /**
     * <p> General error message notification</p>
     *
     * @param context  context
     * @param errorMsg error message
     */
    public static void sendError(Context context, String errorMsg) {
        // Receivers registered for KEY_NOTIF_ERROR read the text from KEY_ERROR_MESSAGE.
        Intent i = new Intent(KEY_NOTIF_ERROR);
        i.putExtra(KEY_ERROR_MESSAGE, errorMsg);
        context.sendBroadcast(i);
    }

    /**
     * Notifies user that their device was already used to sign up for an account, specific to registration
     */
    public static void sendDeactivationMess(Context context, String customMessage) {
        // Uses the same KEY_ERROR_MESSAGE extra as sendError; customMessage is passed as given,
        // null included.
        Intent i = new Intent(KEY_NOTIF_DEACTIVATION);
        i.putExtra(KEY_ERROR_MESSAGE, customMessage);
        context.sendBroadcast(i);
    }

    /**
     * <p>Triggers a 'Success' UI</p>
     *
     * @param context context
     */
    public static void sendSuccess(Context context) {
        Intent i = new Intent(KEY_NOTIF_SUCCESS);
        context.sendBroadcast(i);
    }

    /**
     * <p>Displays an alert dialog</p>
     *
     * @param activity     the activity
     * @param errorTitleID the title ID of the error message
     * @param errorMsg     the error message
     */
    public static void showErrorDialog(final Activity activity, final int errorTitleID,
                                       final String errorMsg, PopUpButtonListener buttonListener) {

        PopUpHeader header = new PopUpHeader(activity, R.drawable.popup_caution, errorTitleID, errorMsg);
        PopUpButton dismiss = new PopUpButton(activity, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.dismiss, buttonListener);
        PopUpButtonGroup buttonGroup = new PopUpButtonGroup(activity, dismiss);
        new PopUpController(activity, header, null, buttonGroup, null).createPopUp(true);
    }

    /**
     * <p>Displays an alert dialog</p>
     *
     * @param activity     the activity
     * @param errorTitleID the title ID of the error message
     * @param errorMsg     the error message
     */
    public static void showErrorDialog(final Activity activity, final int errorTitleID, final String errorMsg) {

        // Uses the stock dismiss action for the single button.
        showErrorDialog(activity, errorTitleID, errorMsg, PopUpButton.DISMISS_BUTTON_ACTION);
    }

    /**
     * Displays/hides a spinning progress view to indicate that the view is performing an action to the user
     *
     * @param context    context
     * @param progress   the progress view that will be shown/hidden
     * @param dataView   the data view
     * @param doDisplayProgress whether or not to display the progress
     */
    public static void showProgress(Context context, final View progress,
                                    final View dataView, final boolean doDisplayProgress) {

        // Posted to the main looper so callers may invoke this from any thread; the views are only
        // touched on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(() -> {

            int shortAnimTime = context.getResources()
                    .getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made VISIBLE before fading so the fade is seen; the listener then
            // sets GONE on whichever view faded out.
            progress.setVisibility(View.VISIBLE);
            // setListener replaces any listener from an earlier call on the same view, so with
            // overlapping calls the latest call decides the final visibility.
            progress.animate().setDuration(shortAnimTime)
                    .alpha(doDisplayProgress ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progress.setVisibility(doDisplayProgress ? View.VISIBLE
                                    : View.GONE);
                        }
                    });

            dataView.setVisibility(View.VISIBLE);
            dataView.animate().setDuration(shortAnimTime)
                    .alpha(doDisplayProgress ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            dataView.setVisibility(doDisplayProgress ? View.GONE : View.VISIBLE);
                        }
                    });
        });
    }

    public static void addTopDresserAnimation(Context context, ViewGroup topDresserContainer,
                                              ImageView topDresserInner, ImageView topDresserOuter) {

        // Scroll duration is 20 seconds on phones and 40 seconds when R.bool.isTablet is true.
        final int animTime = (context.getResources().getBoolean(R.bool.isTablet) ? 2 : 1) * 20 * 1000;

        // Posted so the container has been laid out; before layout getWidth() is 0 and neither
        // image would move.
        topDresserInner.post(() -> {

            TranslateAnimation topDresserAnim = new TranslateAnimation(0, topDresserContainer.getWidth(), 0, 0);
            topDresserAnim.setInterpolator(new LinearInterpolator());
            topDresserAnim.setRepeatMode(Animation.INFINITE);
            topDresserAnim.setRepeatCount(Animation.INFINITE);
            topDresserAnim.setDuration(animTime);

            // The outer image travels from one container width to the left back to 0 while the
            // inner one travels from 0 to one width right, so the two cover the container together
            // at every moment.
            TranslateAnimation topDresserAnim2 = new TranslateAnimation(-topDresserContainer.getWidth(), 0, 0, 0);
            topDresserAnim2.setInterpolator(new LinearInterpolator());
            topDresserAnim2.setRepeatMode(Animation.INFINITE);
            topDresserAnim2.setRepeatCount(Animation.INFINITE);
            topDresserAnim2.setDuration(animTime);

            topDresserInner.startAnimation(topDresserAnim);
            topDresserOuter.startAnimation(topDresserAnim2);
        });
    }

    public static Pair<ArrayList<String>, Integer> getTargetScoresAndDefault() {

        ArrayList<String> targetScoreList = new ArrayList<>();

        for (int i = 120; i <= 180; i++) {
            targetScoreList.add(String.valueOf(i));
        }

        // 120..180 gives 61 entries, so the default index is 61 - 16 = 45, which is "165".
        return new Pair<>(targetScoreList, targetScoreList.size() - 16);
    }

    public static ArrayList<String> getGradYears() {

        final int DEFAULT_YEAR = Calendar.getInstance().get(Calendar.YEAR);
        final int NUM_YEARS = 20;

        ArrayList<String> gradYearList = new ArrayList<>();

        // Covers the current year plus and minus 20, 41 entries in ascending order.
        for (int i = DEFAULT_YEAR - NUM_YEARS; i <= DEFAULT_YEAR + NUM_YEARS; i++) {
            gradYearList.add(String.valueOf(i));
        }

        return gradYearList;
    }

    public static ArrayList<String> getUnivList(Context context) {

        String jsonName, jsonKey;

        ArrayList<String> universities = new ArrayList<>();

        if (Utility.isBarMax()) {

            Cursor cursor = null;
            try {
                // For BarMax, names come from the lawschool table; any exception returns the names
                // read so far, possibly none.
                cursor = DBUpdateUtil.getDBReader(context).rawQuery("select name from lawschool", null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        universities.add(cursor.getString(cursor.getColumnIndex("name")));
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return universities;
        }

        jsonName = "LSATSchoolList";
        jsonKey = "info";

        String jsonData = Utility.loadJSONFromAsset(context, jsonName);

        // A missing or empty asset gives an empty list.
        if (TextUtils.isEmpty(jsonData)) {
            return universities;
        }

        try {
            // Expects an "info" array whose entries each hold a "name"; a bad entry stops the loop
            // but keeps the names added before it.
            JSONArray info = new JSONObject(jsonData).getJSONArray(jsonKey);

            for (int i = 0; i < info.length(); i++) {
                JSONObject singleInfo = info.getJSONObject(i);
                universities.add(singleInfo.getString("name"));
            }
        } catch (Exception ignored) {
        }

        return universities;
    }

    /**
     * Loads up the test dates for the default course ID.
     *
     * @param context The Context from which to retrieve resources.
     * @return The test date list.
     */
    public static ArrayList<String> getTestDates(Context context) {
        // 10 is passed as the course ID when none is given.
        return getTestDates(context, 10);
    }

    /**
     * Loads up the test dates for the selected course ID.  A null ID
     * results in an empty list; dates that cannot be parsed are skipped.
     *
     * @param context  The Context from which to retrieve resources.
     * @param courseID The course ID for which to retrieve test dates.
     * @return The test date list, or an empty list if the course ID is null.
     */
    public static ArrayList<String> getTestDates(Context context, Integer courseID) {
        ArrayList<String> testDates;

        if (courseID == null)
            return new ArrayList<String>();

        testDates = TestDatesDbUtil.getDates(context, courseID, false);

        // Both formatters use the device locale, so the month abbreviation in the output follows
        // it; parseSelectedDate parses with the same locale and pattern, which lets these strings
        // round-trip.
        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
        SimpleDateFormat outputFormatter = new SimpleDateFormat(EXAM_DATE_DISPLAY_FORMAT, java.util.Locale.getDefault());

        ArrayList<String> formattedDates = new ArrayList<>();

        // A date that fails to parse is dropped rather than failing the whole list.
        for (String date : testDates) {
            try {
                Date d = inputFormatter.parse(date);
                formattedDates.add(outputFormatter.format(d));
            } catch (ParseException e) { }
        }

        return formattedDates;
    }

    private static String parseSelectedDate(Context context, String date) throws ParseException {

        final String EXPECTED_FORMAT = "yyyy-MM-dd";

        SimpleDateFormat prevFormatter = new SimpleDateFormat(IntroManager.EXAM_DATE_DISPLAY_FORMAT, java.util.Locale.getDefault());
        SimpleDateFormat newFormatter = new SimpleDateFormat(EXPECTED_FORMAT, java.util.Locale.getDefault());

        Date d = prevFormatter.parse(date);
        return newFormatter.format(d);
    }

    private static void saveSelectedDate(Context context, String selectedTestDate, int newCourseSelection) {

        // Kept as the stored exam date when selectedTestDate does not match
        // EXAM_DATE_DISPLAY_FORMAT.
        String formattedDate = "2050-01-01";

        try {
            formattedDate = parseSelectedDate(context, selectedTestDate);
        } catch (ParseException ignored) {
        }

        // For LsatMax the date is stored without a course; otherwise it is stored for
        // newCourseSelection.
        if (Utility.isLsatMax()) {
            SharedPreferenceUtility.setExamDate(context, formattedDate);
        } else {
            SharedPreferenceUtility.setExamDate(context, formattedDate, newCourseSelection);
        }
    }

    public static void saveStudentInfo(Context context, String lawSchool, String gradYear,
                                       String estimateTargetScore,
                                       String examDate) {

        // Saved first under course 10, so the exam date is already stored even if parsing gradYear
        // below throws.
        saveSelectedDate(context, examDate, 10);

        lawSchool = lawSchool.trim();
        gradYear = gradYear.trim();

        SharedPreferences.Editor editor = SharedPreferenceUtility.getSPEditor(context);
        editor.putString(KEY_USER_LAW_SCHOOL, lawSchool);
        // gradYear must be an integer after trimming, otherwise NumberFormatException is thrown
        // and nothing from this editor is applied.
        editor.putInt(KEY_USER_GRAD_YEAR, Integer.parseInt(gradYear));
        editor.putString(KEY_USER_TARGET_SCORE, estimateTargetScore);
        editor.apply();
    }

    public static void saveStudentInfo(Context context, String lawSchool, String gradYear) {
        lawSchool = lawSchool.trim();
        gradYear = gradYear.trim();

        SharedPreferences.Editor editor = SharedPreferenceUtility.getSPEditor(context);
        editor.putString(KEY_USER_LAW_SCHOOL, lawSchool);
        // Same rule as above: a non-numeric gradYear throws before apply().
        editor.putInt(KEY_USER_GRAD_YEAR, Integer.parseInt(gradYear));
        editor.apply();
    }

    public static String getUserLawSchool(Context context) {
        return SharedPreferenceUtility.getSP(context).getString(KEY_USER_LAW_SCHOOL, "");
    }

    public static int getUserGradYear(Context context) {
        // 2021 is returned when no graduation year has been saved.
        return SharedPreferenceUtility.getSP(context).getInt(KEY_USER_GRAD_YEAR, 2021);
    }

    public static String getUserTargetScore(Context context) {
        // Falls back to the R.string.not_sure_yet text when no target score has been saved.
        return SharedPreferenceUtility.getSP(context)
                .getString(KEY_USER_TARGET_SCORE, context.getString(R.string.not_sure_yet));
    }

    public static void saveExamInfo(Context context, String state,
                                    int newCourseSelection, String examDate) {

        saveSelectedDate(context, examDate, newCourseSelection);

        SharedPreferenceUtility.setState(context, state);
        SharedPreferenceUtility.setCourseSelected(context, newCourseSelection);
        // The state is sent to IntercomAnalytics only when getUserId is not -1.
        if(SharedPreferenceUtility.getUserId(context) != -1)
        {
            IntercomAnalytics.tackState(state);
        }
    }

    /** Sets whether or not the user needs to enter in a phone num to proceed on login */
    public static void setNeedsPNum(Context context, boolean needsPNum) {

        SharedPreferenceUtility.getSPEditor(context).putBoolean(KEY_USER_NEEDS_PNUM, needsPNum).apply();
    }

    /** Returns whether or not the user needs to enter in a phone num to proceed on login */
    public static boolean getNeedsPNum(Context context) {
        // A null context reads as "no phone number needed".
        if (context == null)
            return false;
        return SharedPreferenceUtility.getSP(context).getBoolean(KEY_USER_NEEDS_PNUM, false);
    }

    public static void setPhoneNumVerificationComplete(Context context, String phoneNum) {

        // The phone is stored as verified before the needs-phone flag is cleared, then tagging and
        // the event follow.
        SharedPreferenceUtility.setVerificationPhone(context, true, phoneNum);
        IntroManager.setNeedsPNum(context, false);

        IntercomUtils.addIntercomTag(context, IntercomUtils.IntercomTag.KnownPhoneNum);
        SonarEventManager.triggerEvent(context, SonarEventManager.EventType.PhoneNumberInput);
    }

    public static void setRegistrationState(Context context, int registrationState) {
        SharedPreferenceUtility.getSPEditor(context).putInt(KEY_REGISTRATION_STATE, registrationState).apply();
    }

    public static int getRegistrationState(Context context) {
        // 0 is returned when no registration state has been saved.
        return SharedPreferenceUtility.getSP(context).getInt(KEY_REGISTRATION_STATE, 0);
    }

    // Keep track of which intro pages we've viewed and animated already
    // This way we can prevent duplicate animation when going back and forth between pages
    private static HashSet<Integer> sAnimatedIntroPages = new HashSet<>();

    public static void addIntroPageAnimated(int view){
        // Adding a page already in the set has no effect.
        sAnimatedIntroPages.add(view);
    }

    public static boolean isPageAnimated(int view){
        return sAnimatedIntroPages.contains(view);
    }


    public interface TextWatcher {
        void changeState(boolean trueOrFalse);
    }

}
