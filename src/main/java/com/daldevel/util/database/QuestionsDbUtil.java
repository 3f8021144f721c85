/*
 * Holds the questions table's column names, counts its rows, and maps one Gson-parsed question
 * entry onto a row written with replace. The columns the write fills depend on Utility.isBarMax(),
 * so the same JSON shape stores either a bank number or reading, page and solution data.
 */
package com.daldevel.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.Utility;

public class QuestionsDbUtil {
    public static final String TAG = "QuestionsDbUtil";

    public static final String TABLE = "questions";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_READING_ID = "reading_id";
    public static final String COLUMN_PAGE = "page";
    public static final String COLUMN_QUESTION = "question";
    public static final String COLUMN_CORRECT_VAL = "correctval";
    public static final String COLUMN_BANK = "bank";
    public static final String COLUMN_SOLUTION_INFO = "solution_info";

    /**
     * Returns the row count from SELECT count(*), or 0 when the query throws or returns no row.
     * The finally block closes the cursor on every path, including after the early return.
     */
    public static int getQuestionsCount(Context appContext) {
        Cursor cursor = null;
        try {
            // Get a reader object
            SQLiteDatabase db = DBUpdateUtil.getDBReader(appContext);
            // Count the questions
            cursor = db.rawQuery("SELECT count(*) FROM " + TABLE, new String[0]);

            // Check if got it
            if (cursor.moveToFirst()) {
                // Get the count
                return cursor.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // If no result or exception, then no questions saved.
        return 0;
    }

    public static class Question extends ContentUpdateManager.DBEntryObject {
        @SerializedName("id")
        @Expose
        Integer id;

        @SerializedName("question")
        @Expose
        String question;

        @SerializedName("correctval")
        @Expose
        String correctVal;

        @SerializedName("bank")
        @Expose
        Integer bank;

        @SerializedName("reading_id")
        @Expose
        Integer readingID;

        @SerializedName("page")
        @Expose
        Integer page;

        @SerializedName("solution_info")
        @Expose
        String solInfo;

        @Override
        public long replace(SQLiteDatabase db) throws RuntimeException {
            ContentValues vals = new ContentValues();

            vals.put(COLUMN_ID, id);
            vals.put(COLUMN_QUESTION, question);
            vals.put(COLUMN_CORRECT_VAL, correctVal);

            // Only one column set is written: bank when isBarMax() is true, otherwise reading_id,
            // page and solution_info. Because replace swaps out a conflicting row as a whole,
            // values held in the columns left out are not carried over from the earlier row.
            if (Utility.isBarMax()) {
                vals.put(COLUMN_BANK, bank);
            } else {
                vals.put(COLUMN_READING_ID, readingID);
                vals.put(COLUMN_PAGE, page);
                vals.put(COLUMN_SOLUTION_INFO, solInfo);
            }

            // Returns the row id from SQLiteDatabase.replace, or -1 if the write failed.
            return db.replace(TABLE, null, vals);
        }

        @Override
        public String getDescription() {
            return "Question";
        }
    }
}
