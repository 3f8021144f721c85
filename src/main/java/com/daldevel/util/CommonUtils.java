/*
 * Static helpers used across the app: a device description, conversions of server date strings
 * into display text, placeholder message board threads, daily drill scheduling, link styling for
 * text views, and lookups from ids or counts to flags and drawables. The class has no fields. Each
 * method reads its inputs, shared preferences, the clock or the database at call time and returns
 * a fresh value. The daily drill helpers work together: isTodayAvailableDailyDrills compares a
 * stored finish day against the yyyyMMdd integer from getCurrentDateForDailyDrills, and
 * getAvailableDailyDrills uses the stored last drill id to build the intent for the next drill.
 */
package com.daldevel.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.PreDailyDrillsActivity;
import com.daldevel.R;
import com.daldevel.api.models.FetchMessagesComment;
import com.daldevel.api.models.FetchMessagesThreads;
import com.daldevel.util.database.DBUpdateUtil;
import com.daldevel.view.URLSpanNoUnderline;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public final class CommonUtils {

    /**
     * get unique device id.
     */
    public static String getDeviceId(Context context) {
        // The value comes straight from the platform's secure settings under ANDROID_ID, with no
        // caching or fallback here.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * get Divace Model.
     */
    public static String getDivaceModel() {
        // Produces "manufacturer model release name". The last word is the name of the
        // Build.VERSION_CODES field whose value equals SDK_INT, or SDK_INT itself if none does.
        return Build.MANUFACTURER
                + " " + Build.MODEL + " " + Build.VERSION.RELEASE
                + " " + getVersionCodeName();
    }

    /**
     * Reads every public field of Build.VERSION_CODES by reflection and returns the first whose
     * int value matches the running SDK level. The order from getFields is not specified, so if
     * two constants share a value, either name may come back.
     */
    private static String getVersionCodeName() {
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                // getInt(null) works because these constants are static; a field whose type cannot
                // widen to int throws and goes to the catch.
                if (field.getInt(null) == Build.VERSION.SDK_INT) {
                    return field.getName();
                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // Not a readable int constant; skip it.
            }
        }
        // Used when no constant matches, for example SDK level 99 gives "99".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * get format date from server.
     */
    public static String getDateToFormat(String startDate) {
        // Both formatters use the default locale and time zone, so the month abbreviation from MMM
        // follows the device language. A parse failure gives a single space, not an empty string.
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat postFormater = new SimpleDateFormat("dd MMM yyyy");
        String newDateStr = "";

        try {
            // DateFormat.parse reads from the start of the text and ignores any trailing text, so
            // input with a time after the date still converts.
            Date dateObj = curFormater.parse(startDate);
            newDateStr = postFormater.format(dateObj);
        } catch (ParseException e) {
            return " ";
        }
        return newDateStr;
    }

    /**
     * get format date from server.
     */
    public static String getDateToFormatInMessage(String startDate) {
        // The input is a date, a literal T, a time and a literal dot. Anything after the dot, such
        // as fractional seconds or a zone, is ignored by parse, and the time is read in the device
        // time zone.
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'");
        SimpleDateFormat postFormater = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
        String newDateStr = "";

        try {
            Date dateObj = curFormater.parse(startDate);
            newDateStr = postFormater.format(dateObj);
        } catch (ParseException e) {
            return " ";
        }
        return newDateStr;
    }

    /**
     * create default message Board.
     */
    public static FetchMessagesThreads getDefaultMessageBoard() {
        // Builds an in-memory placeholder thread whose comment list is in a fixed order, the
        // instructor reply first and the user reply second. Nothing is fetched or stored, and each
        // call returns new objects.
        FetchMessagesThreads threads = new FetchMessagesThreads();
        threads.setDisplayName("Alex");
        threads.setSubject("Homework Question!");
        threads.setQuestionId("0");
        threads.setTopicId("Default");
        threads.setMessage("This message board looks cool! What is it for?");
        threads.setTimestamp("1:46AM 11/27/14");
        threads.setDefaultPhoto(R.drawable.mehranpseudo);

        List<FetchMessagesComment> comments = new ArrayList<>();
        FetchMessagesComment commentInstructor = new FetchMessagesComment();
        commentInstructor.setDisplayName("Sam");
        // Only this first comment is flagged as an instructor; the user reply leaves the flag at
        // its default.
        commentInstructor.setInstructor(true);
        commentInstructor.setMessage("Hey! Each message board thread corresponds to a specific "
                + "LSAT question. This is where you want to post your questions. So, for instance, "
                + "if you want clarification on why an answer choice is correct or why a certain "
                + "answer is incorrect, youcan ask here, and I'll get back to you! Often, the same"
                + " question you have has already been discussed by other students!\n" + "\nWe also"
                + " want to foster an environment where you feel free to reach out to other "
                + "students using the app to discuss your experiences-everything from issues on "
                + "specific questions, to study schedules, and LSAT concepts as a whole!\n" + "\nTo"
                + " send a message (or respond) to another user, just make sure to tag "
                + "@[username] so they are notified of your post.\n" + "\nHope this helps! Please"
                + " let us know if you have any other questions");
        commentInstructor.setTimestamp("1:46AM 11/27/14");
        commentInstructor.setDefaultPhoto(R.drawable.nazpseudo);
        comments.add(commentInstructor);

        FetchMessagesComment commentUser = new FetchMessagesComment();
        commentUser.setDisplayName("Alex");
        commentUser.setMessage("Great! Thank you!");
        commentUser.setTimestamp("1:46AM 11/27/14");
        commentUser.setDefaultPhoto(R.drawable.mehranpseudo);
        comments.add(commentUser);

        threads.setComments(comments);

        return threads;
    }

    /**
     * create default message Board.
     */
    public static FetchMessagesThreads getDefaultMessageBoardBarMax() {
        // Same shape as getDefaultMessageBoard, but with bar exam wording, a different subject and
        // different timestamp strings.
        FetchMessagesThreads threads = new FetchMessagesThreads();
        threads.setDisplayName("Alex");
        threads.setSubject("This message board looks cool!");
        threads.setQuestionId("0");
        threads.setTopicId("Default");
        threads.setMessage("This message board looks cool! What is it for?");
        threads.setTimestamp("01/01/14");
        threads.setDefaultPhoto(R.drawable.mehranpseudo);

        List<FetchMessagesComment> comments = new ArrayList<>();
        FetchMessagesComment commentInstructor = new FetchMessagesComment();
        commentInstructor.setDisplayName("Jordan");
        commentInstructor.setInstructor(true);
        commentInstructor.setMessage("Hey! Each message board thread corresponds to a specific "
                + "bar exam question. This is where you want to post your questions. So, "
                + "for instance, if you want clarification on why an answer choice is correct or "
                + "why a certain answer is incorrect, you can ask here, and I'll get back to you! "
                + "Often, the same question you have has already been discussed by other students!"
                + "\n\nWe also want to foster an environment where you feel free to reach out to "
                + "other students using the app to discuss your experiences-everything from issues "
                + "on specific questions, to study schedules, and bar exam concepts as a whole!\n"
                + "\nTo send a message (or respond) to another user, just make sure to tag "
                + "@[username] so they are notified of your post.\n\nHope this helps! Please "
                + "let us know if you have any other questions.");
        commentInstructor.setTimestamp("09/20/17");
        commentInstructor.setDefaultPhoto(R.drawable.nazpseudo);
        comments.add(commentInstructor);

        FetchMessagesComment commentUser = new FetchMessagesComment();
        commentUser.setDisplayName("Alex");
        commentUser.setMessage("Great! Thank you!");
        commentUser.setTimestamp("09/20/17");
        commentUser.setDefaultPhoto(R.drawable.mehranpseudo);
        comments.add(commentUser);

        threads.setComments(comments);

        return threads;
    }

    /**
     * get day for daily drill.
     */
    public static String getDayCompleteForDailyDrills(Context context) {
        // Returns null when no exam date is stored or it cannot be parsed. Otherwise it returns a
        // day count as decimal text, for example 12 becomes "12".
        String examDate = SharedPreferenceUtility.getExamDate(context);
        if (examDate != null) {
            Calendar date = new GregorianCalendar();
            Calendar currentDate = new GregorianCalendar();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date testDate = null;
            try {
                testDate = sdf.parse(examDate);
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e("err", "Failed to parse the exam date string");
                return null;
            }
            date.setTime(testDate);
            currentDate.setTime(new Date());
            // The exam date is passed first and now second, so the sign and rounding of the count
            // follow Utility.daysBetween.
            int dayCountExam = Utility.daysBetween(date.getTime(), currentDate.getTime());
            examDate = dayCountExam + "";
        }
        return examDate;
    }

    /**
     * get day for daily drill.
     */
    public static String getDayForDailyDrills(Context context) {
        // Normalises the stored exam date and appends a fixed time and a +0000 offset. Unlike
        // getDayCompleteForDailyDrills, a parse failure does not return null: testDate stays null
        // and the stored string comes back unchanged.
        String examDate = SharedPreferenceUtility.getExamDate(context);
        if (examDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date testDate = null;
            try {
                testDate = sdf.parse(examDate);
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e("err", "Failed to parse the exam date string");
            }
            if (testDate != null) {
                // Reformatting keeps only the parsed date, so any trailing text in the stored
                // value is replaced by the fixed suffix.
                examDate = sdf.format(testDate) + " 07:00:00 +0000";
            }
        }
        return examDate;
    }

    /**
     * Copies the text into a SpannableString and replaces each URLSpan with a URLSpanNoUnderline
     * that has the same URL and range, then sets the copy back. Text with no links is set back
     * with the same content.
     */
    public static void deleteUnderline(AppCompatTextView textView) {
        SpannableString span = new SpannableString(textView.getText());
        for (final URLSpan url : span.getSpans(0, span.length(), URLSpan.class)) {
            // The range must be read before removeSpan, because a detached span no longer reports
            // a position.
            int start = span.getSpanStart(url);
            int end = span.getSpanEnd(url);
            span.removeSpan(url);
            span.setSpan(new URLSpanNoUnderline(url.getURL()), start, end, 0);
        }
        textView.setText(span);
    }

    /**
     * The text is converted to local time first. That output must match the "yyyy MM dd hh:mm:ss"
     * pattern or the method returns a single space. Only the month, day and year reach the result.
     */
    public static String getDateToFormatInDailyDrills(String startDate) {
        String startDateDest = Utility.convertGMTToLocalTimezone(startDate);
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy MM dd hh:mm:ss");
        SimpleDateFormat postFormater = new SimpleDateFormat("MMM dd, yyyy");
        String newDateStr = "";

        try {
            Date dateObj = curFormater.parse(startDateDest);
            newDateStr = postFormater.format(dateObj);
        } catch (ParseException e) {
            return " ";
        }
        return newDateStr;
    }

    public static String getDateToFormatInDailyDrillsSettingUser(String startDate) {
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat postFormater = new SimpleDateFormat("MMM dd, yyyy");
        String newDateStr = "";

        try {
            Date dateObj = curFormater.parse(startDate);
            newDateStr = postFormater.format(dateObj);
        } catch (ParseException e) {
            // A failure here gives an empty string, unlike the single space returned by the other
            // formatters in this class.
            return "";
        }
        return newDateStr;
    }

    /**
     * Encodes today as the integer year*10000 + month*100 + day in the device time zone, so a
     * later day always gives a larger number.
     */
    public static int getCurrentDateForDailyDrills() {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(mCalendar.getTime()));
    }

    /**
     * Makes three checks in order. A stored finish day of 0 means a drill is available. A last
     * drill id of 73 means none is. Otherwise, a drill is available only when today's number is
     * strictly greater than the stored day, so finishing a drill blocks further drills for the
     * rest of that day.
     */
    public static boolean isTodayAvailableDailyDrills(Context context) {
        int lastDateDooneDailyDrill = (int) SharedPreferenceUtility
                .getLastDayDailyDrills(context);
        int lastIdDailyDrill = SharedPreferenceUtility
                .getLastDailyDrills(context);

        if (lastDateDooneDailyDrill == 0) {
            return true;
        } else {
            if (lastIdDailyDrill == 73) {
                return false;
            } else {
                return getCurrentDateForDailyDrills() > lastDateDooneDailyDrill;
            }
        }
    }

    /**
     * Targets the drill after the last finished one. If the last id is 4, the title is "Daily
     * Drills 5" and EXTRA_ID defaults to 1404. That default is replaced by the id of the first
     * categories row named "Daily Drills 5", but only when the database is open and such a row
     * exists.
     */
    public static Intent getAvailableDailyDrills(Context context) {
        Intent intent = new Intent(context, PreDailyDrillsActivity.class);

        int id = SharedPreferenceUtility.getLastDailyDrills(context) + 1;
        int idDaily = SharedPreferenceUtility.getLastDailyDrills(context) + 1400;
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("SELECT id FROM categories WHERE "
                    + "name = 'Daily Drills " + id + "'", null);
            if (cursor.moveToNext()) {
                idDaily = cursor.getInt(0);
            }
            cursor.close();
        }

        // These keys and value types must match what the target activity reads: EXTRA_ID is put as
        // an int and EXTRA_IS_EXAM as a boolean.
        intent.putExtra("EXTRA_TYPE", "Logical Reasoning");
        intent.putExtra("EXTRA_IS_EXAM", false);

        intent.putExtra("EXTRA_TITLE", "Daily Drills " + id);
        intent.putExtra("EXTRA_ID", idDaily);
        return intent;
    }

    public static String getDateToFormatInDisplayArticleTimestamp() {
        SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yy");
        Date currentDate = new Date(System.currentTimeMillis());
        return postFormater.format(currentDate);
    }

    /**
     * Each value from 0 to 9 has its own badge; any other value, including negatives and numbers
     * above 9, gets the nine-plus icon.
     */
    public static int getIconCountMessageBoard(int number) {
        switch (number) {
            case 0:
                return R.drawable.mb;
            case 1:
                return R.drawable.mb1;
            case 2:
                return R.drawable.mb2;
            case 3:
                return R.drawable.mb3;
            case 4:
                return R.drawable.mb4;
            case 5:
                return R.drawable.mb5;
            case 6:
                return R.drawable.mb6;
            case 7:
                return R.drawable.mb7;
            case 8:
                return R.drawable.mb8;
            case 9:
                return R.drawable.mb9;
            default:
                return R.drawable.mb9_plus;
        }
    }

    /**
     * check modes for Miss player.
     */
    public static boolean isMissPlayerMode(int id) {
        // True only for the exact ids in the case labels; there are no ranges, and every other id
        // gives false.
        switch (id) {
            case 7149:
            case 70311:
            case 7151:
            case 7150:
            case 7147:
            case 7146:
            case 7153:
            case 7152:
            case 7144:
            case 7143:
            case 7142:
            case 7145:
            case 7148:
            case 7053:
            case 7052:
            case 7051:
            case 7050:
            case 7048:
            case 7047:
            case 7046:
            case 7045:
            case 7044:
            case 7043:
            case 7042:
            case 7049:
            case 7041:
            case 7040:
            case 7039:
            case 7038:
            case 7037:
            case 7036:
            case 7035:
            case 7034:
            case 7033:
            case 7032:
                return true;
            default:
                return false;
        }
    }
}
