/*
 * Holds one line of alert text with its style and order, read by Gson from JSON and written by
 * replace as a row of incourse_texts, with the style stored as its key string.
 */
package com.daldevel.section_course_flow.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.util.ContentUpdateManager;

public class InCourseText extends ContentUpdateManager.DBEntryObject {

    public static final String COURSE_TEXT_TABLE = "incourse_texts";
    /**
     * Same column name as InCourseAlert.COURSE_ALERT_ID, which ties each text row to its alert
     * row.
     */
    public static final String COURSE_TEXT_ID = "alert_id";
    public static final String COURSE_ALERT_TEXT = "alert_text";
    public static final String COURSE_TEXT_STYLE = "style";
    public static final String COURSE_TEXT_ORDER = "text_order";

    @SerializedName("alert_id")
    @Expose
    private int mAlertID;

    @SerializedName("alert_text")
    @Expose
    private String mAlertText;

    @SerializedName("text_order")
    @Expose
    private int mTextOrder;

    @SerializedName("style")
    @Expose
    private TextStyle mStyle;

    @Override
    public String getDescription() {
        return "In Course Texts";
    }

    public String getAlertText(){ return mAlertText; }

    public TextStyle getStyle(){ return mStyle; }

    public int getAlertID(){ return mAlertID; }

    @Override
    public long replace(SQLiteDatabase db) throws RuntimeException {
        ContentValues cValues = new ContentValues();

        cValues.put(COURSE_TEXT_ID, mAlertID);
        cValues.put(COURSE_ALERT_TEXT, mAlertText);
        // mStyle must be non-null; LARGE, for example, is stored as "large".
        cValues.put(COURSE_TEXT_STYLE, mStyle.getKey());
        cValues.put(COURSE_TEXT_ORDER, mTextOrder);

        // Inserts or replaces the row and returns its row ID, or -1 on error.
        return db.replace(COURSE_TEXT_TABLE,null,cValues);
    }
}
