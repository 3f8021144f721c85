/*
 * Computes study progress for the categories under a subcategory or exam by querying the local
 * SQLite tables. Each category gets a finished count and a total, chosen by section type: video
 * minutes, distinct answered questions, flashcard counts, stored progress or a completion flag.
 * getProgressFromDB averages those pairs into one percentage. The rest of the file keeps a
 * shared-preferences set of completed lecture ids, written by markLectureComplete and read by
 * isLectureComplete, and runs lookups for lesson names and stored exam questions.
 */
package com.daldevel.util.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.daldevel.ActionActivity;
import com.daldevel.section_course_flow.model.SubCategory;
import com.daldevel.section_lecture.helper.LectureProgressDBUtil;
import com.daldevel.util.ProgressUtility;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActionActivityDbUtil {
    /**
     * Holds the completed lecture category ids as strings.
     */
    private static final String KEY_LECTURE_COMPLETE_SET = "KEY_LECTURE_COMPLETE_SET";

    /**
     * A mainCatID of -9999 means exam mode, where categories are found by catName; otherwise the
     * query depends on the LSAT flag and cat_type. Each returned map has keys id, name,
     * section_type, total_questions and FINISHED_QUESTIONS.
     */
    public static List<HashMap<String, Object>> getAllDataRelatedSubCategoryByIdOrName(Context context, int mainCatID, String catName, String cat_type) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        boolean isLsatRelated = Utility.isLsatMax();
        String QUERY = "";
        String LSAT_MAX_QUERY = "";
        String[] params = {""};
        int numOfParams = 0;

        if (mainCatID != -9999) {

            if (isLsatRelated || TextUtils.isEmpty(cat_type)) {
                LSAT_MAX_QUERY = "SELECT C.id, C.name, C.section_type, C.total_questions, ifnull(R.setup_info, '') AS setup_info" +
                        " FROM subcategory_action AS SUB" +
                        " JOIN categories AS C ON C.id = SUB.action_id" +
                        " LEFT OUTER JOIN reading AS R ON C.id = R." + (isLsatRelated ? "id" : "cat_id")
                        + " WHERE subcategory_id = ?"
                        + " ORDER BY SUB.action_order ASC";
                params[0] = mainCatID + "";
                numOfParams = 1;
            } else {
                if (cat_type.equalsIgnoreCase("Performance Test")) {
                    // Performance Test categories are looked up in categories only

                    LSAT_MAX_QUERY = "SELECT C.id, C.name, C.section_type, C.total_questions " +
                            " FROM categories AS C " +
                            " WHERE C.id in(" + mainCatID + ")" +
                            " AND C.section_type = ?";

                    params[0] = cat_type;
                    numOfParams = 1;
                } else {
                    LSAT_MAX_QUERY = "SELECT C.id, C.name, C.section_type, C.total_questions, ifnull(R.setup_info, '') AS setup_info" +
                            " FROM categories AS C " +
                            " LEFT OUTER JOIN reading AS R ON C.id = R.cat_id"
                            + " WHERE " + "C.id"
                            + " = ?" +
                            " AND C.section_type = ?" +
                            " AND C.id IN (SELECT cat_id FROM category_type WHERE course_id = " + SharedPreferenceUtility.getCourseSelected(context) + ")"; // only categories of the selected course
                    params = new String[]{mainCatID + "", cat_type};
                    numOfParams = 2;
                }
            }
        } else {
            // The exam query is bound with catName as its single parameter.
            LSAT_MAX_QUERY = CategoriesDbUtil.getExamCategoriesSQL();
            params[0] = catName;
            numOfParams = 1;
        }

        Cursor c = db.rawQuery(LSAT_MAX_QUERY, numOfParams == 0 ? null : params);
        List<HashMap<String, Object>> subCategories = new ArrayList<HashMap<String, Object>>();

        while (c.moveToNext()) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            int catId = c.getInt(c.getColumnIndex("id"));

            String catName_real = c.getString(c.getColumnIndex("name"));
            // A null section_type becomes the text "null", which matches none of the type branches
            // below.
            String type = c.getString(c.getColumnIndex("section_type")) + "";
            // getColumnIndex returns -1 when a query has no setup_info column, as with the
            // Performance Test query.
            String setupInfo = c.getColumnIndex("setup_info") >= 0 ? c.getString(c.getColumnIndex("setup_info")) : "";

            int FINISHED_QUESTIONS = 0;
            int total_questions = 0;

            // An empty type leaves both counts at zero.
            if (!type.isEmpty()) {
                // LSAT lectures without audio count as either fully complete or not started
                if (isLsatRelated && ActionActivity.LSAT_LECTURE_NO_AUDIO_IDS.contains(catId)) {
                    if (isLectureComplete(context, catId)) {
                        FINISHED_QUESTIONS = 100;
                    }
                    total_questions = 100;
                }
                else if (isLsatRelated && ActionActivity.LSAT_LECTURE_IDS.contains(catId) ||
                        (type.equalsIgnoreCase("Video")
                                || type.equalsIgnoreCase("Practice Essay")
                                || type.equalsIgnoreCase("Lecture"))
                        ) {

                    Pair<Long, Long> progressAndDuration;
                    // LSAT videos outside the lecture list get their progress by name.
                    if (isLsatRelated && type.equalsIgnoreCase("Video") && !ActionActivity.LSAT_LECTURE_IDS.contains(catId)) {
                        progressAndDuration = LectureProgressDBUtil.getVideoProgressMins(catName_real, db);
                    } else {
                        // Single quotes are doubled for use in SQL literals; an empty setupInfo
                        // falls back to the escaped name.
                        String realQueryString = catName_real.replace("'", "''");
                        if (TextUtils.isEmpty(setupInfo)) {
                            setupInfo = realQueryString;
                        }
                        progressAndDuration = LectureProgressDBUtil.getLecProgressAndDur(context, db, realQueryString, setupInfo);
                    }


                    long totalVideoDurationInMilis = progressAndDuration.second;
                    long currentStudyProgressInMilis = progressAndDuration.first;
                    // durations are counted in whole minutes
                    if (totalVideoDurationInMilis > 0) {
                        // Milliseconds round up to minutes, e.g. 90,000 ms gives 2; progress is
                        // first capped at the duration so it never exceeds the total.
                        total_questions = (int) Math.ceil(totalVideoDurationInMilis / 60000.0);
                    }

                    if (currentStudyProgressInMilis > 0) {
                        if (currentStudyProgressInMilis > totalVideoDurationInMilis) {
                            currentStudyProgressInMilis = totalVideoDurationInMilis;
                        }
                        FINISHED_QUESTIONS = (int) Math.ceil(currentStudyProgressInMilis / 60000.0);
                    }
                } else if (type.equalsIgnoreCase("Logic Games") ||
                        type.equalsIgnoreCase("Logical Reasoning") ||
                        type.equalsIgnoreCase("Reading Comp") ||
                        type.equalsIgnoreCase("Multiple Choice")
                        ) {
                    // DISTINCT counts a question once however often it was answered; the total
                    // comes from question_type.
                    QUERY = "SELECT count(DISTINCT q_id) " +
                            "FROM answered " +
                            "WHERE cat_id = " + catId;

                    String QUERY_TOTAL_QUESTIONS = "SELECT count(*) " +
                            "FROM question_type " +
                            "WHERE cat_id = " + catId;

                    Cursor c_progress = db.rawQuery(QUERY, null);
                    Cursor c_count = db.rawQuery(QUERY_TOTAL_QUESTIONS, null);
                    if (c_progress.moveToFirst()) {
                        FINISHED_QUESTIONS = c_progress.getInt(0);
                    }
                    if (c_count.moveToFirst()) {
                        total_questions = c_count.getInt(0);
                    }
                    c_progress.close();
                    c_count.close();

                    // With no question_type rows, the categories table's own total is used.
                    if (total_questions < 1) {
                        total_questions = c.getInt(c.getColumnIndex("total_questions"));
                    }

                } else if (type.equalsIgnoreCase("Flash Card")) {
                    // Passes both the parent name and the row's own name.
                    Pair<Integer, Integer> returned = FlashcardsDbUtil.getFlashcardCount(context, catName, catName_real, catId);
                    FINISHED_QUESTIONS = returned.first;
                    total_questions = returned.second;

                    if (total_questions < 1) {
                        total_questions = c.getInt(c.getColumnIndex("total_questions"));
                    }
                } else if (type.equalsIgnoreCase("Performance Test")) {
                    // Stored progress counts as a percentage out of 100.
                    FINISHED_QUESTIONS = ProgressUtility.getProgress(context, catId);
                    total_questions = 100;
                }
            }

            item.put("id", catId);
            item.put("name", catName_real);
            item.put("section_type", type);
            item.put("total_questions", total_questions);
            item.put("FINISHED_QUESTIONS", FINISHED_QUESTIONS);
            subCategories.add(item);

        }
        c.close();
        return subCategories;
    }

    public static void markLectureComplete(Context c, int catID) {
        Set<String> lectCompleteSet = SharedPreferenceUtility.getSP(c).getStringSet(KEY_LECTURE_COMPLETE_SET, new HashSet<String>());
        // The set returned by SharedPreferences is copied before adding rather than changed in
        // place; re-adding an id changes nothing.
        Set<String> lectCompleteSet_NEW = new HashSet<>(lectCompleteSet);
        lectCompleteSet_NEW.add(String.valueOf(catID));
        SharedPreferenceUtility.getSPEditor(c).putStringSet(KEY_LECTURE_COMPLETE_SET, lectCompleteSet_NEW).apply();
    }

    public static boolean isLectureComplete(Context c, int catID) {
        return SharedPreferenceUtility.getSP(c).getStringSet(KEY_LECTURE_COMPLETE_SET, new HashSet<String>()).contains(String.valueOf(catID));
    }

    /**
     * Per-category percentages use integer division and are averaged over every row, zero rows
     * included: rows of 5/10, 1/3 and 0/20 give 50, 33 and 0, so (50+33)/3 = 27.
     */
    public static int getProgressFromDB(Context context, SubCategory item, boolean isExam, String cat_type) {
        List<HashMap<String, Object>> data = getAllDataRelatedSubCategoryByIdOrName(
                context,
                isExam ? -9999 : item.getID(),
                item.getTitle(),
                cat_type
        );
        int totalPercentage = 0;

        int numOfCategories = 0;

        for (HashMap<String, Object> hashMap : data) {
            numOfCategories++;
            try {
                int FINISHED_QUESTIONS = (Integer) hashMap.get("FINISHED_QUESTIONS");
                int total_questions = (Integer) hashMap.get("total_questions");
                if (total_questions > 0 && FINISHED_QUESTIONS > 0) {
                    int currentProgress = FINISHED_QUESTIONS * 100 / total_questions;
                    totalPercentage += currentProgress;
                }
            } catch (Exception e) {

            }
        }

        // No rows, or no progress at all, returns 0.
        if (totalPercentage > 0 && numOfCategories > 0) totalPercentage = totalPercentage / numOfCategories;
        return totalPercentage;
    }

    /**
     * Returns the number of answer rows for the category, 0 when there are none.
     */
    public static int getShowReview(Context context, int actionID) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        Cursor c_progress;
        String QUERY = "select * from answered where cat_id = ?";
        String[] params = {""};
        params[0] = actionID + "";

        c_progress = db.rawQuery(QUERY, params);
        int isFinished = 0;
        if (c_progress.moveToNext()) {
            isFinished = c_progress.getCount();
        }
        c_progress.close();
        return isFinished;
    }

    public static String getLessonName(Context context, String qID) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        // qID is placed into the SQL text unescaped.
        String QUERY_CHECK = "SELECT A.setup_info FROM reading AS A WHERE A.id = " + qID;

        Cursor c = db.rawQuery(QUERY_CHECK, null);
        String lessonName = "";
        if (c.moveToFirst()) {
            lessonName = c.getString(0);
        }
        c.close();
        // Empty, blank, the text "null" and values starting with "No Audio" all become null.
        if(TextUtils.isEmpty(lessonName) || TextUtils.isEmpty(lessonName.trim()) || lessonName.equals("null") || lessonName.startsWith("No Audio")){
            lessonName = null;
        }
        return lessonName;
    }

    /**
     * Unlike getLessonName, returns the raw value, or "" when no row matches.
     */
    public static String getLessonNameByCategory(Context context, String catID) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        String QUERY_CHECK = "SELECT A.setup_info FROM reading AS A WHERE A.cat_id = " + catID;

        Cursor c = db.rawQuery(QUERY_CHECK, null);
        String lessonName = "";
        if (c.moveToFirst()) {
            lessonName = c.getString(0);
        }
        c.close();
        return lessonName;
    }

    /**
     * The caller must close the returned cursor; the IN list comes from LSAT_LECTURE_IDS.
     */
    public static Cursor getAllLessonName(Context context) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        String values = TextUtils.join(",", ActionActivity.LSAT_LECTURE_IDS);
        String QUERY_CHECK = "SELECT B.menutext, A.setup_info FROM reading AS A , menus AS B WHERE A.id = B.id AND A.id IN (" + values + ")";
        return db.rawQuery(QUERY_CHECK, null);
    }

    /**
     * Joins menus on reading.cat_id instead of reading.id; the caller must close the cursor.
     */
    public static Cursor getAllLessonNameLecture(Context context) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

        String QUERY_CHECK = "SELECT B.menutext, A.setup_info FROM reading AS A , menus AS B WHERE A.cat_id = B.id";
        return db.rawQuery(QUERY_CHECK, null);
    }

    /**
     * Fails at the first category with no stored questions; a category whose count query yields no
     * row is skipped. An empty list returns false.
     */
    public static boolean isExamContentDownloaded(Context context, ArrayList<Integer> categories) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        String QUERY;

        String catIdsStr = "";

        for (Integer num : categories) {
            catIdsStr = num + "";
            Cursor cursor;

            QUERY = "select count(*) from questions Q JOIN question_type T where Q.id = T.q_id and cat_id = " + catIdsStr;
            cursor = db.rawQuery(QUERY, null);
            if (cursor != null && cursor.moveToNext()) {
                int curCount = cursor.getInt(0);
                if(curCount == 0){
                    cursor.close();
                    return false;
                } else {
                    cursor.close();
                }
            }

        }

        return categories.size() != 0;
    }
}
