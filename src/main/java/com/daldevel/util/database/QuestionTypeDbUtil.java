/*
 * Maps one question-type entry, read by Gson from the JSON keys q_id, cat_id and qnum, onto a row
 * of the question_type table, which replace then writes.
 */
package com.daldevel.util.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.util.ContentUpdateManager;

public class QuestionTypeDbUtil {
    public static final String TAG = "QuestionTypeDbUtil";

    public static final String TABLE = "question_type";
    public static final String COLUMN_ID = "q_id";
    public static final String COLUMN_CAT_ID = "cat_id";
    public static final String COLUMN_QNUM = "qnum";

    public static class QuestionType extends ContentUpdateManager.DBEntryObject {
        @SerializedName("q_id")
        @Expose
        Integer id;

        @SerializedName("cat_id")
        @Expose
        Integer catID;

        @SerializedName("qnum")
        @Expose
        Integer qNum;

        /**
         * Puts the three fields into one row. SQLiteDatabase.replace inserts it, or on a key
         * conflict removes the old row and inserts this one, and returns the new row id, or -1 on
         * error. A null field is stored as SQL NULL.
         */
        @Override
        public long replace(SQLiteDatabase db) throws RuntimeException {
            ContentValues vals = new ContentValues();

            vals.put(COLUMN_ID, id);
            vals.put(COLUMN_CAT_ID, catID);
            vals.put(COLUMN_QNUM, qNum);

            return db.replace(TABLE, null, vals);
        }

        @Override
        public String getDescription() {
            return "Question Type";
        }
    }
}
