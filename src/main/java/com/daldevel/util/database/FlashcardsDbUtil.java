/*
 * Stores and queries flashcards and their answers in the app's SQLite database through static
 * helpers. getConditionalStatement builds a WHERE clause from the app variant (Utility.isBarMax or
 * isLsatMax), the saved filter and the selected course. getFlashcardSelectString wraps that clause
 * into a joined SELECT, which hasFlashcardsForAction counts and getFlashCardsForAction reads into
 * filtered Flashcard lists. Answers arrive from server JSON or local maps and are exported again
 * by timestamp, while a small serialized file records when each category's flashcards were last
 * found short.
 */
package com.daldevel.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.model.Flashcard;
import com.daldevel.section_course_flow.model.FilterOption;
import com.daldevel.util.ContentSyncManager;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlashcardsDbUtil {
    public static final String TAG = "FlashcardsDbUtil";
    public static final String TABLE = "flashcards";
    public static final String TABLE_ANSWERED = "flashcard_answered";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ID_ANSWER = "flashcard_id";
    public static final String COLUMN_ATEXT = "atext";
    public static final String COLUMN_QTEXT = "qtext";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_COURSE_ID = "course_id";
    public static final String COLUMN_ANSWER = "answer";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    /** File storing, per category id, the time of the last flashcard download attempt */
    private static final String FILE_FLASHCARD_DOWNLOAD = "file_fc_download.ser";
    public static int courseIdDonwloading = 9999;

    /**
     * Returns the integer in the first column of the first result row, or 0 when the cursor is
     * null or empty, and always closes the cursor. When useSelArgs is false, null is passed as the
     * arguments, so the query must contain no ? placeholders.
     */
    private static int getCountFromQuery(SQLiteDatabase dbReader,
                                         String query, boolean useSelArgs, String[] selArgs) {
        Cursor curInfo = dbReader.rawQuery(query, !useSelArgs ? null : selArgs);
        int dbRespCount = 0;
        if (curInfo != null && curInfo.moveToFirst()) {
            dbRespCount = curInfo.getInt(0);
        }
        if (curInfo != null)
            curInfo.close();

        return dbRespCount;
    }

    private static int getCountFromQuery(SQLiteDatabase dbReader,
                                         String query, String singleArgs) {
        // Binds exactly one value to the query's single ? placeholder.
        return getCountFromQuery(dbReader, query, true, new String[] { singleArgs });
    }

    private static int getCountFromQuery(SQLiteDatabase dbReader,
                                         String query) {
        // Only for fully inlined queries: the one-element array is ignored because useSelArgs is
        // false.
        return getCountFromQuery(dbReader, query, false, new String[] { "" });
    }

    /**
     * Maps "True vs False" (any case) to the stored spelling "True v. False", then doubles single
     * quotes so the result can sit inside a '...' SQL literal; for example, "Owner's Duty" becomes
     * "Owner''s Duty".
     */
    private static String getTranslatedCategory(String cat){
        if (cat.equalsIgnoreCase("True vs False"))
            cat = "True v. False";
        return cat.replace("'","''");
    }

    private static Pair<Integer, Integer> getFlashcardCountLSATMax(SQLiteDatabase dbReader, String category){
        int answered = 0;
        // The quote doubling is undone because this value is bound through ? arguments, which need
        // no escaping; only the "True v. False" mapping is kept.
        String translatedCategory = FlashcardsDbUtil.getTranslatedCategory(category).replace("''", "'");
        // Counts distinct answered ids whose flashcard row carries the translated category.
        final String ANSWERED_FLASHCARDS_COUNT_QUERY = "SELECT count(DISTINCT A." + FlashcardsDbUtil.COLUMN_ID + ") " +
                "FROM " + FlashcardsDbUtil.TABLE_ANSWERED + " AS A JOIN " + FlashcardsDbUtil.TABLE + " AS F ON F."+FlashcardsDbUtil.COLUMN_ID +
                " = A."+FlashcardsDbUtil.COLUMN_ID + " WHERE F."+FlashcardsDbUtil.COLUMN_CATEGORY+" = ?";
        answered =  getCountFromQuery(dbReader, ANSWERED_FLASHCARDS_COUNT_QUERY, translatedCategory);

        // Cross join filtered by the categories row name and the flashcard category; with one
        // categories row of that name, count(*) equals the number of stored flashcards in the
        // category.
        final String FLASHCARDS_COUNT_QUERY = "SELECT count(*) " + "FROM " +
                FlashcardsDbUtil.TABLE+ " AS F, categories AS C " +
                "WHERE C.name = ? AND F." +FlashcardsDbUtil.COLUMN_CATEGORY + " = ? ";

        // Two arguments bound in order: the untranslated name for C.name, then the translated name
        // for F.category.
        String[] select = { category, translatedCategory };

        final String TOTAL_FC_QUERY = "SELECT C.total_questions " +
                "FROM " + FlashcardsDbUtil.TABLE+ " AS F, categories AS C " +
                "WHERE C.name = ? AND F." +FlashcardsDbUtil.COLUMN_CATEGORY + " = ? ";
        int possible = getCountFromQuery(dbReader, FLASHCARDS_COUNT_QUERY, true, select);
        // Reads total_questions from the first joined row, so it is 0 when no flashcard of this
        // category is stored.
        int totalFC = getCountFromQuery(dbReader, TOTAL_FC_QUERY, true, select);

        /**
         * Set total_questions as possible total number of questions, if no
         * flashcards present in db for this category.
         */
        if (possible <= 0)
            possible = totalFC;

        return new Pair<>(answered, possible);
    }

    /**
     * With any filter other than FLASHCARDS, both counts go through question_type rows for catID.
     * With the FLASHCARDS filter, both are limited to the selected course plus an extra clause
     * picked by category name. Values are inlined with String.format, so both queries use the
     * no-argument count helper.
     */
    private static Pair<Integer, Integer> getFlashcardCountBarMax(Context context, SQLiteDatabase dbReader, String category, Integer catID){
        int answered = 0, possible = 0;

        String ANSWERED_FLASHCARDS_COUNT_QUERY = "";
        String possibleQuery = "";
        if(SharedPreferenceUtility.getFilterSelected(context) != FilterOption.FLASHCARDS.getFilterCode()){
            ANSWERED_FLASHCARDS_COUNT_QUERY = String.format(Locale.US, "SELECT count" +
                            "(DISTINCT %s) FROM %s " + "WHERE %s IN (SELECT q_id FROM question_type WHERE cat_id = %d )", COLUMN_ID,
                    TABLE_ANSWERED, COLUMN_ID, catID);
            possibleQuery = String.format(Locale.US, "SELECT count(*) FROM" +
                    " question_type WHERE cat_id = %d", catID);
        }else{
            String option = "";
            // "All Flash Cards" adds no clause, "Civil Procedure" matches by question_type
            // membership, and any other name matches the category column with quotes doubled for
            // the literal.
            if(category.equals("All Flash Cards")){
                option = "";
            }else if(category.equals("Civil Procedure")){
                option = String.format(Locale.US, "AND %s IN (SELECT q_id FROM question_type WHERE cat_id = %d)",
                        COLUMN_ID, catID);
            }else{
                option = String.format(Locale.getDefault(), "AND %s = '%s'",
                        COLUMN_CATEGORY, category.replace("'", "''"));
            }

            int course_id = SharedPreferenceUtility.getCourseSelected(context);

            // Counts distinct answered ids among flashcards of the selected course that also
            // satisfy the option clause.
            ANSWERED_FLASHCARDS_COUNT_QUERY = String.format(Locale.US, "SELECT count" +
                    "(DISTINCT %s) FROM %s " + "WHERE %s IN (SELECT %s FROM %s WHERE %s = %d %s );",
                    COLUMN_ID, TABLE_ANSWERED, COLUMN_ID, COLUMN_ID, TABLE, COLUMN_COURSE_ID, course_id, option);

            possibleQuery = String.format(Locale.US, "SELECT count(*) FROM" +
                            " %s WHERE %s = %d %s", TABLE, COLUMN_COURSE_ID, course_id, option);
        }

        answered = getCountFromQuery(dbReader, ANSWERED_FLASHCARDS_COUNT_QUERY);

        possible = getCountFromQuery(dbReader, possibleQuery);

        String catIDString = String.valueOf(catID);

        String TOTAL_FC_QUERY = "SELECT total_questions FROM categories WHERE id = ? ";
        // total_questions of the category with id catID, or 0 when no such row exists.
        int totalFC = getCountFromQuery(dbReader, TOTAL_FC_QUERY, true,
                new String[] { catIDString });

        /**
         * Use the larger of the stored flashcard count and the category's
         * total_questions.
         */
        possible = Math.max(possible, totalFC);

        return new Pair<>(answered, possible);
    }

    /**
     * Gets no of questions answered and total no of questions belonging to a
     * specified category.
     *
     * @param category     Name of category.
     * @param catID        ID of category.
     * @return Pair containing answered no of questions, and total questions.
     */
    static Pair<Integer, Integer> getFlashcardCount(Context context, String subCat, String category, Integer catID) {
        // In the isLsatMax branch only category is used; otherwise subCat and catID drive the
        // counts and category is ignored.
        SQLiteDatabase dbReader = DBUpdateUtil.getDBReader(context);
        if(Utility.isLsatMax())
            return getFlashcardCountLSATMax(dbReader, category);
        else
            return getFlashcardCountBarMax(context, dbReader, subCat, catID);
    }

    /**
     * The LEFT JOIN yields one row per answer row, or one row with null answer columns for a
     * never-answered flashcard. F.id is aliased to flashcard_id because A.* brings its own id
     * column, which is null for unanswered cards. Sorting by id, then timestamp descending, puts
     * each card's newest answer first. condition is inserted verbatim before ORDER BY, so it must
     * be empty or a complete WHERE clause.
     */
    public static String getFlashcardSelectString(String condition){
        return String.format(Locale.getDefault(), "SELECT F.%s AS %s, F.%s, F.%s, F.%s, A.* " +
                        "FROM %s AS F LEFT JOIN %s AS A ON A.%s = F.%s %s ORDER BY F.%s ASC, A.%s DESC",
                COLUMN_ID, COLUMN_ID_ANSWER, COLUMN_QTEXT, COLUMN_ATEXT, COLUMN_CATEGORY,
                FlashcardsDbUtil.TABLE, FlashcardsDbUtil.TABLE_ANSWERED, COLUMN_ID, COLUMN_ID,
                condition, COLUMN_ID, COLUMN_TIMESTAMP);
    }

    public static String getConditionalStatement(Context context, int catID,String category){
        String condition;
        // Quotes are doubled here, so category can be embedded directly in the '...' literals
        // below.
        category = getTranslatedCategory(category);
        int course_id = SharedPreferenceUtility.getCourseSelected(context);
        if(Utility.isBarMax()){
            // Matches ids of question_type rows for catID in the 'Flash Card' section, and only
            // when that category is linked to the selected course through category_type.
            if(SharedPreferenceUtility.getFilterSelected(context) != FilterOption.FLASHCARDS.getFilterCode()){
                condition = String.format(Locale.US, "WHERE F.%s IN (SELECT q_id FROM question_type AS T " +
                                "JOIN categories AS C ON C.id = T.cat_id WHERE C.id = %d AND section_type = 'Flash Card' " +
                                "AND C.id IN (SELECT cat_id FROM category_type WHERE course_id = %d))", COLUMN_ID,
                        catID, course_id);
            }else{
                if(category.equals("All Flash Cards")){
                    // Returns early, so this clause alone skips the course-or-minus-one filter
                    // appended below.
                    condition = String.format(Locale.US, "WHERE %s = %d ", COLUMN_COURSE_ID, course_id);
                    return condition;
                }else if(category.equals("Civil Procedure")){
                    condition = String.format(Locale.US, "WHERE F.%s IN (SELECT q_id FROM question_type WHERE cat_id = %d)",
                            COLUMN_ID, catID);
                }else{
                    condition = String.format(Locale.getDefault(), "WHERE F.%s = '%s'", COLUMN_CATEGORY, category);
                }
            }
            // Accepts rows of the selected course or rows with course id -1; for course 5 the
            // clause ends "AND course_id IN (5, -1)".
            condition = String.format(Locale.US, "%s AND %s IN (%d, -1) ", condition, COLUMN_COURSE_ID, course_id);
        }else{
            // In the isLsatMax branch the category name alone filters the flashcards, with no
            // course restriction.
            condition = String.format(Locale.getDefault(), "WHERE F.%s = '%s'", COLUMN_CATEGORY, category);
        }
        return condition;
    }

    public static boolean hasFlashcardsForAction(Context context, int catID, String category, int total) {

        int dbRespSize = -1;
        SQLiteDatabase dbReader = DBUpdateUtil.getDBReader(context);
        String condition = getConditionalStatement(context, catID, category);

        // Counts rows of the joined select, meaning one per answer row plus one per unanswered
        // flashcard, not distinct flashcards.
        String FC_COUNT = String.format(Locale.getDefault(), "SELECT COUNT(*) FROM ( %s )", FlashcardsDbUtil.getFlashcardSelectString(condition));

        Cursor curInfo = dbReader.rawQuery(FC_COUNT, null);
        if (curInfo.moveToFirst()) {
            dbRespSize = curInfo.getInt(0);
        }
        curInfo.close();

        if (dbRespSize > 0) {
            if(Utility.isBarMax()){
                // Fewer flashcards than expected are only accepted if a download
                // was already attempted within the last week
                if (total <= dbRespSize || checkRecentDownloadAttempt(context, catID))
                    return true;
                else
                    return false;
            }else{
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the joined rows in id order and keeps only the first row per id, which carries that
     * card's newest answer. Unanswered cards are added for every filter except 0. So filter 1
     * returns incorrectly answered plus unanswered cards, and filter 2 returns unanswered ones
     * only.
     */
    public static ArrayList<Flashcard> getFlashCardsForAction(Context context, int catID, String category, int flashFilter) {
        ArrayList<Flashcard> arrayList = new ArrayList<>();
        SQLiteDatabase dbReader = DBUpdateUtil.getDBReader(context);

        String condition = getConditionalStatement(context, catID, category);

        Cursor curInfo = dbReader.rawQuery(getFlashcardSelectString(condition), null);
        HashSet<Integer> questionSet = new HashSet<>();
        while (curInfo.moveToNext()) {
            // Uses the flashcard_id alias, because A.id is null for cards that were never
            // answered.
            int id = curInfo.getInt(curInfo.getColumnIndex(FlashcardsDbUtil.COLUMN_ID_ANSWER));
            if (!questionSet.contains(id)) {
                questionSet.add(id);
                String atext = curInfo.getString(curInfo.getColumnIndex("atext"));
                String qtext = curInfo.getString(curInfo.getColumnIndex("qtext"));
                String cat = curInfo.getString(curInfo.getColumnIndex("category"));
                String answerText = curInfo.getString(curInfo
                        .getColumnIndex("answer"));

                Flashcard flashcard = new Flashcard(id, cat, qtext, atext);
                boolean toAdd = false;
                if (answerText != null) {
                    // Any stored answer other than "Correct" (case ignored) counts as incorrect.
                    flashcard.mGivenAnswer = answerText
                            .equalsIgnoreCase("Correct") ? 1 : 0;
                    // Filter 3 adds every answered card, 0 only correctly
                    // answered ones, 1 only incorrectly answered ones
                    // Filter 2 (unanswered only) adds no answered card
                    if (flashFilter != 2) {

                        if (flashFilter == 3
                                || ((flashFilter == 0 && flashcard.mGivenAnswer == 1) || (flashFilter == 1 && flashcard.mGivenAnswer == 0))) {
                            toAdd = true;
                        }
                    }
                } else {
                    if (flashFilter != 0)
                        toAdd = true;
                }

                if (toAdd)
                    arrayList.add(flashcard);
            }
        }
        curInfo.close();
        // Debug builds keep id order. Otherwise the list is shuffled in the isLsatMax branch or
        // for "All Flash Cards", and other categories stay in id order.
        if(!Utility.isDebug()) {
            if (Utility.isLsatMax() || category.equals("All Flash Cards"))
                Collections.shuffle(arrayList);
        }
        return arrayList;
    }

    /**
     * Returns true, without writing, when the stored time for catID lies within 7 days according
     * to Utility.daysBetween. A missing entry, or one more than 7 days old, is replaced with the
     * current time, saved, and gives false. Any exception, such as an unparsable stored date,
     * returns false with nothing saved.
     */
    private static boolean checkRecentDownloadAttempt(Context context, Integer catID) {
        try {
            Map<Integer, String> fileMap = getFlashcardDownloadMap(context);
            // The same pattern and locale both write and parse the stored strings, so any change
            // here must keep both sides in step.
            DateFormat format = new SimpleDateFormat("yyyy MM dd HH:mm:ss", Locale.getDefault());
            Date prevDate, now = new Date();
            int days;
            if (fileMap.containsKey(catID)) {
                prevDate = format.parse(fileMap.get(catID));
                days = Utility.daysBetween(now, prevDate);
                if (days <= 7) {
                    return true;
                } else {
                    fileMap.put(catID, format.format(now));
                    saveFlashcardDownloadMap(context, fileMap);
                    return false;
                }
            } else {
                fileMap.put(catID, format.format(now));
                saveFlashcardDownloadMap(context, fileMap);
                return false;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Overwrites the file in the app's files directory with the whole map, using Java
     * serialization. Any failure is silently ignored, so the next read may still see the previous
     * contents.
     */
    private static void saveFlashcardDownloadMap(Context context, Map<Integer, String> syncMap) {
        try {
            ContextWrapper wrapper = new ContextWrapper(context);
            File file = new File(wrapper.getFilesDir(), FILE_FLASHCARD_DOWNLOAD);
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(syncMap);
            os.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * A missing file, a read failure or an object of another type yields a new empty map. The cast
     * is unchecked, so a map holding other key or value types would only fail later when it is
     * used.
     */
    private static HashMap<Integer, String> getFlashcardDownloadMap(Context context) {
        try {
            ContextWrapper wrapper = new ContextWrapper(context);
            File file = new File(wrapper.getFilesDir(), FILE_FLASHCARD_DOWNLOAD);
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream is = new ObjectInputStream(fis);
            HashMap<Integer, String> syncMap = (HashMap<Integer, String>) is.readObject();
            if (syncMap == null)
                syncMap = new HashMap<>();
            is.close();
            fis.close();
            return syncMap;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /**
     * Each element must be an object with answer, fc_id and timestamp; fc_id is stored in the id
     * column. An element that fails is logged and skipped while the rest are still written.
     * CONFLICT_REPLACE lets a row that clashes on a constraint replace the existing one.
     */
    public static void saveFCAnswered(JsonArray response, SQLiteDatabase db, Context context) {
        // parse response from a list and insert in table
        for (JsonElement fcElem : response) {
            ContentValues values = new ContentValues();
            try {
                JsonObject fcObj = fcElem.getAsJsonObject();

                values.put(COLUMN_ANSWER, fcObj.get("answer").getAsString());
                values.put(COLUMN_ID, fcObj.get("fc_id").getAsInt());
                values.put(COLUMN_TIMESTAMP, fcObj.get("timestamp").getAsString());

                db.insertWithOnConflict(TABLE_ANSWERED, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            } catch (Exception e) {
                ContentSyncManager.logError(context, "Error writing fcAnswer: " + fcElem.toString());
            }
        }
    }

    /**
     * Keys are flashcard ids. The timestamp is looked up in the second map by the same id and is
     * stored as null when absent, and a failed insert skips only that entry.
     */
    public static void updateAnswer(HashMap<Integer, String> answer, HashMap<Integer, String> timesStamp, Context context) {
        SQLiteDatabase writer = DBUpdateUtil.getDBWriter(context);

        for (HashMap.Entry<Integer, String> entry : answer.entrySet()) {
            ContentValues values = new ContentValues();
            int id = entry.getKey();
            String ans = entry.getValue();
            String timeStamp = timesStamp.get(id);
            values.put(FlashcardsDbUtil.COLUMN_ANSWER, ans);
            values.put(FlashcardsDbUtil.COLUMN_ID, id);
            values.put(FlashcardsDbUtil.COLUMN_TIMESTAMP, timeStamp);
            try {
                writer.insertWithOnConflict(FlashcardsDbUtil.TABLE_ANSWERED, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
            }
        }
    }

    public static List<HashMap<String, Object>> getFlashcardAnsweredDataForServer(Context context) {
        List<HashMap<String, Object>> response = new ArrayList<>();
        SQLiteDatabase reader = DBUpdateUtil.getDBReader(context);
        // Selects rows whose timestamp text sorts after the stored flashcard sync timestamp,
        // oldest first. SQLite compares these as strings, so the stored values must share one
        // sortable format.
        Cursor curInfo = reader.rawQuery("SELECT * FROM " + FlashcardsDbUtil.TABLE_ANSWERED +
                " WHERE " + FlashcardsDbUtil.COLUMN_TIMESTAMP + " > '" + SharedPreferenceUtility.getTimeStampFlash(context) +
                "' ORDER BY " + FlashcardsDbUtil.COLUMN_TIMESTAMP + " ASC", null);
        response.clear();
        while (curInfo.moveToNext()) {
            HashMap<String, Object> newCard = new HashMap<>();

            newCard.put(FlashcardsDbUtil.COLUMN_ID, curInfo.getInt(curInfo.getColumnIndex(FlashcardsDbUtil.COLUMN_ID)));
            newCard.put(FlashcardsDbUtil.COLUMN_ANSWER, curInfo.getString(curInfo.getColumnIndex(FlashcardsDbUtil.COLUMN_ANSWER)));
            newCard.put(FlashcardsDbUtil.COLUMN_TIMESTAMP, curInfo.getString(curInfo.getColumnIndex(FlashcardsDbUtil.COLUMN_TIMESTAMP)));

            response.add(newCard);
        }
        curInfo.close();
        return response;
    }

    /**
     * Holds one downloaded flashcard whose Gson keys equal the column names, so the JSON field
     * "qtext" fills qText.
     */
    public static class FlashcardObj extends ContentUpdateManager.DBEntryObject{
        @Expose
        @SerializedName(COLUMN_ID)
        Integer id;
        @Expose
        @SerializedName(COLUMN_ATEXT)
        String aText;
        @Expose
        @SerializedName(COLUMN_QTEXT)
        String qText;
        @Expose
        @SerializedName(COLUMN_CATEGORY)
        String cat;
        @Expose
        @SerializedName(COLUMN_COURSE_ID)
        Integer courseID;

        @Override
        public String getDescription(){
            return "Flashcard";
        }

        @Override
        public long replace(SQLiteDatabase dbHandler) throws RuntimeException {
            // SQLiteDatabase.replace inserts the row or replaces one that clashes on a constraint,
            // and returns the new row id, or -1 on error.
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, id);
            values.put(COLUMN_ATEXT, aText);
            values.put(COLUMN_QTEXT, qText);
            values.put(COLUMN_CATEGORY, cat);
            // course_id is written only in the isBarMax branch; elsewhere this call leaves it
            // unset.
            if(Utility.isBarMax())
                values.put(COLUMN_COURSE_ID, courseID);
            return dbHandler.replace(FlashcardsDbUtil.TABLE, null, values);
        }
    }
}
