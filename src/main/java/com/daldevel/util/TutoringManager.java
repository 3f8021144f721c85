/*
 * Supplies booking choices for tutoring sessions: up to 30 selectable dates, 48 half-hour time
 * slots and the tutoring packages read from the local database, with built-in defaults. It also
 * saves tutoring state from the Tutoring singleton as JSON in shared preferences. The time methods
 * share the static allPossibleTimeSlots list, so start or end times must be fetched before
 * getTimeSlotByIndex. Each mutator changes the singleton in memory and then rewrites the whole
 * JSON object. The paid-tutoring flag is a separate boolean preference.
 */
package com.daldevel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.daldevel.model.tutoring_model.Package;
import com.daldevel.model.tutoring_model.PackageOption;
import com.daldevel.model.tutoring_model.TutorSession;
import com.daldevel.model.tutoring_model.Tutoring;
import com.daldevel.util.database.DBUpdateUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TutoringManager {
    /**
     * Stored as its own boolean preference, outside the JSON tutoring object.
     */
    public static final String KEY_IS_PAID_TUTORING = "KEY_IS_PAID_TUTORING";
    private static final String KEY_TUTORING = "Tutoring_object";
    /**
     * Column names of the packages table read by getTutorPackages.
     */
    private static final String PACKAGE_ID = "id";
    private static final String PACKAGE_NAME = "name";
    private static final String PACKAGE_TYPE = "type";
    private static final String PACKAGE_DESCRIPTION = "description";
    private static final String PACKAGE_PRICE = "price";

    /**
     * Gives labels such as "Tue Mar 04" in an English locale; names follow the device locale.
     */
    private static final String DATE_DISPLAY_FORMAT = "EEE MMM dd";
    public final static String DESIRED_DATE_PARSE_FORMAT = "yyyy-MM-dd";
    public final static String DESIRED_DATE_SAVE_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Number of consecutive days offered, counting the first bookable day.
     */
    private static final int NUM_OF_AVAILABLE_DATES = 30;
    // first session can be booked for tomorrow. This offset is changed to 2 from
    // 10pm Pacific time on
    private static int startDayOffset = 1;

    /**
     * 24 hours times two half-hour slots; must match the loop in getAvailableStartTimes.
     */
    private static final int NUM_OF_TIMESLOTS = 48;
    /**
     * Rebuilt by getAvailableStartTimes, so list index i matches entry i of the returned times
     * array; empty until that first runs.
     */
    private static ArrayList<TimeSlot> allPossibleTimeSlots = new ArrayList<>();

    public static final int MIN_HOURLY_PACKAGE_HOURS = 2;
    public static final int MAX_HOURLY_PACKAGE_HOURS = 7;
    // number of 30 minute slots the end times are shifted from the start times
    public static final int END_TIMES_OFFSET = MIN_HOURLY_PACKAGE_HOURS;

    /**
     * Stored minutes become fractional hours, e.g. 150 gives 2.5 and shows "2.5", while 120 shows
     * "2".
     */
    public static String getHoursAvailableText(Context context) {
        int minutes = Tutoring.getInstance(context).getTimeAvailable();
        return formatDuration(minutes / 60.0);
    }

    /**
     * Uses the locale's default decimal pattern, so whole numbers print without a separator or
     * fraction digits.
     */
    public static String formatDuration(double hours) {
        DecimalFormat format = new DecimalFormat();
        format.setDecimalSeparatorAlwaysShown(false);
        return format.format(hours);
    }

    /**
     * True only for a strictly positive minute count.
     */
    public static Boolean hasHoursAvailable(Context context) {
        return Tutoring.getInstance(context).getTimeAvailable() > 0;
    }

    /**
     * The hour is read in Pacific time whatever the device zone; the result goes into the static
     * offset read by getAvailableDates.
     */
    private static void setStartOffset() {
        Calendar pstCalendar = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
        // current hour of the day in Pacific time
        int hour = pstCalendar.get(Calendar.HOUR_OF_DAY);
        // from 10pm on, start date should be the day after tomorrow
        startDayOffset = hour > 21 ? 2 : 1;
    }
    /**
     * At 22:30 Pacific the offset is 2, so dates[0] is the formatted day after tomorrow and
     * dates[29] is 31 days ahead; the calendar itself runs in the device zone.
     */
    public static String[] getAvailableDates() {

        setStartOffset();
        String[] dates = new String[NUM_OF_AVAILABLE_DATES];
        // current time in the phone's local time
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, startDayOffset);
        // The "Tomorrow" label is used only when the first date really is tomorrow.
        dates[0] = startDayOffset == 1 ? "Tomorrow" : getDateInDisplayFormat(calendar);
        for (int i = 1; i < NUM_OF_AVAILABLE_DATES; i++) {
            calendar.add(Calendar.DATE, 1);
            dates[i] = getDateInDisplayFormat(calendar);
        }

        return dates;
    }

    private static String getDateInDisplayFormat(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_DISPLAY_FORMAT, Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public static String[] getAvailableStartTimes() {
        // A fresh list keeps repeated calls from appending a second set of 48 slots.
        allPossibleTimeSlots = new ArrayList<>();
        String[] times = new String[NUM_OF_TIMESLOTS];
        int index = 0;
        for (int hour = 0; hour < 24; hour++) {
            allPossibleTimeSlots.add(new TimeSlot(hour, 0));
            times[index++] = allPossibleTimeSlots.get(allPossibleTimeSlots.size() - 1).description;
            allPossibleTimeSlots.add(new TimeSlot(hour, 30));
            times[index++] = allPossibleTimeSlots.get(allPossibleTimeSlots.size() - 1).description;
        }

        return times;
    }

    // End times are the start times without the first END_TIMES_OFFSET slots
    public static String[] getAvailableEndTimes() {
        String[] startTimes = getAvailableStartTimes();
        // From 48 start times this copies indices 2 to 47, giving 46 entries that begin at
        // "1:00AM"; end index i matches slot i + END_TIMES_OFFSET in the rebuilt list.
        return Arrays.copyOfRange(startTimes, END_TIMES_OFFSET, startTimes.length);
    }

    public static TimeSlot getTimeSlotByIndex(int index) {
        // The index must fit the list from the latest start or end times call; on an empty list
        // this throws.
        return allPossibleTimeSlots.get(index);
    }

    public static class TimeSlot {

        public int getHour() {
            return hour;
        }

        public int getMinutes() {
            return minutes;
        }

        public String getDescription() {
            return description;
        }

        private int hour;
        private int minutes;
        private String description;

        TimeSlot(int hour, int minutes) {
            this.hour = hour;
            this.minutes = minutes;
            String min = String.format(Locale.getDefault(), "%02d", this.minutes);
            // Builds a 12-hour label with no space before the suffix: (0,30) gives "12:30AM",
            // (12,0) gives "12:00PM" and (13,0) gives "1:00PM".
            if (this.hour == 0)
                description = "12" + ":" + min + "AM" ;
            else if (this.hour == 12)
                description = "12" + ":" + min + "PM" ;
            else if (this.hour > 12)
                description = hour - 12 + ":" + min + "PM" ;
            else
                description = hour + ":" + min + "AM";
        }
    }

    // returns an array of tutor packages.
    // 10 hrs basic: '2295', 20 hrs complete: '4495', 30 hrs in-depth: '6495'
    // the returned array always holds 4 packages
    public static ArrayList<Package> getTutorPackages (Context c) {
        // These ids must match those in getPackageOption.
        final int HOURLY_PACKAGE_BASIC_ID = 30;
        final int HOURLY_PACKAGE_COMPLETE_ID = 31;
        final int HOURLY_PACKAGE_INDEPTH_ID = 32;

        ArrayList<Package> packages = new ArrayList<>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBUpdateUtil.getDBReader(c);

            // If the query throws, cursor stays null, the loop is skipped and the defaults below
            // are used.
            cursor = db.rawQuery(
                    "SELECT * FROM packages WHERE type = 'tutor' ORDER BY price ASC", null);
        } catch (Exception e) {
            Log.e("Checkout fragment", "Error running sql");
        }
        while (cursor != null && cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex(PACKAGE_ID));
            // Only the first space-separated word of the stored name is kept.
            String name = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME)).split(" ")[0];
            String type = cursor.getString(cursor.getColumnIndex(PACKAGE_TYPE));
            String desc = cursor.getString(cursor.getColumnIndex(PACKAGE_DESCRIPTION));
            Double price = cursor.getDouble(cursor.getColumnIndex(PACKAGE_PRICE));
            packages.add(new Package(id, name, type, desc, price, getPackageOption(id)));
        }
        if (cursor != null) cursor.close();
        // Any row count other than four, including zero, discards the rows read.
        if (packages.size() != 4) {
            // if the packages table doesn't hold exactly four packages,
            // use some default values
            packages = new ArrayList<>();
            packages.add(new Package
                    (1498, "Hourly", "tutor", "2hr Minimum", 250.00, PackageOption.HOURLY));
            packages.add(new Package
                    (HOURLY_PACKAGE_BASIC_ID, "Basic", "tutor", "10 Hours<br>Save $205", 2295.00, PackageOption.BASIC));
            packages.add(new Package
                    (HOURLY_PACKAGE_COMPLETE_ID, "Complete", "tutor", "20 Hours<br>Save $505", 4495.00, PackageOption.COMPLETE));
            packages.add(new Package
                    (HOURLY_PACKAGE_INDEPTH_ID, "In-Depth", "tutor", "30 Hours<br>Save $1005", 6495.00, PackageOption.INDEPTH));
        }
        return packages;
    }

    /**
     * Any id other than the three named ones maps to HOURLY.
     */
    private static PackageOption getPackageOption(int id) {
        final int HOURLY_PACKAGE_BASIC_ID = 30;
        final int HOURLY_PACKAGE_COMPLETE_ID = 31;
        final int HOURLY_PACKAGE_INDEPTH_ID = 32;

        if (id == HOURLY_PACKAGE_BASIC_ID) return PackageOption.BASIC;
        else if (id == HOURLY_PACKAGE_COMPLETE_ID) return PackageOption.COMPLETE;
        else if (id == HOURLY_PACKAGE_INDEPTH_ID) return PackageOption.INDEPTH;
        else return PackageOption.HOURLY;
    }

    public static Tutoring getSavedTutoringObject(Context c) {
        Tutoring tutoring;
        String tutoringJson = SharedPreferenceUtility.getSP(c).getString(KEY_TUTORING, "");
        try {
            // Any parse failure gives null instead of an exception.
            tutoring = new Gson().fromJson(tutoringJson, Tutoring.class);
        } catch (Exception e) {
            return null;
        }
        return  tutoring;
    }

    /**
     * If serialization throws, an empty string is written over the saved object; commit writes
     * synchronously.
     */
    private static void updateTutoringSharedPref (Context c, Tutoring obj) {
        String str = "";
        try {
            str = new Gson().toJson(obj);
        } catch (Exception e) {
        }

        SharedPreferences.Editor editor = SharedPreferenceUtility.getSPEditor(c);
        editor.putString(KEY_TUTORING, str);
        editor.commit();
    }

    /**
     * Mutates the shared singleton first, then persists the whole object; the next three methods
     * follow the same pattern.
     */
    public static void setTimeAvailable(Context c, int minutes) {
        Tutoring tutoring = Tutoring.getInstance(c);
        tutoring.setTimeAvailable(minutes);
        updateTutoringSharedPref(c, tutoring);
    }

    public static void addTimeAvailable(Context c, int minutes) {
        Tutoring tutoring = Tutoring.getInstance(c);
        tutoring.addTimeAvailable(minutes);
        updateTutoringSharedPref(c, tutoring);
    }

    public static void updatePastSessions(Context c, TutorSession session) {
        Tutoring tutoring = Tutoring.getInstance(c);
        tutoring.addPastSession(session);
        updateTutoringSharedPref(c, tutoring);
    }

    public static void addUpcomingSession(Context c, TutorSession session) {
        Tutoring tutoring = Tutoring.getInstance(c);
        tutoring.addUpcomingSession(session);
        updateTutoringSharedPref(c, tutoring);
    }

    public static void setIsPaidTutoring(Context c) {
        // Once set, the flag is never rewritten or cleared here; apply writes asynchronously.
        if (isPaidTutoring(c)) return;
        SharedPreferences.Editor editor = SharedPreferenceUtility.getSPEditor(c);
        editor.putBoolean(KEY_IS_PAID_TUTORING, true);
        editor.apply();
    }

    public static boolean isPaidTutoring(Context c) {
        return SharedPreferenceUtility.getSP(c).getBoolean(KEY_IS_PAID_TUTORING, false);
    }
}
