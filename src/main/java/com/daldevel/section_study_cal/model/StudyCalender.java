/*
 * Models one study calendar entry that Gson fills from JSON and that writes itself into a local
 * SQLite table. The JSON keys and the table's column names come from the same constants, so a
 * parsed entry is stored column for column by replace. getCalURL turns the stored fragment into a
 * full address.
 */
package com.daldevel.section_study_cal.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.util.ContentUpdateManager;

import java.util.Locale;

public class StudyCalender extends ContentUpdateManager.DBEntryObject {

    private static final String CAL_URL_PREFIX = "https://calendar-host.example/lsat/calendars/";
    public static final String TABLE = "study_cal";
    public static final String CAL_ID = "cal_id";
    public static final String CAL_TITLE = "title";
    public static final String CAL_URL = "cal_url";

    @SerializedName(CAL_ID)
    @Expose
    private int mCalID;

    @SerializedName(CAL_TITLE)
    @Expose
    private String mTitle;

    @SerializedName(CAL_URL)
    @Expose
    private String mCalURL;

    public String getCalURL() {
        // A null or empty fragment yields an empty string rather than the bare prefix; otherwise
        // the fragment is appended to CAL_URL_PREFIX unchanged.
        if (!TextUtils.isEmpty(mCalURL)) {
            return String.format(Locale.getDefault(), "%s%s", CAL_URL_PREFIX, mCalURL);
        }
        return "";
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getDescription() {
        return "Study Calendar";
    }

    @Override
    public long replace(SQLiteDatabase dbHandler) throws RuntimeException {
        ContentValues cv = new ContentValues();
        cv.put(CAL_ID, mCalID);
        cv.put(CAL_TITLE, mTitle);
        cv.put(CAL_URL, mCalURL);
        // SQLite's replace deletes any row that conflicts on a unique key before inserting, and
        // returns the new row ID or -1 on error.
        return dbHandler.replace(TABLE, null, cv);
    }
}
