/*
 * Reads a category's questions, recorded answers and starred questions from the database given by
 * DBUpdateUtil.getDBReader to build review lists. getQuestionsInOrderForCat fixes the display
 * order, and getDataForSessionIds and getStarredQuestions both use it to number questions from 1
 * and to limit their queries to that category. getStarredQuestions takes the list that
 * getDataForSessionIds returns, so that call comes first. showReview only reports whether any
 * answer exists for the category.
 */
package com.daldevel.section_mcq_lsac.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.daldevel.section_mcq_lsac.model.AnsweredInfo;
import com.daldevel.section_mcq_lsac.model.QuestionInfo;
import com.daldevel.section_mcq_lsac.model.SessionData;
import com.daldevel.util.database.DBUpdateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReviewDbUtil {

    private static ArrayList<Integer> getQuestionsInOrderForCat(Context context, int catId, String sectionName) {
        int cat = -1;
        switch (sectionName) {
            case "Logical Reasoning":
                cat = 0;
                break;
            case "Reading Comp":
                cat = 3;
                break;
            case "Logic Games":
                cat = 2;
                break;
            case "Multiple Choice":
                cat = 1;
                break;
        }
        String ORDER_BY = "" ;
        // Sections mapped to 0 or 1 sort by question number alone. The others, and an unknown name
        // that leaves cat at -1, sort by reading_id first so questions sharing a reading stay
        // together, then by number.
        if(cat == 0 ||cat == 1) {
            ORDER_BY = ORDER_BY + "E.qnum ASC";
        }else{
            ORDER_BY = ORDER_BY + "Q.reading_id ASC, E.qnum ASC";
        }
        ArrayList<Integer> questionsInOrder = new ArrayList<>();
        SQLiteDatabase reader = DBUpdateUtil.getDBReader(context);
        String query = "SELECT q_id FROM questions Q JOIN question_type E WHERE Q.id = E.q_id AND cat_id = " + catId + " ORDER BY "+ORDER_BY;
        Cursor cursor = reader.rawQuery(query, null);
        while (cursor.moveToNext()) {
            int qid = cursor.getInt(cursor.getColumnIndex("q_id"));
            questionsInOrder.add(qid);
        }
        cursor.close();
        return questionsInOrder;
    }

    /**
     * Returns one SessionData for each session and category pair, holding that session's latest
     * answer to each question of the category, with the most recent session first. If the query or
     * a row read throws, the sessions built so far are returned.
     */
    public static List<SessionData> getDataForSessionIds(Context context, int catId, String sectionName) {
        ArrayList<Integer> questionsInOrder = getQuestionsInOrderForCat(context, catId, sectionName);
        SQLiteDatabase reader = DBUpdateUtil.getDBReader(context);
        List<SessionData> answeredList = new ArrayList<>();
        String query;

        Map<String, SessionData> map = new HashMap<>();
        // Rows come newest first, so the first row met for a question in a session is its latest
        // answer.
        query = "SELECT D.q_id, D.session_id, D.cat_id, D.answer_id, D.timestamp, A.letter, Q.correctval FROM answered AS D "
                + "JOIN answers AS A ON D.answer_id = A.id "
                + "JOIN questions AS Q ON D.q_id = Q.id "
                + "WHERE D.q_id IN ( "+ TextUtils.join(",", questionsInOrder) +") "
                + "ORDER BY "+"timestamp DESC, D.session_id DESC";
        try (Cursor cursor = reader.rawQuery(query, null);){
            HashSet<String> set = new HashSet<>();
            while (cursor.moveToNext()) {

                int sessionId   = cursor.getInt(cursor.getColumnIndex("session_id")),
                        qid         = cursor.getInt(cursor.getColumnIndex("q_id")),
                        cat         = cursor.getInt(cursor.getColumnIndex("cat_id"));

                // Skip duplicate answers for the same session, question and category
                String key = String.format(Locale.getDefault(),"%d:%d:%d", sessionId, qid, cat);
                // A repeated key is an older answer and is dropped. For example, answers B then D
                // to question 12 in session 5, category 1 both give the key 5:12:1, and only D is
                // kept.
                if(set.contains(key))
                    continue;

                set.add(key);
                QuestionInfo questionInfo = new QuestionInfo();
                questionInfo.setIDQuestion(qid);
                questionInfo.setCorrectVal(cursor.getString(cursor.getColumnIndex("correctval")));
                // The number is the position in the display order plus one: with the order [40,
                // 12, 7], question 7 gets 3.
                questionInfo.setQNum(questionsInOrder.indexOf(qid) + 1);

                AnsweredInfo answeredInfo = new AnsweredInfo();
                answeredInfo.setIDSession(sessionId);
                answeredInfo.setIDCat(cat);
                answeredInfo.setIDAnswer(cursor.getInt(cursor.getColumnIndex("answer_id")));
                answeredInfo.setLetter(cursor.getString(cursor.getColumnIndex("letter")));
                answeredInfo.setTs(cursor.getString(cursor.getColumnIndex("timestamp")));
                questionInfo.setAnsweredInfo(answeredInfo);
                // Grouping by session and category means one session with answers in two
                // categories gives two SessionData entries. The list keeps first-seen order.
                String key2 = String.format(Locale.getDefault(),"%d:%d", sessionId, cat);
                if (!map.containsKey(key2)) {
                    map.put(key2, new SessionData(sessionId));
                    answeredList.add(map.get(key2));
                }
                map.get(key2).addAnsweredQues(questionInfo);
            }
        }catch (Exception e){
        }
        return answeredList;
    }

    /**
     * Returns each starred question of the category once. Where answeredList holds an answered
     * copy, that copy takes the question's slot so the chosen letter can be shown. On an exception
     * the list built so far is returned.
     */
    public static List<QuestionInfo> getStarredQuestions(Context context, int catId, String sectionName, List<SessionData> answeredList) {
        ArrayList<Integer> questionsInOrder = getQuestionsInOrderForCat(context, catId, sectionName);
        SQLiteDatabase reader = DBUpdateUtil.getDBReader(context);

        List<QuestionInfo> starredQuestions = new ArrayList<>();

        String query = "SELECT id as q_id FROM starred_question WHERE id IN ("+ TextUtils.join(",", questionsInOrder) +")";

        try (Cursor cursor = reader.rawQuery(query, null)) {
            Map<Integer, Integer> starredIndex = new HashMap<>();
            while (cursor.moveToNext()) {
                int qid = cursor.getInt(cursor.getColumnIndex("q_id"));

                QuestionInfo questionInfo = new QuestionInfo();
                questionInfo.setIDQuestion(qid);
                questionInfo.setQNum(questionsInOrder.indexOf(qid) + 1);
                questionInfo.setIsQuesStarred(true);
                // starredIndex maps a question id to its slot, so a repeated id keeps its first
                // slot.
                if (!starredIndex.containsKey(qid)) {
                    starredIndex.put(qid, starredQuestions.size());
                    starredQuestions.add(questionInfo);
                }
            }
            // Replace unanswered starred entries with their answered counterparts
            for(SessionData sessionData: answeredList){
                for(QuestionInfo question : sessionData.getAnsweredQuestions()){
                    int qid = question.getIDQuestion();
                    if(starredIndex.containsKey(qid)){
                        int index = starredIndex.get(qid);
                        if(!starredQuestions.get(index).isAnswered()){
                            question.setIsQuesStarred(true);
                            starredQuestions.set(index,question);
                        }
                    }
                }
            }
        }catch (Exception ignored){
        }
        return starredQuestions;
    }

    /**
     * Returns true when at least one answered row belongs to a question of the category. A query
     * failure yields false.
     */
    public static boolean showReview(Context context, int catId) {
        SQLiteDatabase reader = DBUpdateUtil.getDBReader(context);
        int count = 0;
        String query = String.format(Locale.US,
                "SELECT * from answered where q_id IN (SELECT q_id FROM question_type WHERE cat_id = %d);", catId);

        try (Cursor c = reader.rawQuery(query, null)) {
            if (c.moveToNext()) {
                count = c.getCount();
            }
        }catch (Exception e){
        }
        return count > 0;
    }
}
