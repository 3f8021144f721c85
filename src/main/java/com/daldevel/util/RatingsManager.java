/*
 * Decides when to prompt for an app store review, using counters and timestamps kept in shared
 * preferences through SharedPreferenceUtility. requestToReview counts an app open and, after at
 * least 10 opens and 25 days since the first logged open date, passes to attempToRequestReview.
 * requestReview passes to it the first time a given action reaches 90 percent progress.
 * attempToRequestReview enforces a 30-day gap between prompts and records the prompt time. Dates
 * are stored as UTC strings in one fixed pattern and parsed back into Date objects.
 */
package com.daldevel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class RatingsManager {

    /**
     * Minimum number of counted opens before requestToReview can return true.
     */
    private static final int APP_OPEN_THRESHOLD = 10;
    private static final String KEY_APP_OPENED_COUNT = "KEY_APP_OPENED_COUNT";
    private static final String KEY_LAST_REQUEST_DATE = "KEY_LAST_REQUEST_DATE";
    private static final String DATE_LOG_PATTERN = "dd-MM-yyyy HH:mm:ss";
    private static final String KEY_ACTIONS_COMPLETE = "KEY_ACTIONS_COMPLETE";
    private static final String KEY_LAST_APP_OPEN_DATE_LOGGED = "KEY_LAST_APP_OPEN_DATE_LOGGED";

    /**
     * Requests a request for users to review the app in the app store.
     * Rules applied:
     * - can be triggered every 30 days only.
     * - app needs to be opened at least 10times
     * - App needs to be used for 25days
     *
     * @param context required to determine the user hasnt requested already.
     */
    public static boolean requestToReview(Context context) {
        // The count is raised before it is read, so the tenth call is the first that can pass the
        // threshold.
        increaseAppOpenedCount(context);
        int openTimesCount = getAppOpenedCount(context);
        Date lastAppOpenDate = getAppOpenDateLogged(context);

        // The first call only stores the current time as the start date and returns false; the
        // 25-day window is measured from that stored time, which later calls never overwrite.
        if (lastAppOpenDate == null) {
            updateAppOpenDateLogged(context);
            return false;
        }

        // abs counts a clock set backwards as elapsed time; DAYS.convert truncates, so 24 days and
        // 23 hours gives 24.
        long diff = Math.abs(new Date().getTime() - lastAppOpenDate.getTime());
        long diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        // check the open app conditions
        if (openTimesCount >= APP_OPEN_THRESHOLD && diffInDays >= 25) {
            return attempToRequestReview(context);
        }

        return false;
    }

    /**
     * If it has been more than 30 days since he last request: The user will be asked to review the app on the stores
     */
    public static boolean attempToRequestReview(Context context) {
        // When no earlier prompt is stored, or its date fails to parse, the gap check is skipped
        // and a prompt is allowed.
        Date lastRequestDate = getLastReviewRequestDate(context);
        if (lastRequestDate != null) {
            long diff = Math.abs(new Date().getTime() - lastRequestDate.getTime());
            long diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            if (diffInDays < 30) {
                return false;
            }
        }

        // Recording the time before returning true starts the next 30-day gap, so an immediate
        // second call returns false.
        updateLastReviewRequestDate(context);
        return true;
    }

    /**
     * Allows a prompt at most once per actionId, the first time progress reaches 90 or more, and
     * -1 means no action. The action is recorded and the event logged before the 30-day gap check,
     * so if that check blocks the prompt, the same action never tries again.
     */
    public static boolean requestReview(Context context, int actionId, double progress) {
        if (actionId == -1) {
            return false;
        }

        boolean hasReachedThreshold = progress >= 90;
        boolean isActionComplete = checkActionComplete(context, actionId);

        if (!isActionComplete && hasReachedThreshold) {
            addActionComplete(context, actionId);

            AppsFlyerManager.logCompletedModuleEvent(context);

            return attempToRequestReview(context);
        }

        return false;
    }

    private static int getAppOpenedCount(Context context) {
        return SharedPreferenceUtility.getSP(context).getInt(KEY_APP_OPENED_COUNT, 0);
    }

    private static void increaseAppOpenedCount(Context context) {
        int currentCount = getAppOpenedCount(context);
        SharedPreferences.Editor editor = SharedPreferenceUtility.getSPEditor(context);
        editor.putInt(KEY_APP_OPENED_COUNT, currentCount + 1);
        // commit writes synchronously before returning.
        editor.commit();
    }

    private static Date getLastReviewRequestDate(Context context) {
        String dateString = SharedPreferenceUtility.getSP(context).getString(KEY_LAST_REQUEST_DATE, "");

        if (dateString.equals("")) {
            return null; // return null for no last request date stored
        }

        // The stored string carries no zone, so it is parsed as UTC to match the writer.
        SimpleDateFormat pstFormat = new SimpleDateFormat(DATE_LOG_PATTERN);
        pstFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try {
            Date utcDate = pstFormat.parse(dateString);

            SimpleDateFormat localFormat = new SimpleDateFormat(DATE_LOG_PATTERN);
            localFormat.setTimeZone(TimeZone.getDefault());
            // Formatting and re-parsing in the default zone gives back the instant read from UTC,
            // to the second.
            date = localFormat.parse(localFormat.format(utcDate));
        } catch (ParseException e) {
            // A parse failure leaves date null, which callers treat like no stored date.
            Log.e("Date Parsing", ": Error parsing last request date string saved in shared preferences");
        }

        return date;
    }

    private static void updateLastReviewRequestDate(Context context) {
        // Stored in UTC to the second, so the day difference does not depend on the device's zone.
        SimpleDateFormat pstFormat = new SimpleDateFormat(DATE_LOG_PATTERN);
        pstFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentTimeStamp = pstFormat.format(new Date());

        SharedPreferences.Editor editor = SharedPreferenceUtility.getSPEditor(context);
        editor.putString(KEY_LAST_REQUEST_DATE, currentTimeStamp);
        editor.commit();
    }

    private static Date getAppOpenDateLogged(Context context) {
        String dateString = SharedPreferenceUtility.getSP(context).getString(KEY_LAST_APP_OPEN_DATE_LOGGED, "");

        if (dateString.equals("")) {
            return null; // return null for no app open date stored
        }

        SimpleDateFormat pstFormat = new SimpleDateFormat(DATE_LOG_PATTERN);
        pstFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try {
            Date utcDate = pstFormat.parse(dateString);

            SimpleDateFormat localFormat = new SimpleDateFormat(DATE_LOG_PATTERN);
            localFormat.setTimeZone(TimeZone.getDefault());
            date = localFormat.parse(localFormat.format(utcDate));
        } catch (ParseException e) {
            Log.e("Date Parsing", ": Error parsing app open date string saved in shared preferences");
        }

        return date;
    }

    private static void updateAppOpenDateLogged(Context context) {
        SimpleDateFormat pstFormat = new SimpleDateFormat(DATE_LOG_PATTERN);
        pstFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentTimeStamp = pstFormat.format(new Date());

        SharedPreferences.Editor editor = SharedPreferenceUtility.getSP(context).edit();
        editor.putString(KEY_LAST_APP_OPEN_DATE_LOGGED, currentTimeStamp);
        // apply writes to disk in the background, but the new value is readable at once.
        editor.apply();
    }

    /**
     * The packageId argument receives the actionId from requestReview; IDs are stored as decimal
     * strings.
     */
    private static boolean checkActionComplete(Context context, int packageId) {
        Set<String> stringSet = SharedPreferenceUtility.getSP(context).getStringSet(KEY_ACTIONS_COMPLETE, null);

        if (stringSet != null) {
            return stringSet.contains(Integer.toString(packageId));
        }

        return false;
    }

    private static void addActionComplete(Context context, int packageId) {
        SharedPreferences preferences = SharedPreferenceUtility.getSP(context);
        // copy the stored set; the instance returned by SharedPreferences must not be modified
        Set<String> stringSet = new HashSet<String>(SharedPreferenceUtility.getSP(context).getStringSet(KEY_ACTIONS_COMPLETE, new HashSet<String>()));

        stringSet.add(Integer.toString(packageId));

        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(KEY_ACTIONS_COMPLETE, stringSet);
        editor.apply();
    }
}
