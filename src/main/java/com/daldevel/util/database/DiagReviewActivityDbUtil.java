/*
 * Reads practice-test review data from the SQLite database returned by DBUpdateUtil.getDBReader
 * and fills maps and lists that the caller supplies or receives. getAllSessionIds picks the
 * answered sessions with negative ids that covered every given section, or the whole flex set, and
 * calculateScaledScoresForEverySession turns each such session's count of correct answers into a
 * scaled score through the conversion_chart lookup in getScaledScore. getDataForCurrentSessionId
 * and getAllQuestionsForCurrentSessionId clear and refill the "KEY_LIST" of each section map,
 * matching a section map's "id" to a row's cat_id, and the latter then fills the analytic section
 * lists with the same category filter. Every cursor opened here is closed before its method
 * returns.
 */
package com.daldevel.util.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.daldevel.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiagReviewActivityDbUtil {
    /**
     * Column names of the conversion_chart table, also used as the keys of each map built by
     * getConversionChartData.
     */
    public static final String CONVERSION_CHART_TABLE_COLUMN_HIGH = "high";
    public static final String CONVERSION_CHART_TABLE_COLUMN_LOW = "low";
    public static final String CONVERSION_CHART_TABLE_COLUMN_SCORE_COUNT = "score_count";
    public static final String CONVERSION_CHART_TABLE_COLUMN_SCORE = "score";
    public static final String CONVERSION_CHART_TABLE_COLUMN_PERCENT_BELOW = "percent_below";
    public static final String KEY_HAS_FLEX_SESSION = "KEY_FLEX_SEEN";

    /**
     * Returns one map per qualifying session with KEY_SESSION_ID, KEY_TIMESTAMP (earliest answer
     * time, converted by Utility.convertGMTToLocalTimezone) and KEY_IS_FLEX. Every mSecList map
     * must hold an "id", and flexSectionIDS holds category ids that mark a flex session.
     */
    public static List<HashMap<String, Object>> getAllSessionIds(Context context, String mSubCategoryName, List<HashMap<String, Object>> mSecList, List<Integer> flexSectionIDS) {
        Set<String> secList3 = new HashSet<>(Arrays.asList(new String[]{"May 2020 LSAT"}));
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        ArrayList<String> catIds = getIDsFromMap(mSecList);
        List<HashMap<String, Object>> result = new ArrayList<>();
        // Four sections are required by default and three for a sub-category listed in secList3;
        // with three section ids and an unlisted sub-category the method returns an empty list
        // without querying.
        int requiredSecSize = 4;
        if (secList3.contains(mSubCategoryName)) {
            requiredSecSize = 3;
        }
        if (catIds.size() < requiredSecSize) {
            return result;
        }
        // Only rows with a negative session_id are read, and only for the given categories, so
        // group_concat(distinct cat_id) lists the distinct given sections that each session
        // touched.
        Cursor sessionsCursor = db.rawQuery("SELECT DISTINCT session_id, min(timestamp) AS timestamp, group_concat(distinct cat_id) AS cat_ids FROM answered WHERE session_id < 0 AND cat_id IN (" + TextUtils.join(",", catIds) + ") GROUP BY session_id ORDER BY session_id ASC, cat_id ASC", null);
        while (sessionsCursor.moveToNext()) {
            HashMap<String, Object> session = new HashMap<>();
            session.put("KEY_SESSION_ID", sessionsCursor.getInt(sessionsCursor.getColumnIndex("session_id")));
            session.put("KEY_TIMESTAMP", Utility.convertGMTToLocalTimezone(sessionsCursor.getString(sessionsCursor.getColumnIndex("timestamp"))));
            // Each group has at least one row, so cat_ids always holds one or more comma-separated
            // ids, and each must parse as an int.
            String[] catIdsSplit = sessionsCursor.getString(sessionsCursor.getColumnIndex("cat_ids")).split(",");
            ArrayList<Integer> catIds2 = new ArrayList<>();
            for (String catId : catIdsSplit) {
                catIds2.add(Integer.parseInt(catId));
            }
            // Because the query keeps only the given categories, an equal count means the session
            // touched all of them. With catIds [11,12,13,14], a session touching all four is kept
            // as not flex, one touching 11,12,13 with flexSectionIDS [11,12,13] is kept as flex,
            // and one touching only 11,12 is dropped.
            if (catIds2.size() == catIds.size()) {
                session.put("KEY_IS_FLEX", false);
                result.add(session);
            } else if ((!flexSectionIDS.isEmpty()) && catIds2.containsAll(flexSectionIDS)) {
                session.put("KEY_IS_FLEX", true);
                result.add(session);
            }
        }
        sessionsCursor.close();
        return result;
    }

    /**
     * Collects each map's "id" as text for the SQL IN lists; a map without "id" throws a
     * NullPointerException.
     */
    private static ArrayList<String> getIDsFromMap(List<HashMap<String, Object>> resource) {
        ArrayList<String> result = new ArrayList<>();
        for (HashMap<String, Object> hashMap : resource) {
            result.add(hashMap.get("id").toString());
        }
        return result;
    }

    /**
     * Builds an OR chain over the section ids, so ids 3 and 5 with "D.cat_id" give "D.cat_id = 3
     * OR D.cat_id = 5". Each "id" must be an Integer for the cast, and an empty list gives an
     * empty string.
     */
    private static String getSubQueryForCatIds(List<HashMap<String, Object>> secList, String columnWithTableName) {
        String subQuery = "";
        for (HashMap<String, Object> secMap : secList) {
            if (!subQuery.isEmpty()) {
                subQuery += " OR ";
            }
            subQuery += columnWithTableName + " = " + ((int) secMap.get("id"));
        }
        return subQuery;
    }

    /**
     * Loads every question answered in one session for the given sections, joined with the chosen
     * answer letter and the question text, and appends each row's map to the "KEY_LIST" of the
     * section whose "id" equals the row's cat_id. The return value is always 1.
     */
    public static int getDataForCurrentSessionId(Context context, List<HashMap<String, Object>> secList, int sessionId) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        String subQuery = getSubQueryForCatIds(secList, "D.cat_id");
        //Clear existing data of secList before inserting new data.
        for (HashMap<String, Object> itemSec : secList) {
            // The existing lists are cleared in place rather than replaced, so any other holder of
            // the same list objects sees the new content.
            if (itemSec.containsKey("KEY_LIST")) {
                List sectionList = (List) itemSec.get("KEY_LIST");
                sectionList.clear();
            }

        }

        // Ordering by category, then reading, then question id keeps each section's list in
        // question order, since rows are appended in cursor order.
        Cursor questionsCursor = db.rawQuery("SELECT D.answer_id, D.cat_id, D.q_id, D.session_id, D.timestamp, A.letter," +
                " Q.correctval, Q.reading_id, Q.id, Q.question, Q.solution_info " +
                " FROM answered AS D" +
                " JOIN answers AS A ON D.answer_id = A.id" +
                " JOIN questions AS Q ON D.q_id = Q.id" +
                " WHERE (" + subQuery + ") AND D.session_id = " + sessionId + " ORDER BY D.cat_id ASC, Q.reading_id ASC, Q.id ASC;", null);

        while (questionsCursor.moveToNext()) {
            HashMap<String, Object> questionMap = new HashMap<>();
            questionMap.put("answer_id", questionsCursor.getInt(questionsCursor.getColumnIndex("answer_id")));
            int cat_id = questionsCursor.getInt(questionsCursor.getColumnIndex("cat_id"));
            questionMap.put("cat_id", cat_id);
            questionMap.put("q_id", questionsCursor.getInt(questionsCursor.getColumnIndex("q_id")));
            questionMap.put("session_id", questionsCursor.getInt(questionsCursor.getColumnIndex("session_id")));
            questionMap.put("timestamp", questionsCursor.getString(questionsCursor.getColumnIndex("timestamp")));
            String letter = questionsCursor.getString(questionsCursor.getColumnIndex("letter"));
            questionMap.put("letter", letter);
            String correctval = questionsCursor.getString(questionsCursor.getColumnIndex("correctval"));
            questionMap.put("correctval", correctval);
            questionMap.put("reading_id", questionsCursor.getInt(questionsCursor.getColumnIndex("reading_id")));
            questionMap.put("id", questionsCursor.getInt(questionsCursor.getColumnIndex("id")));
            // Runs of three or more line breaks in the question HTML are collapsed to exactly two.
            questionMap.put("question", questionsCursor.getString(questionsCursor.getColumnIndex("question")).replaceAll("((<br />)|(<br>)){3,}", "<br /><br />"));
            // String concatenation turns a null solution_info into the text "null" rather than a
            // null value.
            questionMap.put("solution_info", "" + questionsCursor.getString(questionsCursor.getColumnIndex("solution_info")));
            // Option states: 7 correct and chosen, 5 correct not chosen, 6 chosen but wrong, 4 neither
            List<Integer> stateList = new ArrayList<>();
            // One state is added for each of the letters A to E in that order, so the list always
            // has five entries. For correct "C" and chosen "A" the list is [6, 4, 5, 4, 4].
            if (correctval.equalsIgnoreCase("A")) {
                if (letter.equalsIgnoreCase("A")) {
                    stateList.add(7);
                } else {
                    stateList.add(5);
                }
            } else {
                if (letter.equalsIgnoreCase("A")) {
                    stateList.add(6);
                } else {
                    stateList.add(4);
                }
            }
            if (correctval.equalsIgnoreCase("B")) {
                if (letter.equalsIgnoreCase("B")) {
                    stateList.add(7);
                } else {
                    stateList.add(5);
                }
            } else {
                if (letter.equalsIgnoreCase("B")) {
                    stateList.add(6);
                } else {
                    stateList.add(4);
                }
            }
            if (correctval.equalsIgnoreCase("C")) {
                if (letter.equalsIgnoreCase("C")) {
                    stateList.add(7);
                } else {
                    stateList.add(5);
                }
            } else {
                if (letter.equalsIgnoreCase("C")) {
                    stateList.add(6);
                } else {
                    stateList.add(4);
                }
            }
            if (correctval.equalsIgnoreCase("D")) {
                if (letter.equalsIgnoreCase("D")) {
                    stateList.add(7);
                } else {
                    stateList.add(5);
                }
            } else {
                if (letter.equalsIgnoreCase("D")) {
                    stateList.add(6);
                } else {
                    stateList.add(4);
                }
            }
            if (correctval.equalsIgnoreCase("E")) {
                if (letter.equalsIgnoreCase("E")) {
                    stateList.add(7);
                } else {
                    stateList.add(5);
                }
            } else {
                if (letter.equalsIgnoreCase("E")) {
                    stateList.add(6);
                } else {
                    stateList.add(4);
                }
            }
            questionMap.put("OPTIONS_STATE_LIST_KEY", stateList);
            // The same answer_id stored above is stored again under the key SELECTED_ANSWER_ID.
            int selectedAnsID = questionsCursor.getInt(questionsCursor.getColumnIndex("answer_id"));
            questionMap.put("SELECTED_ANSWER_ID", selectedAnsID);
            // A "KEY_LIST" is created for each section map the loop passes, and the loop stops at
            // the first section whose id matches. Sections after the match get a list only when a
            // later row reaches them, and a row whose cat_id matches no section is not stored.
            for (HashMap<String, Object> sectionMap : secList) {
                if (!sectionMap.containsKey("KEY_LIST")) {
                    ArrayList<HashMap<String, Object>> listQues = new ArrayList<>();
                    sectionMap.put("KEY_LIST", listQues);
                }
                if ((int) sectionMap.get("id") == cat_id) {
                    ((List) sectionMap.get("KEY_LIST")).add(questionMap);
                    break;
                }
            }
        }
        questionsCursor.close();
        return 1;
    }

    /**
     * Unlike getDataForCurrentSessionId, this lists every question of the given sections whether
     * or not it was answered in the session, adding difficulty and starred flags, and then fills
     * analyticSectionList through getQuestionsAccordingToAnalyticCategories. The return value is
     * always 1.
     */
    public static int getAllQuestionsForCurrentSessionId(Context context, List<HashMap<String, Object>> secList, List<HashMap<String, Object>> analyticSectionList, int sessionId) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        String subQuery = getSubQueryForCatIds(secList, "C.id");
        //Clear existing data of secList before inserting new data.
        for (HashMap<String, Object> itemSec : secList) {
            if (itemSec.containsKey("KEY_LIST")) {
                List sectionList = (List) itemSec.get("KEY_LIST");
                sectionList.clear();
            }

        }

        // The inner join to answers on the correct letter supplies chosen_perc of the correct
        // option. The left join to the session's answered rows leaves the D columns NULL for
        // unanswered questions, and the left join to starred_question leaves S.id NULL for
        // unstarred ones. Rows are ordered by qnum within each reading.
        String sqlQueryAllQuestions = "select D.answer_id, D.timestamp,D.letter,D.session_id,Q.correctval, Q.reading_id, Q.id, QT.qnum,  Q.question, Q.solution_info,C.id as cat_id,A.chosen_perc,S.id as starred from categories as C \n" +
                "join question_type as QT on C.id=QT.cat_id \n" +
                "join questions as Q on QT.q_id=Q.id \n" +
                "join answers as A on A.question=Q.id  and A.letter=Q.correctval \n" +
                "left join (select * from answered join answers on answered.answer_id=answers.id where answered.session_id=" + sessionId + ") as D on D.q_id=Q.id \n" +
                "left join starred_question as S on S.id=Q.id \n" +
                "WHERE (" + subQuery + ") \n" +
                "ORDER BY C.id ASC, Q.reading_id ASC, QT.qnum ASC; ";
        Cursor questionsCursor = db.rawQuery(sqlQueryAllQuestions, null);

        while (questionsCursor.moveToNext()) {
            HashMap<String, Object> questionMap = new HashMap<>();

            int cat_id = questionsCursor.getInt(questionsCursor.getColumnIndex("cat_id"));
            questionMap.put("cat_id", cat_id);
            questionMap.put("q_id", questionsCursor.getInt(questionsCursor.getColumnIndex("id")));
            String correctval = questionsCursor.getString(questionsCursor.getColumnIndex("correctval"));
            questionMap.put("correctval", correctval);

            questionMap.put("reading_id", questionsCursor.getInt(questionsCursor.getColumnIndex("reading_id")));
            // chosen_perc is the share of people who chose the correct option, taken as a
            // fraction, and calculateDifficulty maps it onto a 1 to 5 scale.
            int difficulty = calculateDifficulty(questionsCursor.getDouble(questionsCursor.getColumnIndex("chosen_perc")));
            questionMap.put("QUESTION_DIFFICULTY", difficulty);
            // A question counts as starred only when the joined starred_question id reads as
            // nonzero.
            boolean starred = (questionsCursor.getInt(questionsCursor.getColumnIndex("starred")) != 0);
            questionMap.put("QUESTION_STARRED", starred);
            questionMap.put("answer_id", questionsCursor.getInt(questionsCursor.getColumnIndex("answer_id")));
            questionMap.put("session_id", questionsCursor.getInt(questionsCursor.getColumnIndex("session_id")));
            questionMap.put("timestamp", questionsCursor.getString(questionsCursor.getColumnIndex("timestamp")));
            questionMap.put("letter", questionsCursor.getString(questionsCursor.getColumnIndex("letter")));

            for (HashMap<String, Object> sectionMap : secList) {
                if (!sectionMap.containsKey("KEY_LIST")) {
                    ArrayList<HashMap<String, Object>> listQues = new ArrayList<>();
                    sectionMap.put("KEY_LIST", listQues);
                }
                if ((int) sectionMap.get("id") == questionsCursor.getInt(questionsCursor.getColumnIndex("cat_id"))) {
                    ((List) sectionMap.get("KEY_LIST")).add(questionMap);
                    break;
                }
            }
        }
        questionsCursor.close();

        // The same subQuery built on "C.id" is reused, which works because both analytic queries
        // also alias categories as C.
        getQuestionsAccordingToAnalyticCategories(context, analyticSectionList, sessionId, subQuery);
        return 1;
    }

    /**
     * For each pair of section and analytic category, counts the tagged questions and the ones
     * answered correctly in the session, and appends a map with the ids, the analytic name and
     * both counts to the matching section's "KEY_LIST". subQuerySection must refer to categories
     * through the alias C, and the return value is always 1.
     */
    public static int getQuestionsAccordingToAnalyticCategories(Context context, List<HashMap<String, Object>> analyticSectionList, int sessionId, String subQuerySection) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        for (HashMap<String, Object> itemSec : analyticSectionList) {
            if (itemSec.containsKey("KEY_LIST")) {
                List sectionList = (List) itemSec.get("KEY_LIST");
                sectionList.clear();
            }

        }

        // The total counts every question tagged in question_analytic, whether or not it was
        // answered, because the left join to D adds no filter.
        String sqlQueryForCount = "(select count(*) as totalQuestions,cat_id,analytic_id from \n" +
                "(select D.answer_id, D.timestamp,D.letter,D.session_id,Q.correctval, Q.reading_id, Q.id as q_id, Q.question, Q.solution_info,C.id as cat_id,QA.analytic_id from categories as C \n" +
                "join question_type as QT on C.id=QT.cat_id \n" +
                "join questions as Q on QT.q_id=Q.id \n" +
                "join question_analytic as QA on Q.id=QA.q_id\n" +
                "left join (select * from answered join answers on answered.answer_id=answers.id where answered.session_id=" + sessionId + ") as D on D.q_id=Q.id \n" +
                "WHERE (" + subQuerySection + ")) \n" +
                "group by cat_id,analytic_id) as totalQuestionsTable ";


        // Requiring D.letter = Q.correctval drops unanswered questions, whose letter is NULL,
        // along with wrong ones.
        String sqlQueryCountCorrect = "\n (select count(*) as correctQuestions,cat_id,analytic_id from \n" +
                "(select D.answer_id, D.timestamp,D.letter,D.session_id,Q.correctval, Q.reading_id, Q.id as q_id, Q.question, Q.solution_info,C.id as cat_id,QA.analytic_id from categories as C \n" +
                "join question_type as QT on C.id=QT.cat_id \n" +
                "join questions as Q on QT.q_id=Q.id \n" +
                "join question_analytic as QA on Q.id=QA.q_id\n" +
                "left join (select * from answered join answers on answered.answer_id=answers.id where answered.session_id=" + sessionId + ") as D on D.q_id=Q.id \n" +
                "WHERE (" + subQuerySection + ") and  D.letter=Q.correctval) \n" +
                "group by cat_id,analytic_id \n" +
                ") \n" +
                "as CorrectQuestionsTable ";

        // The left join keeps pairs with no correct answers, leaving correctQuestions NULL for
        // them, while the inner join to analytic drops any pair whose analytic_id has no analytic
        // row.
        String sqlQueryJoinAll = "select totalQuestions,correctQuestions,totalQuestionsTable.cat_id,totalQuestionsTable.analytic_id,A.name from \n" +
                sqlQueryForCount + "\n" +
                "left join\n" +
                sqlQueryCountCorrect + "\n" +
                "on totalQuestionsTable.cat_id=CorrectQuestionsTable.cat_id and totalQuestionsTable.analytic_id=CorrectQuestionsTable.analytic_id \n" +
                "join \n" +
                "analytic as A on A.id=totalQuestionsTable.analytic_id\n" +
                "ORDER BY totalQuestionsTable.cat_id ASC, totalQuestionsTable.analytic_id ASC; ;";

        Cursor questionsCursor = db.rawQuery(sqlQueryJoinAll, null);

        while (questionsCursor.moveToNext()) {
            HashMap<String, Object> analyticDataMap = new HashMap<>();

            int cat_id = questionsCursor.getInt(questionsCursor.getColumnIndex("cat_id"));
            analyticDataMap.put("cat_id", cat_id);
            int analytic_id = questionsCursor.getInt(questionsCursor.getColumnIndex("analytic_id"));
            analyticDataMap.put("ANALYTIC_ID", analytic_id);
            String analytic_name = questionsCursor.getString(questionsCursor.getColumnIndex("name"));
            analyticDataMap.put("ANALYTIC_ID_NAME", analytic_name);
            int totalQuestions = questionsCursor.getInt(questionsCursor.getColumnIndex("totalQuestions"));
            analyticDataMap.put("TOTAL_QUESTIONS", totalQuestions);
            int correctQuestions = questionsCursor.getInt(questionsCursor.getColumnIndex("correctQuestions"));
            analyticDataMap.put("CORRECT_QUESTIONS", correctQuestions);

            for (HashMap<String, Object> sectionMap : analyticSectionList) {
                if (!sectionMap.containsKey("KEY_LIST")) {
                    ArrayList<HashMap<String, Object>> listQues = new ArrayList<>();
                    sectionMap.put("KEY_LIST", listQues);
                }
                if ((int) sectionMap.get("id") == questionsCursor.getInt(questionsCursor.getColumnIndex("cat_id"))) {
                    ((List) sectionMap.get("KEY_LIST")).add(analyticDataMap);
                    break;
                }
            }
        }
        questionsCursor.close();
        return 1;
    }

    /**
     * Looks up prep_test for the menu whose menutext equals the exam name. It returns -1 when
     * nothing matches, and when several rows match, the last one read wins.
     */
    public static int getPrepIDFromExamName(String mExamName, Context context) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        Cursor examsCursor = db.rawQuery("select menus.id,menus.menutext,menu_prep_test.prep_test from menus join menu_prep_test on menus.id=menu_prep_test.menu_id where menus.menutext=?;", new String[]{String.valueOf(mExamName)});
        int prep_test = -1;
        while (examsCursor.moveToNext()) {
            prep_test = examsCursor.getInt(examsCursor.getColumnIndex("prep_test"));
        }
        examsCursor.close();
        return prep_test;
    }

    /**
     * Returns the menus id whose menutext equals the exam name, -1 when none matches, or the last
     * id read when several do.
     */
    public static int getMenuIDFromExamName(String mExamName, Context context) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        Cursor examsCursor = db.rawQuery("select id,menutext from menus  where menus.menutext=?;", new String[]{String.valueOf(mExamName)});
        int diagID = -1;
        while (examsCursor.moveToNext()) {
            diagID = examsCursor.getInt(examsCursor.getColumnIndex("id"));
        }
        examsCursor.close();
        return diagID;
    }

    /**
     * Returns every conversion_chart row for the test as a map keyed by column name. The Boolean
     * is true only when every row's percent_below is 0, which also holds when there are no rows;
     * rows with 0.0 and 12.5 give false.
     */
    public static Pair<Boolean, List<Map<String, Object>>> getConversionChartData(Context context, int testMenuId) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        List<Map<String, Object>> result = new ArrayList<>();
        boolean score_0_exists = true;
        // There is no ORDER BY, so the rows arrive in whatever order SQLite returns them.
        Cursor conversionChartCursor = db.rawQuery("select * from conversion_chart where test_id=" + testMenuId + ";", null);
        int highScore = 0;
        int lowScore = 0;
        int scoreCount = 0;
        int score = 0;
        double percent_below = 0.00;
        while (conversionChartCursor.moveToNext()) {
            Map<String, Object> conversionChartData = new HashMap<>();

            highScore = conversionChartCursor.getInt(conversionChartCursor.getColumnIndex(CONVERSION_CHART_TABLE_COLUMN_HIGH));
            lowScore = conversionChartCursor.getInt(conversionChartCursor.getColumnIndex(CONVERSION_CHART_TABLE_COLUMN_LOW));
            scoreCount = conversionChartCursor.getInt(conversionChartCursor.getColumnIndex(CONVERSION_CHART_TABLE_COLUMN_SCORE_COUNT));
            score = conversionChartCursor.getInt(conversionChartCursor.getColumnIndex(CONVERSION_CHART_TABLE_COLUMN_SCORE));
            percent_below = conversionChartCursor.getDouble(conversionChartCursor.getColumnIndex(CONVERSION_CHART_TABLE_COLUMN_PERCENT_BELOW));

            conversionChartData.put(CONVERSION_CHART_TABLE_COLUMN_HIGH, highScore);
            conversionChartData.put(CONVERSION_CHART_TABLE_COLUMN_LOW, lowScore);
            conversionChartData.put(CONVERSION_CHART_TABLE_COLUMN_SCORE_COUNT, scoreCount);
            conversionChartData.put(CONVERSION_CHART_TABLE_COLUMN_SCORE, score);
            conversionChartData.put(CONVERSION_CHART_TABLE_COLUMN_PERCENT_BELOW, percent_below);

            if (percent_below != 0) {
                score_0_exists = false;
            }
            result.add(conversionChartData);
        }
        conversionChartCursor.close();
        return new Pair<>(score_0_exists, result);
    }

    /**
     * Finds the chart row whose inclusive low to high range holds the raw score. For example, raw
     * score 45 and a row with low 44, high 46 and score 160 give 160 with that row's
     * percent_below. With no matching row the result is (-1, -1.0); with overlapping rows the last
     * one read wins.
     */
    public static Pair<Integer, Double> getScaledScore(Context context, int testMenuId, int rawScore) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

        String query = "select * from conversion_chart where test_id=" + testMenuId + " and " +
                CONVERSION_CHART_TABLE_COLUMN_LOW + "<=" + rawScore + " and " + CONVERSION_CHART_TABLE_COLUMN_HIGH + ">=" + rawScore + ";";

        int scaledScore = -1;
        double percentBelow = -1.0;
        Cursor conversionChartCursor = db.rawQuery(query, null);
        while (conversionChartCursor.moveToNext()) {
            scaledScore = conversionChartCursor.getInt(conversionChartCursor.getColumnIndex(CONVERSION_CHART_TABLE_COLUMN_SCORE));
            percentBelow = conversionChartCursor.getDouble(conversionChartCursor.getColumnIndex(CONVERSION_CHART_TABLE_COLUMN_PERCENT_BELOW));
        }
        conversionChartCursor.close();
        return new Pair<>(scaledScore, percentBelow);
    }

    /**
     * Collects the distinct scaled score of every conversion_chart row for any test_id whose
     * inclusive range holds rawScore, in no set order.
     */
    public static List<Integer> getRawScoresInOtherExams(Context context, int rawScore) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        String query = "SELECT distinct score FROM conversion_chart WHERE " + CONVERSION_CHART_TABLE_COLUMN_HIGH + " >= " + rawScore + " and " + CONVERSION_CHART_TABLE_COLUMN_LOW + " <= " + rawScore + ";";
        Cursor scoreCursor = db.rawQuery(query, null);
        List<Integer> scaledScores = new ArrayList<>();
        while (scoreCursor.moveToNext()) {
            scaledScores.add(scoreCursor.getInt(scoreCursor.getColumnIndex(CONVERSION_CHART_TABLE_COLUMN_SCORE)));
        }
        scoreCursor.close();
        return scaledScores;
    }

    /**
     * Counts correct answers per listed session across the given sections in one query, then
     * converts each count with getScaledScore, using flexMenuId for sessions whose KEY_IS_FLEX is
     * true and normalMenuId otherwise. Each sessionIDList map needs KEY_SESSION_ID and
     * KEY_IS_FLEX, as built by getAllSessionIds.
     */
    public static HashMap<Integer, Integer> calculateScaledScoresForEverySession(Context context, List<HashMap<String, Object>> sessionIDList, List<HashMap<String, Object>> secList, int normalMenuId, int flexMenuId) {
        HashMap<Integer, Integer> keyvalue_sessionid_scaledscore = new HashMap<>();
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        ArrayList<String> catIds = getIDsFromMap(secList);
        // Maps each session id to its position in sessionIDList so the flex flag can be found for
        // each result row.
        HashMap<Integer, Integer> sessionid_index_map = new HashMap<>();
        String conditionString = "";
        for (int i = 0; i < sessionIDList.size(); i++) {
            HashMap<String, Object> itemSec = sessionIDList.get(i);
            if (!conditionString.isEmpty()) {
                conditionString += " OR ";
            }
            int sessionId = (int) itemSec.get("KEY_SESSION_ID");
            conditionString += "answered.session_id = " + sessionId;
            sessionid_index_map.put(sessionId, i);
        }
        // Each answered row from a listed session produces its own D row, so a question answered
        // in two sessions counts once for each. The D.letter==Q.correctval filter keeps only
        // correct answers, so a session with no correct answer gets no row and is missing from the
        // returned map.
        String rawScoreQuery = "select count(*) as raw_score,session_id from (select D.answer_id, D.timestamp,D.letter,D.session_id,Q.correctval, Q.reading_id, Q.id, Q.question, Q.solution_info,C.id as cat_id,A.chosen_perc from categories as C \n" +
                "    join question_type as QT on C.id=QT.cat_id \n" +
                "    join questions as Q on QT.q_id=Q.id \n" +
                "    join answers as A on A.question=Q.id  and A.letter=Q.correctval \n" +
                "    left join (select * from answered join answers on answered.answer_id=answers.id where (" + conditionString + ") ) as D on D.q_id=Q.id \n" +
                "    WHERE C.id IN (" + TextUtils.join(",", catIds) + ") and D.letter==Q.correctval\n" +
                "    ORDER BY C.id ASC, Q.reading_id ASC, Q.id ASC ) group by session_id;";

        Cursor scoreCursor = db.rawQuery(rawScoreQuery, null);
        while (scoreCursor.moveToNext()) {
            int rawScore = scoreCursor.getInt(scoreCursor.getColumnIndex("raw_score"));
            int session_id = scoreCursor.getInt(scoreCursor.getColumnIndex("session_id"));
            boolean has_flex_section = (sessionid_index_map.containsKey(session_id) && (boolean) sessionIDList.get(sessionid_index_map.get(session_id)).get("KEY_IS_FLEX"));
            // Each session runs its own chart lookup; a raw score outside every range of the
            // chosen chart stores -1.
            Pair<Integer, Double> scoresPair = getScaledScore(context, (has_flex_section) ? flexMenuId : normalMenuId, rawScore);
            keyvalue_sessionid_scaledscore.put(session_id, scoresPair.first);
        }
        scoreCursor.close();
        return keyvalue_sessionid_scaledscore;
    }

    /**
     * Scales the fraction to a percentage and grades it, with each bound inclusive: up to 40 gives
     * 5, up to 50 gives 4, up to 70 gives 3, up to 90 gives 2, and anything higher gives 1. For
     * example, 0.65 becomes 65, which gives 3.
     */
    private static int calculateDifficulty(double chosen_percentage) {
        chosen_percentage = chosen_percentage * 100;
        if (chosen_percentage <= 40.0) {
            return 5;
        }
        if (chosen_percentage <= 50.0) {
            return 4;
        }
        if (chosen_percentage <= 70.0) {
            return 3;
        }
        if (chosen_percentage <= 90.0) {
            return 2;
        }
        return 1;
    }
}
