/*
 * Stores and reads app settings and user data in one private SharedPreferences file through static
 * setter and getter pairs. Each call opens the preferences from the Context it is given, writes
 * through an Editor finished with apply(), and reads with a fixed default per key, so a value read
 * before any write comes back as that default. Most methods reassign the shared static sp field
 * before using it, so none relies on what an earlier call left there. Some keys are built per
 * item: exam dates per course id, download marks per package id, and caller-chosen keys for launch
 * and tracking flags. Download marks hold a timestamp string, and updatePackageIDDownloaded
 * removes the ones it finds more than 30 days old.
 */
package com.daldevel.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldevel.section_course_flow.model.FilterOption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds no instance state; every member is static and every method needs a Context except where it
 * checks for null itself.
 */
public class SharedPreferenceUtility {

    private static String TAG = "SharedPreferenceUtility";

    /**
     * Prefix for download-mark keys; the package id is appended, so id 42 gives the key
     * "PACKAGE_ID_DOWNLOADED_42" in both setPackageIdDownloaded and updatePackageIDDownloaded.
     */
    private static final String PACKAGE_ID_DOWNLOADED = "PACKAGE_ID_DOWNLOADED_";

    public static final String SYSTEM_BUILD = "0.0.1";
    public static final String SYSTEM_VERSION = "0.0.1";
    /**
     * Public keys for sync timestamps; the matching getters below return the string "1970 01 01
     * 01:01:01" when a key has never been written, and the setters store whatever string they
     * receive without checking it.
     */
    public static final String TIMESTAMP_ANSWERED = "TIMESTAMP_ANSWERED";
    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String TIMESTAMP_ANSWERED_TIME = "TIMESTAMP_ANSWERED_TIME";
    public static final String TIMESTAMP_FLASH = "TIMESTAMP_FLASH";
    public static final String TIMESTAMP_FLAGGED = "TIMESTAMP_FLAGGED";
    public static final String TIMESTAMP_LECTURE = "TIMESTAMP_LECTURE";
    public static final String TIMESTAMP_MC_HIGHLIGHTS = "TIMESTAMP_MC_HIGHLIGHTS";
    public static final String TIMESTAMP_HIGHLIGHTS_BRIDGE = "TIMESTAMP_HIGHLIGHTS_BRIDGE";

    /**
     * Sentinel default for download-mark lookups; any stored value other than this exact string
     * counts as a mark.
     */
    private static final String ERROR_DATE_NOT_FOUND = "dateNotFound";

    /**
     * Every accessor opens this one file in MODE_PRIVATE, so all keys share one namespace,
     * including the caller-chosen keys passed to isFirstLaunch and setTrackFirstTimeEvent.
     */
    private static final String PREFS_NAME = "MyPrefsFile";

    private static final String KEY_USER_ID = "KEY_USER_ID";
    private static final String KEY_COURSE_SELECTED = "KEY_COURSE_SELECTED_BARMAX";
    private static final String KEY_TYPE_LOGIN = "KEY_TYPE_LOGIN";
    private static final String KEY_BARMAX_STATE = "KEY_BARMAX_STATE";
    private static final String KEY_FONT_OPTIONS_TEXT_FONT = "KEY_FONT_OPTIONS_TEXT_FONT";
    private static final String KEY_FONT_OPTIONS_TEXT_SIZE = "KEY_FONT_OPTIONS_TEXT_SIZE";
    private static final String KEY_USER_LOGGED_IN = "KEY_USER_LOGGED_IN";
    private static final String KEY_USER_EMAIL = "KEY_USER_EMAIL";
    private static final String KEY_USER_NAME = "KEY_USER_NAME";
    private static final String KEY_LAST_NAME = "KEY_LAST_NAME";
    private static final String KEY_FIRST_NAME = "KEY_FIRST_NAME";
    private static final String KEY_EXAM_DATE = "EXAM_DATE";
    private static final String KEY_IMAGE = "KEY_IMAGE";
    private static final String KEY_AMAZON_STORE = "KEY_AMAZON_STORE";
    private static final String KEY_SUBSCRIBED_BOOL = "SUBSCRIBED_BOOL";
    private static final String KEY_SECURITY_ENDPOINT_RESPONSE = "KEY_SECURITY_ENDPOINT_RESPONSE";
    private static final String PICTURE_SIZE = "PICTURE_SIZE";
    private static final String KEY_LECTURE_FILES = "lecture_files";
    private static final String KEY_DAILY_DRILLS_ENABLED = "KEY_DAILY_DRILLS_ENABLED";
    private static final String KEY_NOTIFICATIONS_ENABLED = "KEY_NOTIFICATIONS_ENABLED";
    private static final String KEY_LAST_DAY_DAILY_DRILLS = "KEY_LAST_DAY_DAILY_DRILLS";
    private static final String KEY_LAST_DAILY_DRILLS = "KEY_LAST_DAILY_DRILLS";
    private static final String KEY_VERIFICATION_PHONE = "KEY_VERIFICATION_PHONE";
    private static final String KEY_VERIFIED_PHONENUM = "KEY_VERIFIED_PHONE_NUMBER";
    private static final String KEY_INSTALL_INTERCOM = "KEY_INSTALL_INTERCOM";
    private static final String KEY_SUBSCRIBED_TO_ECONOMIST = "KEY_SUBSCRIBED_TO_ECONOMIST";
    private static final String KEY_NUM_ACTIVE_MESSAGES = "KEY_NUM_ACTIVE_MESSAGES";

    private static final String KEY_ACCOMMODATION_TIMER_VALUE = "KEY_ACCOMMODATION_TIMER_VALUE";
    /**
     * Shared by nearly every method and overwritten on each call; it always ends up pointing at
     * the same PREFS_NAME file.
     */
    private static SharedPreferences sp;

    /**
     * Returns the same preferences file the other methods use, for callers that need a key this
     * class has no accessor for.
     */
    public static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(SharedPreferenceUtility.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A fresh Editor each call; changes made on it are kept only once the caller calls apply() or
     * commit().
     */
    public static SharedPreferences.Editor getSPEditor(Context context) {
        return getSP(context).edit();
    }

    public static void setUserId(Context context, int val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_USER_ID, val);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        editor.apply();
    }

    public static int getUserId(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 is returned when no user id has been stored.
        return sp.getInt(KEY_USER_ID, -1);
    }

    public static void setFontOptionTextFont(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_FONT_OPTIONS_TEXT_FONT, val);
        editor.apply();
    }

    public static String getFontOptionTextFont(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to the font name "museo_sans" until a font is chosen.
        return sp.getString(KEY_FONT_OPTIONS_TEXT_FONT, "museo_sans");
    }

    public static void setFontOptionTextSize(Context context, int val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_FONT_OPTIONS_TEXT_SIZE, val);
        editor.apply();
    }

    public static int getFontOptionTextSize(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to size 16 until a size is chosen.
        return sp.getInt(KEY_FONT_OPTIONS_TEXT_SIZE, 16);
    }

    public static void setCourseSelected(Context context, int val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_COURSE_SELECTED, val);
        editor.apply();
    }

    public static int getCourseSelected(Context context) {
        // With no Context the stored value cannot be read, so a fixed answer is returned: 10 when
        // Utility.isLsatMax() is true, otherwise -1, the same value as "nothing stored".
        if (context == null && Utility.isLsatMax()) {
            return 10;
        } else if (context == null) {
            return -1;
        }

        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getInt(KEY_COURSE_SELECTED, -1);
    }

    public static void setState(Context context, String state) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_BARMAX_STATE, state);
        editor.apply();
    }

    public static String getState(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_BARMAX_STATE, null);
    }

    public static void setTypeLogin(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SharedPreferenceUtility.KEY_TYPE_LOGIN, val);
        editor.apply();
    }

    public static String getTypeLogin(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to "existing_student" when no login type has been saved.
        return sp.getString(SharedPreferenceUtility.KEY_TYPE_LOGIN, "existing_student");
    }


    /**
     * val is a boxed Boolean; passing null throws NullPointerException when it is unboxed for
     * putBoolean.
     */
    public static void setDailyDrillsEnabled(Context context, Boolean val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_DAILY_DRILLS_ENABLED, val);
        editor.apply();
    }

    public static boolean getDailyDrillsEnabled(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so drills count as enabled until turned off.
        return sp.getBoolean(KEY_DAILY_DRILLS_ENABLED, true);
    }

    public static void setNotificationsEnabled(Context context, boolean enabled) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled);
        editor.apply();
    }

    public static boolean getNotificationsEnabled(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            // This read only probes the stored type; its result is discarded, and getBoolean
            // throws ClassCastException when the key holds an int.
            sp.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
        } catch (ClassCastException ce) {
            // The flag may be stored as an int; rewrite it as a boolean
            setNotificationsEnabled(context, sp.getInt(KEY_NOTIFICATIONS_ENABLED, 1) == 1);
        }
        // After the catch has rewritten the key, apply() has already updated memory, so this read
        // sees the boolean; for example a stored int 0 becomes false and false is returned, while
        // an int 1 yields true.
        return sp.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    public static void setLastDayDailyDrills(Context context, long day) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(KEY_LAST_DAY_DAILY_DRILLS, day);
        editor.apply();
    }

    public static long getLastDayDailyDrills(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 is returned when no day has been saved.
        return sp.getLong(KEY_LAST_DAY_DAILY_DRILLS, 0);
    }

    public static void setLastDailyDrills(Context context, int day) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int dayValue = sp.getInt(KEY_LAST_DAILY_DRILLS, 0);
        // The stored value only moves forward, except that 0 always resets it: with 5 stored, day
        // 3 is ignored, day 7 replaces it, and day 0 sets it back to 0.
        if (day > dayValue || day == 0) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(KEY_LAST_DAILY_DRILLS, day);
            editor.apply();
        }
    }

    public static int getLastDailyDrills(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getInt(KEY_LAST_DAILY_DRILLS, 0);
    }

    public static void setVerificationPhone(Context context, boolean status, String phoneNumber) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_VERIFICATION_PHONE, status);
        // Numbers shorter than 11 characters with no "+" get a leading "1", so "2345678901" is
        // stored as "12345678901", while "+2345678901" or an 11-character number is stored as
        // given; a null number throws NullPointerException here.
        editor.putString(KEY_VERIFIED_PHONENUM, phoneNumber.length() < 11 && !phoneNumber.contains("+") ? "1" + phoneNumber : phoneNumber);
        editor.apply();
    }

    public static boolean isVerificationPhone(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_VERIFICATION_PHONE, false);
    }

    public static String getVerifiedPhoneNumber(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no number has been stored.
        return sp.getString(KEY_VERIFIED_PHONENUM, "");
    }

    public static void setInstallIntercom(Context context, boolean status) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_INSTALL_INTERCOM, status);
        editor.apply();
    }

    public static boolean isInstallIntercom(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_INSTALL_INTERCOM, false);
    }


    public static void setLoggedIn(Context context, Boolean val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_USER_LOGGED_IN, val);
        editor.apply();
    }

    public static boolean isUserLoggedIn(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_USER_LOGGED_IN, false);
    }

    public static void setUserEmail(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_USER_EMAIL, val);
        editor.apply();
    }

    public static String getUserEmail(Context context) {
        // A null Context yields null instead of throwing, matching the default used when no email
        // is stored.
        if (context == null) {
            return null;
        }
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_USER_EMAIL, null);
    }


    public static void setUserName(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_USER_NAME, val);
        editor.apply();
    }

    public static String getUserName(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_USER_NAME, "");
    }

    public static void setLastName(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_LAST_NAME, val);
        editor.apply();
    }

    public static String getLastName(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String lastName = sp.getString(KEY_LAST_NAME, "");
        if (lastName.length() > 0) {
            // Returns everything after the first space, so a stored "A B C" gives "B C"; a value
            // without a space, or an empty one, comes back unchanged.
            return lastName.contains(" ") ? lastName.substring(lastName.indexOf(" ") + 1) : lastName;
        } else {
            return lastName;
        }
    }

    public static void setFirstName(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_FIRST_NAME, val);
        editor.apply();
    }

    public static String getFirstName(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Despite the variable's name this holds the stored first name.
        String lastName = sp.getString(KEY_FIRST_NAME, "");
        if (lastName.length() > 0) {
            // Keeps only the text before the first space, so a stored "A B C" gives "A"; a value
            // with no space is returned whole.
            return lastName.contains(" ") ? lastName.substring(0, lastName.indexOf(" ")) : lastName;
        } else {
            return lastName;
        }
    }

    public static void setExamDate(Context context, String val, int idCourse) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Each course gets its own key, such as "EXAM_DATE_3" for course 3, kept apart from the
        // unsuffixed key written by the two-argument overload.
        editor.putString(KEY_EXAM_DATE + "_" + idCourse, val);
        editor.apply();
    }

    public static String getExamDate(Context context, int idCourse) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // null means no exam date was saved for that course.
        return sp.getString(KEY_EXAM_DATE + "_" + idCourse, null);
    }

    public static void setExamDate(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Writes the unsuffixed "EXAM_DATE" key read by getExamDate(Context); per-course dates are
        // left alone.
        editor.putString(KEY_EXAM_DATE, val);
        editor.apply();
    }
    public static boolean getSabbathSelected(Context context){
        // The key is a literal rather than a constant; setSabbathSelected must keep using the
        // identical string for the two to stay paired.
        return getSP(context).getBoolean("sabbath_selected", false);
    }
    public static void setSabbathSelected(Context context, boolean isChecked){
        SharedPreferences.Editor editor = getSPEditor(context);
        editor.putBoolean("sabbath_selected", isChecked);
        editor.apply();
    }
    public static String getExamDate(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads only the unsuffixed key, so dates saved per course are not seen here; null when
        // unset.
        return sp.getString(KEY_EXAM_DATE, null);
    }

    public static void setSubscribedBool(Context context, boolean val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_SUBSCRIBED_BOOL, val);
        editor.apply();
    }

    public static String getImageURLOrPath(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns whatever string setImageURL last stored, or null if none was stored.
        return sp.getString(KEY_IMAGE, null);
    }

    public static void setImageURL(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_IMAGE, val);
        editor.apply();
    }


    public static boolean isAmazonStore(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the flag has never been set.
        return sp.getBoolean(KEY_AMAZON_STORE, false);
    }

    public static void setAmazonStore(Context context, Boolean val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_AMAZON_STORE, val);
        editor.apply();
    }

    public static void setSecurityEndpointResponse(Context context, String response) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_SECURITY_ENDPOINT_RESPONSE, response);
        editor.apply();
    }

    public static String getSecurityEndpointResponse(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when nothing has been stored.
        return sp.getString(KEY_SECURITY_ENDPOINT_RESPONSE, "");
    }


    public static void setTimeStampAnswered(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TIMESTAMP_ANSWERED, val);
        editor.apply();
    }

    public static String getTimeStampLecture(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Default used when no lecture timestamp has been saved yet; the same string serves as
        // default for every timestamp key.
        return sp.getString(TIMESTAMP_LECTURE, "1970 01 01 01:01:01");
    }

    public static void setTimestampLecture(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TIMESTAMP_LECTURE, val);
        editor.apply();
    }

    public static String getTimeStampAnswered(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(TIMESTAMP_ANSWERED, "1970 01 01 01:01:01");
    }

    public static void setTimeStampFlash(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TIMESTAMP_FLASH, val);
        editor.apply();
    }

    public static String getTimeStampFlash(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(TIMESTAMP_FLASH, "1970 01 01 01:01:01");
    }

    public static int getPictureSize(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 390 whenever the key has not been written.
        return sp.getInt(PICTURE_SIZE, 390);
    }

    public static boolean isFirstLaunch(Context context, String key) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An absent key reads as true; once setFirstLaunch runs with the same key it reads false.
        return sp.getBoolean(key, true);
    }

    public static void setFirstLaunch(Context context, String key) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Always writes false, so this pair only flips a flag one way.
        editor.putBoolean(key, false);
        editor.apply();
    }

    public static void setLectureFiles(Context context, JSONArray lectures_array) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stores the array's JSON text; a null array throws NullPointerException on toString().
        editor.putString(KEY_LECTURE_FILES, lectures_array.toString());
        editor.apply();
    }

    public static JSONArray getLectureFiles(Context context) {
        JSONArray lecturesArray = null;
        // Returns null when the Context is null, when nothing is stored, or when the stored text
        // is not a valid JSON array, in which case the stack trace is printed.
        if (context != null) {
            sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                try {
                    if (sp.getString(KEY_LECTURE_FILES, null) != null) {
                        lecturesArray = new JSONArray(sp.getString(KEY_LECTURE_FILES, null));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return lecturesArray;
    }

    public static boolean isTrackFirstTimeEvent(Context context, String key) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Unlike isFirstLaunch, an absent key reads as false here.
        return sp.getBoolean(key, false);
    }

    public static void setTrackFirstTimeEvent(Context context, String key, boolean value) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Writes any boolean to a caller-chosen key, so the same key used with isFirstLaunch would
        // be changed too.
        editor.putBoolean(key, value);
        editor.apply();
    }


    public static void setFilterSelected(Context context, int activeFilter) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The key is a literal; getFilterSelected reads the identical string.
        editor.putInt("active-filter", activeFilter);
        editor.apply();
    }

    public static int getFilterSelected(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("active-filter", FilterOption.FULL_COURSE.getFilterCode());
    }

    public static void setActiveEconomistSubscriptionStatus(Context context) {
        SharedPreferences.Editor spEditor = getSP(context).edit();
        // Only ever stores true; no parameter lets a caller set it to false.
        spEditor.putBoolean(KEY_SUBSCRIBED_TO_ECONOMIST, true);
        spEditor.apply();
    }

    public static boolean getActiveEconomistSubscriptionStatus(Context context) {
        // false when the flag has never been set.
        return getSP(context).getBoolean(KEY_SUBSCRIBED_TO_ECONOMIST, false);
    }

    public static String getTimeStampAnsweredTime(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(TIMESTAMP_ANSWERED_TIME, "1970 01 01 01:01:01");
    }

    public static void setTimeStampAnsweredTime(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TIMESTAMP_ANSWERED_TIME, val);
        editor.apply();
    }

    public static String getTimeStampFlagged(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(TIMESTAMP_FLAGGED, "1970 01 01 01:01:01");
    }

    public static void setTimeStampFlagged(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TIMESTAMP_FLAGGED, val);
        editor.apply();
    }

    public static String getTimestampMcHighlights(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(TIMESTAMP_MC_HIGHLIGHTS, "1970 01 01 01:01:01");
    }

    public static void setTimestampMcHighlights(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TIMESTAMP_MC_HIGHLIGHTS, val);
        editor.apply();
    }

    public static String getTimestampHighlightsBridge(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(TIMESTAMP_HIGHLIGHTS_BRIDGE, "1970 01 01 01:01:01");
    }

    public static void setTimestampHighlightsBridge(Context context, String val) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TIMESTAMP_HIGHLIGHTS_BRIDGE, val);
        editor.apply();
    }

    public static void setPackageIdDownloaded(Context context, String packageID) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = PACKAGE_ID_DOWNLOADED + packageID;
        SharedPreferences.Editor editor = sp.edit();
        // The mark's value is the current GMT timestamp string; updatePackageIDDownloaded later
        // parses it with the pattern "yyyy MM dd HH:mm:ss", so the two must agree.
        editor.putString(key, Utility.getGMTTimestamp());
        editor.apply();
    }

    public static boolean getPackageIdDownloaded(Context context, String packageID) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = PACKAGE_ID_DOWNLOADED + packageID;
        boolean isDownloaded = false;
        // Only the presence of a mark matters here; its timestamp is not checked, so an old mark
        // still reads as downloaded until it is removed.
        if (!sp.getString(key, ERROR_DATE_NOT_FOUND).equals(ERROR_DATE_NOT_FOUND)) {
            isDownloaded = true;
        }
        return isDownloaded;
    }

    public static void setAccommodationTimerValue(Context context, int val){
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_ACCOMMODATION_TIMER_VALUE, val);
        editor.apply();
    }

    public static int getAccommodationTimerValue(Context context){
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 is returned when no timer value has been saved.
        return sp.getInt(KEY_ACCOMMODATION_TIMER_VALUE, 0);
    }

    // Removes download marks that are more than 30 days old
    public static void updatePackageIDDownloaded(Context context, List<Integer> packageIdList) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One Editor collects every removal made in the loop below.
        SharedPreferences.Editor editor = sp.edit();

        Date currentDate = null;

        // Both the current time and each stored mark are parsed with this same formatter, so they
        // are compared on equal terms.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
        try {
            // If parsing fails, the stack trace is printed and currentDate stays null.
            currentDate = sdf.parse(Utility.getGMTTimestamp());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Each Integer is unboxed, so a null entry throws NullPointerException; id 42 builds the
        // key "PACKAGE_ID_DOWNLOADED_42", matching setPackageIdDownloaded called with "42".
        for (int packageID : packageIdList) {
            String key = PACKAGE_ID_DOWNLOADED + packageID;
            String dateStr = sp.getString(key, ERROR_DATE_NOT_FOUND);
            // Ids with no stored mark are skipped.
            if (!dateStr.equals(ERROR_DATE_NOT_FOUND)) {
                Date date = null;
                try {
                    // A mark that does not match the pattern leaves date as null after printing
                    // the stack trace.
                    date = sdf.parse(dateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The limit is strict: a Utility.daysBetween result of 31 removes the mark and 30
                // keeps it.
                if (Utility.daysBetween(currentDate, date) > 30) {
                    editor.remove(key);
                    // Applying inside the loop writes this removal together with any made before
                    // it.
                    editor.apply();
                }
            }
        }
    }

    public static void saveNumActiveMessages(Context context, int activeMessages) {
        SharedPreferences.Editor spEditor = getSPEditor(context);
        spEditor.putInt(KEY_NUM_ACTIVE_MESSAGES, activeMessages);
        // Overwrites the previous count; getNumActiveMessages returns 0 until a count is saved.
        spEditor.apply();
    }

    public static int getNumActiveMessages(Context context) {
        return getSP(context).getInt(KEY_NUM_ACTIVE_MESSAGES, 0);
    }


}
