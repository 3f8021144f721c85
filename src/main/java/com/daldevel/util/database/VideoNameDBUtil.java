/*
 * Looks up lesson video data from three tables: the menus table maps a menu text to a lesson video
 * name, and that name is the key for the media_TOC chapter entries and the media_description rows.
 * getVideoName returns a plain string, while the other three methods hand back open cursors that
 * the caller must close.
 */
package com.daldevel.util.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class VideoNameDBUtil {
    public static final String TABLE = "menus";
    public static final String TABLE_DESCRIPTION = "media_description";
    public static final String TABLE_TOC = "media_TOC";
    public static final String COLUMN_ROWID = "rowid";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ITEMTYPE = "itemtype";
    public static final String COLUMN_MENUTEXT = "menutext";
    public static final String COLUMN_LESSON_VIDEO = "lesson_video";

    public static final String COLUMN_VIDEO_NAME = "name";
    public static final String COLUMN_VIDEO_TIME = "time";
    public static final String COLUMN_VIDEO_TITLE = "title";
    public static final String COLUMN_VIDEO_DESCRIPTION = "description";
    public static final String COLUMN_VIDEO_LENGTH = "length";
    public static final String PARAM_VIDEO = "Video";

    /**
     * Returns the lesson video of the first row whose menutext matches, or null when nothing
     * matches or the query throws.
     */
    public static String getVideoName (Context context, String menutext){
        SQLiteDatabase mDb = DBUpdateUtil.getDBReader(context);
        try{
            Cursor cursor = mDb.rawQuery("SELECT "+COLUMN_LESSON_VIDEO + " FROM "+ TABLE + " WHERE " + COLUMN_MENUTEXT + " = ?",
                   new String[]{menutext});
            try{
                if(cursor.moveToFirst()){
                    String videoName = cursor.getString(cursor.getColumnIndex(COLUMN_LESSON_VIDEO));
                    // The video name is used as both the log tag and the message.
                    Log.i(videoName,videoName);
                    return videoName;
                }
            }finally {
                // Closes the cursor on every path out of the inner block, including the early
                // return above.
                cursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return  null;
    }

    //get TOC for this video
    public static Cursor getTableOfContent (Context context, String videoName){
       // Rows come back in ascending time order, giving the chapter list in playback order.
       return DBUpdateUtil.getDBReader(context).rawQuery("SELECT * FROM "+TABLE_TOC+ " WHERE "+COLUMN_VIDEO_NAME + " =? order by "+COLUMN_VIDEO_TIME+" asc", new String[]{videoName});
    }

    //get description for this video
    public static Cursor getVideoDescription(Context context, String videoName){
        return DBUpdateUtil.getDBReader(context).rawQuery("SELECT * FROM "+TABLE_DESCRIPTION+ " WHERE "+COLUMN_VIDEO_NAME + " =?",new String[]{videoName});
    }

    //get all the video names
    public static Cursor getAllVideoNames(Context context){
        // Only rows whose itemtype is "Video" are returned, paired as menu text and lesson video,
        // in insertion order by rowid.
        return DBUpdateUtil.getDBReader(context).rawQuery("SELECT "+COLUMN_MENUTEXT +","+ COLUMN_LESSON_VIDEO + " "+"FROM "+ TABLE + " WHERE "+COLUMN_ITEMTYPE+" =? order by "+COLUMN_ROWID +" asc", new String[]{PARAM_VIDEO});
    }
}
