/*
 * Writes rows of the explanation table during content updates: an Explanation entry, whose fields
 * Gson maps from the keys id, explanation and type, stores itself with replace.
 */
package com.daldevel.util.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.util.ContentUpdateManager;

public class ExplanationDBUtil {
    public static final String TABLE = "explanation";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_EXPL = "explanation";
    public static final String COLUMN_TYPE = "type";

    public static class Explanation extends ContentUpdateManager.DBEntryObject {

        @Expose
        @SerializedName("id")
        Integer id;

        @Expose
        @SerializedName("explanation")
        String explanation;

        @Expose
        @SerializedName("type")
        String type;


        /**
         * SQLiteDatabase.replace inserts the row, or replaces an existing row with a conflicting
         * key, and returns the new row id, or -1 on error.
         */
        @Override
        public long replace(SQLiteDatabase dbHandler) throws RuntimeException {
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, id);
            values.put(COLUMN_EXPL, explanation);
            values.put(COLUMN_TYPE, type);

            return dbHandler.replace(TABLE, null, values);
        }

        @Override
        public String getDescription() {
            return "Explanation";
        }
    }
}
