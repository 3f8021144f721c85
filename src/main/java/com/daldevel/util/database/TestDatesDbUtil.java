/*
 * Keeps upcoming exam dates per course in two in-memory maps loaded from the testdates table: one
 * holds each stored date, the other holds the same dates shifted by a day offset parsed from the
 * notes column. getDates fills both maps on first use through readTestDates, which drops past
 * dates and passes each row through verifyDateAndAddToMap. updateAllRecords inserts server records
 * inside one transaction and then reloads the maps, while TestDateObj writes a single record by
 * replacing its row. checkForDBUpdate runs a table upgrade script at most once, guarded by a
 * shared-preference flag.
 */
package com.daldevel.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.SharedPreferenceUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestDatesDbUtil {
    public static final String TAG = "TestDatesDBUtil";
    private static final String TABLE = "testdates";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TESTDATE = "testdate";
    private static final String COLUMN_DETAILS = "details";
    private static final String COLUMN_NOTES = "notes";
    private static final String COLUMN_COURSE_ID = "course_id";
    private static final String COLUMN_TESTDATE_TS = "testdate_ts";
    private static final String COLUMN_TESTDATE_ACTIVE = "testdate_active";
    public static final String EXAM_DATE_FORMAT = "yyyy-MM-dd";
    private static final String EXAM_TS_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String TIMESTAMP_EXAM_DATE_UPDATE = "TIMESTAMP_EXAM_DATE_UPDATE";

    private static final String TESTDATES_DB_UPDATE = "testdates_db_update";

    /**
     * Keyed by course id; each list keeps rows in cursor order with no duplicates, and the maps
     * are never cleared, only appended to.
     */
    private static HashMap<Integer, ArrayList<String>> datesByCourseId = new HashMap<>();
    /**
     * Same keys as datesByCourseId, because verifyDateAndAddToMap creates both lists together, but
     * holding offset-shifted dates.
     */
    private static HashMap<Integer, ArrayList<String>> sabbathDatesByCourseId = new HashMap<>();

    // read all test dates from DB
    public static void readTestDates(Context context){
        // Only three columns are read; id, details and the other columns play no part in the
        // cached lists.
        Cursor mCursor = DBUpdateUtil.getDBReader(context).rawQuery("select " + COLUMN_TESTDATE + "," + COLUMN_NOTES + "," + COLUMN_COURSE_ID + " from " + TABLE, null);
        if(mCursor.getCount()>0){
            while (mCursor.moveToNext()){
                // getColumnIndex returns -1 for a missing column, so the column names above must
                // match the select list.
                verifyDateAndAddToMap(mCursor.getInt(mCursor.getColumnIndex(COLUMN_COURSE_ID)), mCursor.getString(mCursor.getColumnIndex(COLUMN_TESTDATE)), mCursor.getString(mCursor.getColumnIndex(COLUMN_NOTES)));
            }
        }
        mCursor.close();
    }

    // if date is after today, add it to a map
    private static void verifyDateAndAddToMap(int courseId, String date, String notes){
        // Past dates are dropped before anything else, so a course whose dates have all passed
        // gets no map entry.
        if(!checkIfDateAfterCurrent(date)){
            return;
        }
        int offset = 0;
        // A blank or non-numeric note leaves the offset at 0, so the shifted date equals the
        // stored date; for example notes "-1" moves each date one day earlier.
        if(notes!=null && !notes.equals("")){
            try{
                offset= Integer.parseInt(notes);
            }catch (Exception e){
                Log.e(TAG, "Cannot parse notes for offset");
            }
        }

        ArrayList<String> dates;
        ArrayList<String> sabbathDates;
        // The check is made on datesByCourseId alone, which works because both maps gain a course
        // key in the same call.
        if(datesByCourseId.containsKey(courseId)){
            dates = datesByCourseId.get(courseId);
            sabbathDates = sabbathDatesByCourseId.get(courseId);
        }else{
            dates = new ArrayList<>();
            sabbathDates = new ArrayList<>();
        }

        if(dates != null){
            if(!dates.contains(date)){
                dates.add(date);
                datesByCourseId.put(courseId, dates);
            }
        }

        if(sabbathDates!=null){
            // Duplicates are tested on the shifted value, so two stored dates that shift onto the
            // same day yield one entry.
            if(!sabbathDates.contains(addOffsetToDate(date, offset))){
                sabbathDates.add(addOffsetToDate(date, offset));
                sabbathDatesByCourseId.put(courseId, sabbathDates);
            }
        }
    }

    // get dates based on course id
    public static ArrayList<String> getDates(Context context, int course_id, boolean sabbath){
        // read them if they're not there
        if(datesByCourseId.isEmpty() || sabbathDatesByCourseId.isEmpty()){
            readTestDates(context);
        }

        // If sabbath is requested but the course has no shifted list, the code falls through to
        // the plain dates.
        if(sabbath && sabbathDatesByCourseId.containsKey(course_id)){
            // A copy is returned so callers can change the list without touching the cache.
            return new ArrayList<String>(sabbathDatesByCourseId.get(course_id));
        }
        if(datesByCourseId.containsKey(course_id)){
            return new ArrayList<String>(datesByCourseId.get(course_id));
        }
        return new ArrayList<>();
    }

    /**
     * Returns true for today or later, comparing whole days in UTC; unparseable input also returns
     * true, so malformed dates are kept.
     */
    private static boolean checkIfDateAfterCurrent(String testDate){
        boolean dateGood = true;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(EXAM_DATE_FORMAT);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date databaseDate= sdf.parse(testDate);
            Date dateNow = new Date();
            // Formatting then parsing drops the time of day, turning now into midnight UTC, so a
            // date equal to today compares equal rather than earlier.
            dateNow = sdf.parse(sdf.format(dateNow));
            if (databaseDate.after(dateNow) || databaseDate.equals(dateNow)) {
                // if database date is after or same date, keep results and exam date
                dateGood = true;
            }else{
                // ignore this exam date result
                dateGood = false;
            }
        }catch (ParseException e) {
            // if exception arises, keep exam date
            e.printStackTrace();
        }
        return dateGood;
    }

    /**
     * Adds offset calendar days, letting Calendar roll over month and year ends; a zero offset
     * skips parsing and returns the input unchanged.
     */
    private static String addOffsetToDate(String dateVw, int offset){
        if(offset ==0){
            return dateVw;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(EXAM_DATE_FORMAT);
        Calendar additionDate = Calendar.getInstance();
        try {
            additionDate.setTime(sdf.parse(dateVw));
            additionDate.add(Calendar.DATE, offset);

            dateVw = sdf.format(additionDate.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateVw;
    }

    /**
     * get the timestamp of the exam date info table refresh
     * @param context
     */
    public static String getExamDatesUpdateTimestamp(Context context) {
        SharedPreferences sp = SharedPreferenceUtility.getSP(context);

        // When no refresh has been recorded, a fixed fallback timestamp in EXAM_TS_FORMAT is
        // returned, so callers always get a value.
        return sp.getString(TIMESTAMP_EXAM_DATE_UPDATE, "2018-05-01 01:00:00");
    }

    /**
     * set the timestamp of the exam date info table refresh
     * @param context
     */
    public static void setExamDatesUpdateTimestamp(Context context) {
        // Stores the current moment in UTC using EXAM_TS_FORMAT, and commit writes it
        // synchronously before returning.
        Date dateNow = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(EXAM_TS_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf.format(dateNow);

        SharedPreferences.Editor editor = SharedPreferenceUtility.getSPEditor(context);

        editor.putString(TIMESTAMP_EXAM_DATE_UPDATE, sdf.format(dateNow));
        editor.commit();
    }

    /**
     * populate all records in the testdates table if the id is unique and the test date is not empty
     * @param allPackages
     * @param context
     */
    public static void updateAllRecords(JSONArray allPackages, Context context) {
        SQLiteDatabase mDb = DBUpdateUtil.getDBReader(context);
        try {
            mDb.beginTransaction();
            for (int i = 0; i < allPackages.length(); i++) {
                // A malformed array element throws outside the inner try, reaches the generic
                // catch below, skips setTransactionSuccessful and so rolls back every insert of
                // this call.
                JSONObject jsonRecord = allPackages.getJSONObject(i);
                ContentValues contentValues = new ContentValues();
                try {
                    // Each of the seven keys must be present; a missing one throws JSONException.
                    int id = jsonRecord.getInt(COLUMN_ID);
                    String testdate = jsonRecord.getString(COLUMN_TESTDATE);
                    String details = jsonRecord.getString(COLUMN_DETAILS);
                    String notes = jsonRecord.getString(COLUMN_NOTES);
                    int course_id = jsonRecord.getInt(COLUMN_COURSE_ID);
                    int testdate_active = jsonRecord.getInt(COLUMN_TESTDATE_ACTIVE);
                    String testdate_ts = jsonRecord.getString(COLUMN_TESTDATE_TS);

                    // only write if id is unique and test date is not empty
                    if (valueIsUnique(context, id) && !testdate.equals("")) {
                        contentValues.put(COLUMN_ID, id);
                        contentValues.put(COLUMN_TESTDATE, testdate);
                        contentValues.put(COLUMN_DETAILS, details);
                        contentValues.put(COLUMN_NOTES, notes);
                        contentValues.put(COLUMN_COURSE_ID, course_id);
                        contentValues.put(COLUMN_TESTDATE_ACTIVE, testdate_active);
                        contentValues.put(COLUMN_TESTDATE_TS, testdate_ts);
                        mDb.insert(TABLE, null, contentValues);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    // A bad field ends the loop, but the transaction is still marked successful,
                    // so records inserted before it are kept and later ones are never read.
                    break;
                }
            }
            // Reached only if no exception escaped the loop; without it endTransaction rolls back.
            mDb.setTransactionSuccessful();
        } catch (SQLException se) {
            Log.e("LS+TestDatesDBUtil", "SQLException with non-unique id package_ID");
        } catch (Exception e) {
            Log.e("LS+TestDatesDBUtil", "Exception with  package_ID");
        } finally {
            mDb.endTransaction();
        }

        // update static field of test dates immediately
        readTestDates(context);
    }

    /**
     * Counts rows already holding this id and returns true only when that count is zero; if the
     * query returns no row the count stays 0 and the id counts as unique.
     */
    private static boolean valueIsUnique(Context context, int id) {
        boolean result = true;
        Cursor c = null;
        int count = 0;

        try {
            SQLiteDatabase mDb = DBUpdateUtil.getDBReader(context);
            c = mDb.rawQuery("SELECT COUNT(*) FROM "+TABLE+" WHERE "+COLUMN_ID+" = ?", new String[]{id + ""});
            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        if (count != 0) {
            result = false;
        }

        return result;
    }

    /**
     * Gson-mapped record from the update feed; the SerializedName values match the table's column
     * names, and replace writes it as a single row.
     */
    public static class TestDateObj extends ContentUpdateManager.DBEntryObject{
        @Expose
        @SerializedName("id")
        Integer id;
        @Expose
        @SerializedName("testdate")
        String date;
        @Expose
        @SerializedName("details")
        String details;
        @Expose
        @SerializedName("notes")
        String notes;
        @Expose
        @SerializedName("course_id")
        Integer courseID;
        @Expose
        @SerializedName("testdate_ts")
        String timestamp;
        @Expose
        @SerializedName("testdate_active")
        Integer active = 1;

        @Override
        public long replace(SQLiteDatabase db) throws RuntimeException{
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_ID, id);
            cv.put(COLUMN_TESTDATE, date);
            cv.put(COLUMN_DETAILS, details);
            cv.put(COLUMN_NOTES, notes);
            cv.put(COLUMN_TESTDATE_ACTIVE, active);
            if(courseID!=null){
                cv.put(COLUMN_COURSE_ID, courseID);
            }
            if(timestamp!=null){
                cv.put(COLUMN_TESTDATE_TS, timestamp);
            }

            return db.replace(TABLE, null, cv);
        }

        @Override
        public String getDescription(){
            return "Test date";
        }
    }

    public static void checkForDBUpdate(Context context) {
        SharedPreferences sp = SharedPreferenceUtility.getSP(context);
        // The flag makes this run once: after the first call it is set whether or not the script
        // was needed.
        if (!sp.contains(TESTDATES_DB_UPDATE)) {
            Cursor cursor = null;
            // Stays -1 when the query fails, for example if the table is missing, which differs
            // from the expected count and forces the update script.
            int count = -1;
            try {
                SQLiteDatabase mDb = DBUpdateUtil.getDBReader(context);
                cursor = mDb.rawQuery("SELECT "
                        + "* FROM " + TABLE, null);
            }
            catch (Exception e) {
                // Column does not exist, Catch to run db upgrade
                e.printStackTrace();
            }
            if (cursor != null) {
                count = cursor.getColumnCount();
                cursor.close();
            }

            // Seven matches the seven column constants declared at the top of the class.
            final int EXPECTED_REMINDERS_TABLE_COLUMN_COUNT = 7;
            if (count != EXPECTED_REMINDERS_TABLE_COLUMN_COUNT) {
                String[] updateScript = SQLScriptHelper.getScriptForTestDatesTableUpdate();
                DBUpdateUtil.runSQLQueries(context, updateScript);
            }

            DBUpdateUtil.setBooleanSharedPref(context, TESTDATES_DB_UPDATE);
        }
    }
}
