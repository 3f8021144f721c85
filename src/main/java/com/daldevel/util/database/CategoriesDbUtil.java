/*
 * Holds the column names and section-type labels of the categories table, a Gson-mapped category
 * row that writes itself into that table, and a lookup of the category ids linked to a named exam
 * menu. getExamCategories runs the SQL from getExamCategoriesSQL, which joins menus through
 * subcategory_action to categories.
 */
package com.daldevel.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.util.ContentUpdateManager;

import java.util.HashSet;

public class CategoriesDbUtil {
    public static final String TAG = "CategoriesDbUtil";

    public static final String TABLE = "categories";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_SECTION_TYPE = "section_type";
    public static final String COLUMN_SECTION_NUMBER = "section_num";
    public static final String COLUMN_TOTAL_QUESTIONS = "total_questions";
    public static final String COLUMN_YEAR = "year";
    public static final String COLUMN_MONTH = "month";


    /**
     * Labels expected in the section_type column; AnalyticsDbUtils filters categories by the same
     * strings.
     */
    public static final String SEC_TYPE_LOGICAL_REASONING = "Logical Reasoning";
    public static final String SEC_TYPE_READING_COMP = "Reading Comp";
    public static final String SEC_TYPE_LOGIC_GAMES = "Logic Games";
    public static final String SEC_TYPE_FLASH_CARD = "Flash Card";
    public static final String SEC_TYPE_VIDEO = "Video";

    /**
     * Gson maps each field from the key named by its column constant; replace writes all six
     * mapped fields.
     */
    public static class Category extends ContentUpdateManager.DBEntryObject{
        @SerializedName(COLUMN_ID)
        @Expose
        Integer id;
        @SerializedName(COLUMN_NAME)
        @Expose
        String name;
        @SerializedName(COLUMN_STATUS)
        @Expose
        Integer status;
        @SerializedName(COLUMN_SECTION_TYPE)
        @Expose
        String sectionType;
        @SerializedName(COLUMN_SECTION_NUMBER)
        @Expose
        Integer sectionNum;
        @SerializedName(COLUMN_TOTAL_QUESTIONS)
        @Expose
        Integer totalQues;

        /**
         * Null fields are stored as SQL NULL; SQLiteDatabase.replace deletes any conflicting row
         * before inserting, and returns the row id or -1 on error.
         */
        @Override
        public long replace(final SQLiteDatabase db) throws RuntimeException{
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, id);
            values.put(COLUMN_NAME, name);
            values.put(COLUMN_STATUS, status);
            values.put(COLUMN_SECTION_TYPE, sectionType);
            values.put(COLUMN_SECTION_NUMBER, sectionNum);
            values.put(COLUMN_TOTAL_QUESTIONS, totalQues);
            return db.replace(TABLE, null, values);
        }

        @Override
        public String getDescription() {
            return "Category";
        }

    }

    /**
     * Takes one bound parameter, the menu text; it follows subcategory_action from the matching
     * menu to its categories and orders them by action_order.
     */
    public static String getExamCategoriesSQL(){
        return "SELECT C.* FROM menus AS M JOIN subcategory_action AS A ON A.subcategory_id = M.id JOIN categories AS C ON C.id = A.action_id WHERE menutext = ? ORDER BY A.action_order ASC;";
    }

    /**
     * Collects the ids into a HashSet, so the action_order sorting and any duplicate ids are lost;
     * an unknown exam or a null cursor yields an empty set.
     */
    public static HashSet<Integer> getExamCategories(final Context context, final String exam){
        HashSet<Integer> catList = new HashSet<>();
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        Cursor cursor = db.rawQuery(getExamCategoriesSQL(),new String[]{exam});
        if(cursor != null) {
            while(cursor.moveToNext())
                catList.add(cursor.getInt(cursor.getColumnIndex(CategoriesDbUtil.COLUMN_ID)));
            cursor.close();
        }
        return catList;
    }
}
