/*
 * Names the columns of the answers table and defines a Gson-mapped answer row that writes itself
 * into that table through ContentUpdateManager.DBEntryObject.
 */
package com.daldevel.util.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.util.ContentUpdateManager;

public class AnswersDbUtil {
    public static final String TAG = "AnswersDbUtil";

    public static final String TABLE = "answers";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ANSWER = "answer";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_LETTER = "letter";
    public static final String COLUMN_QUESTION = "question";
    public static final String CHOSEN_PERC = "chosen_perc";

    /**
     * Each field is serialized under the key named by its column constant; status starts at 0 and
     * chosenPerc at -1.0 unless assigned.
     */
    public static class Answer extends ContentUpdateManager.DBEntryObject{
        @SerializedName(COLUMN_ID)
        @Expose
        Integer id;
        @SerializedName(COLUMN_ANSWER)
        @Expose
        String answer;
        @SerializedName(COLUMN_STATUS)
        @Expose
        Integer status = 0;
        @SerializedName(COLUMN_LETTER)
        @Expose
        String letter;
        @SerializedName(COLUMN_QUESTION)
        @Expose
        Integer question;
        @SerializedName(AnswersDbUtil.CHOSEN_PERC)
        @Expose
        Double chosenPerc = -1.0;

        /**
         * Writes every column, storing null fields as SQL NULL; SQLiteDatabase.replace removes any
         * row that conflicts on a unique key before inserting, and returns the new row id or -1 on
         * error.
         */
        @Override
        public long replace(final SQLiteDatabase db) throws RuntimeException{
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, id);
            values.put(COLUMN_ANSWER, answer);
            values.put(COLUMN_STATUS, status);
            values.put(COLUMN_LETTER, letter);
            values.put(COLUMN_QUESTION, question);
            values.put(AnswersDbUtil.CHOSEN_PERC, chosenPerc);
            return db.replace(TABLE, null, values);
        }

        @Override
        public String getDescription() {
            return "Answer";
        }

    }
}
