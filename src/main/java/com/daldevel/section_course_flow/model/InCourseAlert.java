/*
 * Represents one in-course alert that Gson fills from JSON and that replace writes as a single row
 * of in_course_alert. Only the id, segment, type, day position, dismissable flag and student type
 * reach the database, with both enums stored as their keys. Text lines are collected through
 * addInCourseText and are not written by replace, since each InCourseText writes its own row. A
 * view and a click listener can be attached at runtime for display.
 */
package com.daldevel.section_course_flow.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.util.ContentUpdateManager;

import java.util.ArrayList;

public class InCourseAlert extends ContentUpdateManager.DBEntryObject{

    public static final String COURSE_ALERT_TABLE = "in_course_alert";

    public static final String COURSE_ALERT_ID = "alert_id";
    public static final String COURSE_SEGMENT_ID = "segment_id";

    @SerializedName("alert_type")
    @Expose
    private AlertType mType;

    @SerializedName("day_position")
    @Expose
    private int mDayPos;

    @SerializedName("alert_id")
    @Expose
    private int mID;

    @SerializedName("segment_id")
    @Expose
    private int mSegmentID;

    /**
     * Transient, so Gson neither reads nor writes it; it is set only through setPreAssignedView.
     */
    private transient View mPreAssignedView;

    /**
     * Created once in the constructor; getInCourseTexts hands out this same list, so changes a
     * caller makes to it show up here.
     */
    private final ArrayList<InCourseText> mInCourseTexts;

    private View.OnClickListener mOnClickListener;

    public static final String COURSE_ALERT_TYPE = "alert_type";
    public static final String COURSE_ALERT_DAY_POS = "day_position";
    public static final String COURSE_ALERT_DISMISSIBLE = "dismissable";
    public static final String COURSE_ALERT_STUDENT_TYPE = "student_type";

    public InCourseAlert(){
        mInCourseTexts = new ArrayList<>();
    }

    @SerializedName("dismissable")
    @Expose
    private int mDismissible;

    @SerializedName("student_type")
    @Expose
    private StudentType mStudentType;

    {
        // Defaults for when the JSON omits dismissable or student_type: Gson builds the object
        // through the no-argument constructor, so this block runs before the fields are filled.
        mDismissible = 0;
        mStudentType = StudentType.ALL;
    }

    @Override
    public String getDescription() {
        return "In Course Alert";
    }

    @Override
    public long replace(SQLiteDatabase db) throws RuntimeException {

        ContentValues cValues = new ContentValues();

        cValues.put(COURSE_ALERT_ID, mID);
        cValues.put(COURSE_SEGMENT_ID, mSegmentID);
        cValues.put(COURSE_ALERT_TYPE, mType.getKey());
        cValues.put(COURSE_ALERT_DAY_POS, mDayPos);
        cValues.put(COURSE_ALERT_DISMISSIBLE, mDismissible);
        cValues.put(COURSE_ALERT_STUDENT_TYPE, mStudentType.getKey());

        // SQLiteDatabase.replace inserts the row, or replaces a row that clashes on a unique key,
        // and returns the new row ID or -1 on error.
        return db.replace(COURSE_ALERT_TABLE,null,cValues);
    }

    public int getID(){
        return mID;
    }

    public int getDayPos(){
        return mDayPos;
    }

    public void setPreAssignedView(View preAssignedView){
        this.mPreAssignedView = preAssignedView;
        // Gives the view an id from View.generateViewId so it will not clash with other generated
        // ids; a null view throws here.
        this.mPreAssignedView.setId(View.generateViewId());
    }

    public AlertType getType() {
        return mType;
    }

    /** check if an alert view has been pre-assigned for this pos **/
    public boolean isViewPreAssigned(){ return mPreAssignedView != null; }

    public View getPreAssignedView(){ return mPreAssignedView; }

    /**
     * Only the stored value 1 counts as dismissible; 0, 2 or any other value gives false.
     */
    public boolean isDismissible(){ return mDismissible == 1; }

    public StudentType getStudentType(){
        return mStudentType;
    }

    public void setOnClickListener(View.OnClickListener onClickListener){ this.mOnClickListener = onClickListener; }

    public View.OnClickListener getOnClickListener(){ return mOnClickListener; }

    public boolean hasValidOnClickListener(){ return mOnClickListener != null; }

    public void addInCourseText(InCourseText inCourseText){
        this.mInCourseTexts.add(inCourseText);
    }

    public ArrayList<InCourseText> getInCourseTexts(){ return this.mInCourseTexts; }

}
