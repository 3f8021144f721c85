/*
 * A course promo row: Gson fills the fields from content JSON, replace writes them to the
 * course_promo table, and the UI methods build image paths and a click action. The JSON names and
 * the column names are the same constants, so one field maps to one key in both places. Enum-typed
 * fields are stored as their getKey() strings.
 */
package com.daldevel.section_course_flow.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.notifications.NotificationsManager;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.ImageStorageManager;
import com.daldevel.util.Utility;

public class CoursePromo extends ContentUpdateManager.DBEntryObject {

    /**
     * Folder segment used in the remote thumbnail URL.
     */
    private static final String awsFolderName = "lsatmax";

    public static final String COURSE_PROMO_IMG_FOLDER = "course_promo";
    /**
     * Table name also used by NewUIContentUpdater when it rewrites promos.
     */
    public static final String PROMO_TABLE = "course_promo";
    public static final String PROMO_ID = "promo_id";
    public static final String PROMO_TITLE = "title";
    public static final String PROMO_SUBTITLE = "subtitle";
    public static final String PROMO_PRIORITY = "priority";
    public static final String PROMO_STUDENT_TYPE = "student_type";
    public static final String PROMO_THEME = "theme";
    public static final String PROMO_ACTION = "promo_action";
    public static final String PROMO_ACTION_URL = "action_url";
    public static final String PROMO_IMG = "img";

    @Expose
    @SerializedName(PROMO_ID)
    private int mID;
    @Expose
    @SerializedName(PROMO_TITLE)
    private String mTitle;
    @Expose
    @SerializedName(PROMO_SUBTITLE)
    private String mSubTitle;
    @Expose
    @SerializedName(PROMO_PRIORITY)
    private int mPriority;
    @Expose
    @SerializedName(PROMO_STUDENT_TYPE)
    private StudentType mStudentType = StudentType.ALL;
    @Expose
    @SerializedName(PROMO_THEME)
    private PromoTheme mTheme;
    @Expose
    @SerializedName(PROMO_ACTION)
    private PromoAction mAction;
    @Expose
    @SerializedName(PROMO_ACTION_URL)
    private String mActionURL;
    @Expose
    @SerializedName(PROMO_IMG)
    private String mThumbnailFileName;

    /**
     * Local image path cached by getThumbnailLocalUrl; it has no SerializedName and no column.
     */
    private String thumbnailLocalUrl;

    @Override
    public long replace(SQLiteDatabase database) throws RuntimeException{
        ContentValues values = new ContentValues();
        values.put(PROMO_ID, mID);
        values.put(PROMO_TITLE, mTitle);
        values.put(PROMO_SUBTITLE, mSubTitle);
        values.put(PROMO_PRIORITY, mPriority);
        values.put(PROMO_STUDENT_TYPE, mStudentType.getKey());
        values.put(PROMO_THEME, mTheme.getKey());
        values.put(PROMO_ACTION, mAction.getKey());
        values.put(PROMO_ACTION_URL, mActionURL);
        values.put(PROMO_IMG, mThumbnailFileName);
        return database.replace(PROMO_TABLE, null, values);
    }

    public int getID() {
        return mID;
    }

    public PromoTheme getTheme() {
        return mTheme;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public StudentType getStudentType() {
        return mStudentType;
    }

    /**
     * The lookup runs on first use and is cached; an empty result is looked up again on the next
     * call.
     */
    public String getThumbnailLocalUrl(ImageStorageManager storageManager) {
        if(TextUtils.isEmpty(thumbnailLocalUrl))
            thumbnailLocalUrl = storageManager.getImagePathFromStorage(mThumbnailFileName);
        return thumbnailLocalUrl;
    }

    /**
     * File name plus ".png" under the folder path: a name "spring" gives a URL ending in
     * "/lsatmax/CoursePromo/spring.png".
     */
    public String getThumbnailRemoteURL(){
        return "https://assets.example/" + awsFolderName + "/CoursePromo/" + mThumbnailFileName + ".png";
    }

    public String getThumbnailFileName() {
        return mThumbnailFileName;
    }

    /**
     * Returns a listener chosen by the promo action, or null for any other action, so callers must
     * allow for no click handler. Tutoring and office hours cast the activity to MainActivity; any
     * exception there, such as a failed cast, is swallowed and the click does nothing. The web
     * action opens only when the URL is non-empty.
     */
    public View.OnClickListener getOnClickListener(final Activity activity){
        switch(mAction){
            case STORE:
                return view -> Utility.loadTheStore(activity);
            case TUTORING:
                return view -> {
                    try {
                        ((MainActivity) activity).startActivityForMenu(new Intent().putExtra("startActivity", MainActivity.MenuActivities.Tutoring));
                    } catch (Exception ignored){
                    }
                };
            case OFFICE_HRS:
                return view -> {
                    try {
                        ((MainActivity) activity).startActivityForMenu(new Intent().putExtra("startActivity", MainActivity.MenuActivities.OfficeHours));
                    } catch (Exception ignored){
                    }
                };
            case WEB:
                return view -> {
                    if(checkValidActionURL()){
                        NotificationsManager.launchWebPage(activity, mActionURL);
                    }
                };
            default:
                return null;
        }
    }

    private boolean checkValidActionURL(){
        return !TextUtils.isEmpty(mActionURL);
    }

    @Override
    public String getDescription() {
        return "Course Promo";
    }
}
