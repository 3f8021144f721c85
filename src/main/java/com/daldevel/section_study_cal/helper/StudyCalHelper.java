/*
 * Loads the stored study calendars from the local database with one query and one pass over the
 * cursor. Each row is copied column by column into a JsonObject keyed by the model's column
 * constants and handed to Gson, so those constants double as the keys Gson maps onto
 * StudyCalender's fields.
 */
package com.daldevel.section_study_cal.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.daldevel.section_study_cal.model.StudyCalender;
import com.daldevel.util.database.DBUpdateUtil;

import java.util.ArrayList;

public class StudyCalHelper {

    /**
     * Reads every row of the study_cal table, in cal_id order. StudyCalender is filled through its
     * Gson names, the same way ContentUpdateManager builds it from the server's rows.
     */
    public static ArrayList<StudyCalender> readStudyCalendars(Context context) {
        ArrayList<StudyCalender> calendars = new ArrayList<>();
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        Gson gson = new Gson();

        // try-with-resources closes the cursor on every exit, including when Gson throws partway
        // through the rows.
        try (Cursor cursor = db.rawQuery("SELECT " + StudyCalender.CAL_ID + ", " + StudyCalender.CAL_TITLE
                + ", " + StudyCalender.CAL_URL + " FROM " + StudyCalender.TABLE
                + " ORDER BY " + StudyCalender.CAL_ID, null)) {
            while (cursor.moveToNext()) {
                JsonObject row = new JsonObject();
                // getColumnIndex gives -1 for a column missing from the result; the three names
                // read here are exactly the ones selected above, so each index resolves.
                row.addProperty(StudyCalender.CAL_ID, cursor.getInt(cursor.getColumnIndex(StudyCalender.CAL_ID)));
                row.addProperty(StudyCalender.CAL_TITLE, cursor.getString(cursor.getColumnIndex(StudyCalender.CAL_TITLE)));
                row.addProperty(StudyCalender.CAL_URL, cursor.getString(cursor.getColumnIndex(StudyCalender.CAL_URL)));
                calendars.add(gson.fromJson(row, StudyCalender.class));
            }
        }
        // An empty table gives an empty list, never null, since the list is created before the
        // query runs.
        return calendars;
    }
}
