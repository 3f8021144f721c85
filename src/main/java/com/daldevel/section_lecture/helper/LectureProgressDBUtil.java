/*
 * Stores per-lecture playback progress and duration in the lecture_progress SQLite table and
 * converts rows to and from the server's JSON. Local writes go through updateProgress, which only
 * ever raises the stored progress, and reads go through getLecProgressAndDur or
 * getVideoProgressMins, which match a row by either of two names. saveLectures imports server
 * rows, turning seconds into milliseconds, and getLectureDataForServer exports rows newer than the
 * last lecture sync timestamp, turning them back into whole seconds.
 */
package com.daldevel.section_lecture.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldevel.util.ContentSyncManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DBUpdateUtil;

import java.util.Locale;

public class LectureProgressDBUtil {

    /* Table name */
    public static final String TABLE = "lecture_progress";

    /* Columns */
    public static final String COLUMN_COURSE_ID = "course_id";
    public static final String COLUMN_LECTURE_NAME = "lecture_name";
    public static final String COLUMN_PROGRESS = "progress";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_UPDATED_TS = "updated_ts";

    /**
     * Saves progress only when it is higher than what is stored for the selected course. The row
     * is keyed by videoLink, while the lookup matches either the title or videoLink.
     */
    public static void updateProgress(
            final String title,
            final String videoLink,
            final long duration,
            final long prog,
            final Context mContext) {

        final long savedProgress = getLectureProgress(title, videoLink, mContext);

        // Clamps progress to the duration: prog 130000 with duration 120000 stores 120000.
        final long progress = prog > duration
                ? duration
                : prog;

        // First, make sure we can save progress
        if (savedProgress >= progress) {
            return;
        }

        final SQLiteDatabase db = DBUpdateUtil.getDBWriter(mContext);
        final ContentValues values = new ContentValues();

        final String timestamp = Utility.getGMTTimestamp();

        values.put(COLUMN_COURSE_ID, SharedPreferenceUtility.getCourseSelected(mContext));
        values.put(COLUMN_DURATION, duration);
        values.put(COLUMN_LECTURE_NAME, videoLink);
        values.put(COLUMN_PROGRESS, progress);
        values.put(COLUMN_UPDATED_TS, timestamp);

        // replace inserts the row, or overwrites one that conflicts on a unique constraint.
        db.replace(TABLE, null, values);
    }

    public static Pair<Long, Long> getVideoProgressMins(
            String categoryTitle, SQLiteDatabase db) {
        // Doubling single quotes makes the title safe to embed in the quoted SQL literals below.
        categoryTitle = categoryTitle.replace("'", "''");

        long progress = 0;
        long duration = 0;

        Cursor cursor = db.rawQuery(
                "SELECT lesson_video FROM menus WHERE menutext = '" + categoryTitle + "'",
                null);

        // Only the first menus row is used; when there is none, the result stays (0, 0).
        if (cursor.moveToNext()) {
            final String filename = cursor.getString(0);
            final Cursor innerCursor = db.rawQuery(
                    "SELECT " + COLUMN_PROGRESS + ", " + COLUMN_DURATION + ", " + COLUMN_LECTURE_NAME +
                            " FROM " + TABLE +
                            " WHERE " + COLUMN_LECTURE_NAME + " = '" + filename.replace("'", "''") + "'" +
                            " OR " + COLUMN_LECTURE_NAME + " = '" + categoryTitle + "'",
                    null);

            while (innerCursor.moveToNext()) {
                // A row is taken while either value is still 0, or whenever it is stored under the
                // file name. So a file-name row overrides an earlier title row, but a title row
                // after a nonzero file-name row is skipped.
                if (duration == 0 || progress == 0 ||
                        innerCursor.getString(2).equals(filename)) {
                    progress = innerCursor.getLong(0);
                    duration = innerCursor.getLong(1);
                }
            }

            innerCursor.close();
        }

        cursor.close();

        return new Pair<>(progress, duration);
    }

    public static Pair<Long, Long> getLecProgressAndDur(
            final Context context, final SQLiteDatabase db, final String title, final String url) {

        final int courseId = SharedPreferenceUtility.getCourseSelected(context);
        long progress = 0;
        long duration = 0;
        Long progressBackup = null;

        // The course id is formatted directly as a number, while the title and URL are bound as ?
        // arguments.
        final String query = String.format(Locale.US,
                "SELECT %s, %s, %s FROM %s WHERE (%s = ? OR %s = ?) AND %s = %d",
                COLUMN_PROGRESS, COLUMN_DURATION, COLUMN_LECTURE_NAME,
                TABLE, COLUMN_LECTURE_NAME, COLUMN_LECTURE_NAME, COLUMN_COURSE_ID, courseId);


        final Cursor cursor = db.rawQuery(query, new String[] {title, url});

        while (cursor.moveToNext()) {
            // take the first match, but a row stored under the URL overrides it
            if (progressBackup == null || cursor.getString(cursor.getColumnIndex(COLUMN_LECTURE_NAME)).equals(url)) {
                progress = cursor.getLong(cursor.getColumnIndex(COLUMN_PROGRESS));
                progressBackup = progress;
                duration = cursor.getLong(cursor.getColumnIndex(COLUMN_DURATION));
            }
        }

        cursor.close();

        return new Pair<>(progress, duration);
    }

    /**
     * Opens the writable database and returns only the progress half, which is 0 when no row
     * matches.
     */
    public static long getLectureProgress(
            final String title,
            final String url,
            final Context context) {
        final SQLiteDatabase db = DBUpdateUtil.getDBWriter(context);
        return getLecProgressAndDur(context, db, title, url).first;
    }

    public static void saveLectures(
            final JsonArray array,
            final SQLiteDatabase db,
            final Context context) {
        // Each element is handled on its own: a missing field, a wrong type, or a non-object
        // element throws, is logged, and only that row is skipped.
        for (final JsonElement lectureData: array) {
            final ContentValues values = new ContentValues();
            try {
                final JsonObject lectureObject = lectureData.getAsJsonObject();
                values.put(COLUMN_LECTURE_NAME, lectureObject.get("lecture_name").getAsString());
                values.put(COLUMN_COURSE_ID, lectureObject.get("course_id").getAsInt());
                // The server sends seconds and the table holds milliseconds, so a duration of 95.5
                // is stored as 95500.0.
                values.put(COLUMN_DURATION, lectureObject.get("duration").getAsDouble() * 1000);
                values.put(COLUMN_PROGRESS, lectureObject.get("progress").getAsDouble() * 1000);
                values.put(COLUMN_UPDATED_TS,lectureObject.get("updated_ts").getAsString());

                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception ex) {
                ContentSyncManager.logError(context, "Error writing lecture: " + lectureData.toString());
            }
        }
    }

    public static JsonArray getLectureDataForServer(final Context context) {
        final JsonArray lectures = new JsonArray();
        final SQLiteDatabase db = DBUpdateUtil.getDBWriter(context);
        final String lastUpdate = SharedPreferenceUtility.getTimeStampLecture(context);

        // Rows are selected by string comparison of updated_ts against the stored last-sync
        // timestamp, which is inserted into the SQL as a quoted literal.
        final String rawQuery = String.format(Locale.getDefault(), "SELECT %s, %s, %s, %s, %s FROM %s WHERE %s > '%s'",
                COLUMN_LECTURE_NAME, COLUMN_COURSE_ID, COLUMN_DURATION, COLUMN_PROGRESS, COLUMN_UPDATED_TS, TABLE,
                COLUMN_UPDATED_TS, lastUpdate);

        final String[] cols = {COLUMN_LECTURE_NAME, COLUMN_COURSE_ID, COLUMN_DURATION, COLUMN_PROGRESS, COLUMN_UPDATED_TS};
        final Cursor cursor = db.rawQuery(rawQuery, null);


        //! Duration and Progress from DB are in MS, however server needs them in secs
        while (cursor.moveToNext()) {
            try {
                final JsonObject lectureObject = new JsonObject();
                for (int x = 0; x < cols.length; x++) {
                    final String addString = cols[x];

                    if (Utility.isLsatMax() && addString.equals(COLUMN_COURSE_ID)) {
                        // for LsatMax the course_id property is always sent as 10
                        lectureObject.addProperty(addString, "10");
                    } else if (addString.equals(COLUMN_DURATION) || addString.equals(COLUMN_PROGRESS)) {
                        // Integer division truncates, so a stored progress of 95500 is sent as 95.
                        lectureObject.addProperty(addString, (cursor.getInt(cursor.getColumnIndex(addString)) / 1000));
                    } else {
                        lectureObject.addProperty(addString, cursor.getString(cursor.getColumnIndex(addString)));
                    }
                }

                lectures.add(lectureObject);
            } catch (Exception ex) {
                // rows that can't be read are skipped
            }
        }

        cursor.close();

        return lectures;
    }
}
