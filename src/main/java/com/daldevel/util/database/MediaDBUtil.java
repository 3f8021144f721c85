package com.daldevel.util.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.util.ContentUpdateManager;

/**
 * Rows of the video tables that content updates write: one description per video and the chapter
 * list (table of contents) of each video. VideoNameDBUtil reads them back by video name.
 */
public class MediaDBUtil {
    public static final String TABLE_DESCRIPTION = VideoNameDBUtil.TABLE_DESCRIPTION;
    public static final String TABLE_TOC = VideoNameDBUtil.TABLE_TOC;

    public static final String COLUMN_NAME = VideoNameDBUtil.COLUMN_VIDEO_NAME;
    public static final String COLUMN_DESCRIPTION = VideoNameDBUtil.COLUMN_VIDEO_DESCRIPTION;
    public static final String COLUMN_LENGTH = VideoNameDBUtil.COLUMN_VIDEO_LENGTH;
    public static final String COLUMN_TIME = VideoNameDBUtil.COLUMN_VIDEO_TIME;
    public static final String COLUMN_TITLE = VideoNameDBUtil.COLUMN_VIDEO_TITLE;

    /**
     * One video's description, keyed by the video name. length is the running time in whole
     * seconds, as text.
     */
    public static class MediaDesc extends ContentUpdateManager.DBEntryObject {
        @Expose
        @SerializedName(COLUMN_NAME)
        String name;

        @Expose
        @SerializedName(COLUMN_DESCRIPTION)
        String description;

        @Expose
        @SerializedName(COLUMN_LENGTH)
        String length;

        @Override
        public long replace(SQLiteDatabase dbHandler) throws RuntimeException {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME, name);
            values.put(COLUMN_DESCRIPTION, description);
            values.put(COLUMN_LENGTH, length);

            return dbHandler.replace(TABLE_DESCRIPTION, null, values);
        }

        @Override
        public String getDescription() {
            return "Media description";
        }
    }

    /**
     * One chapter of a video: its start time and title, keyed by the video name and the time.
     */
    public static class MediaTOC extends ContentUpdateManager.DBEntryObject {
        @Expose
        @SerializedName(COLUMN_NAME)
        String name;

        @Expose
        @SerializedName(COLUMN_TIME)
        String time;

        @Expose
        @SerializedName(COLUMN_TITLE)
        String title;

        @Override
        public long replace(SQLiteDatabase dbHandler) throws RuntimeException {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME, name);
            values.put(COLUMN_TIME, time);
            values.put(COLUMN_TITLE, title);

            return dbHandler.replace(TABLE_TOC, null, values);
        }

        @Override
        public String getDescription() {
            return "Media TOC";
        }
    }
}
