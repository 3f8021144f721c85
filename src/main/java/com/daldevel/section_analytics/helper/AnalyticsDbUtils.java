/*
 * Computes answer statistics per category from the local SQLite database. For a section type it
 * reads each matching category and collects that category's question ids. It then joins the
 * recorded answers against answer letters and correct values, falling back to AnalyticsHelper's
 * asset maps when a join finds no row. An answer counts as answered only when both a letter and a
 * correct value are known, and as correct when the two match. Results reach callers through RxJava
 * Observables, either as the per-category list or as one overall percent for the menu.
 */
package com.daldevel.section_analytics.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.daldevel.section_analytics.model.Analytics;
import com.daldevel.util.database.DBUpdateUtil;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class AnalyticsDbUtils {

    public static final String LOGICAL_REASONING = "Logical Reasoning";
    public static final String READING_COMP = "Reading Comp";

    public static final String LOGIC_GAMES = "Logic Games";


    /**
     * Builds one Analytics per category of the given section type. Only categories with negative
     * ids are read. "Adaptive " is removed from names, and the cleaned names set the order. Any
     * failure is rethrown as a new Exception whose cause is the original exception.
     */
    private static List<Analytics> readAnalyticsFromDb(Context context, String type) throws Exception {

        List<Analytics> list = new ArrayList<>();

        try {

            final SQLiteDatabase dbReader = DBUpdateUtil.getDBReader(context);

            final Cursor cursor = dbReader.rawQuery("select id, replace(name, 'Adaptive ', '') as name, section_type from categories where section_type = ?"
                    + " and id < 0 ORDER BY name;", new String[]{type});

            while (cursor.moveToNext()) {

                final int id = cursor.getInt(cursor.getColumnIndex("id"));
                // Reuses this reader for the per-category queries while the category cursor is
                // still open.
                final Analytics analytics = getAnalyticsForID(context, dbReader, id);
                // getAnalyticsForID leaves id, type and title unset, so they are filled here from
                // the category row.
                analytics.setId(id);
                analytics.setType(cursor.getString(cursor.getColumnIndex("section_type")));
                analytics.setTitle(cursor.getString(cursor.getColumnIndex("name")));
                list.add(analytics);
            }

            cursor.close();

        } catch (Exception e) {
            throw new Exception(e);
        }

        return list;
    }

    public static Analytics getAnalyticsForID(Context context, SQLiteDatabase dbReader, int id) {
        final Analytics analytics = new Analytics();
        // First pass: every question id linked to the category goes into the total question set.
        Cursor answeredCursor = dbReader.rawQuery("select q_id from question_type where cat_id = " + id, null);
        while (answeredCursor.moveToNext()) {
            analytics.addToTotalQuestionSet(answeredCursor.getInt(0));
        }
        answeredCursor.close();

        // Second pass reads the answered rows for those ids. The outer joins keep an answered row
        // even when its answer or question row is absent, leaving letter or correctval null.
        answeredCursor = dbReader.rawQuery(String.format(Locale.getDefault(), "SELECT\n" +
                "A.letter, Q.correctval, ANS.answer_id AS a_id, ANS.q_id, ANS.session_id\n" +
                "FROM\n" +
                "answered AS ANS\n" +
                "LEFT OUTER JOIN answers AS A ON A.id = ANS.answer_id\n" +
                "LEFT OUTER JOIN questions AS Q ON Q.id = ANS.q_id\n" +
                "WHERE\n" +
                "q_id IN (%s)", TextUtils.join(",", analytics.getTotalQuestionSet())), null);

        while (answeredCursor.moveToNext()) {

            final int qID = answeredCursor.getInt(answeredCursor.getColumnIndex("q_id"));
            final int answerID = answeredCursor.getInt(answeredCursor.getColumnIndex("a_id"));
            String letter = answeredCursor.getString(answeredCursor.getColumnIndex("letter"));
            String correctval = answeredCursor.getString(answeredCursor.getColumnIndex("correctval"));

            // A null letter or correct value is looked up in the maps loaded from assets, which
            // return null for ids they lack.
            if (letter == null) {
                letter = AnalyticsHelper.getInstance(context).getLetter(answerID);
            }

            if (correctval == null) {
                correctval = AnalyticsHelper.getInstance(context).getCorrectVal(qID);
            }

            // Rows still missing either value are skipped, counting as neither answered nor
            // correct.
            if (!TextUtils.isEmpty(letter) && !TextUtils.isEmpty(correctval)) {
                analytics.addToAnsweredSet(qID);

                if (letter.equals(correctval)) {
                    analytics.addToCorrectSet(qID);
                }
            }

        }
        answeredCursor.close();
        return analytics;
    }

    // Get Analytics for section
    public static Observable<List<Analytics>> getAnalytics(Context context, String type) {
        // The read runs when a subscriber subscribes, on the subscribing thread unless a scheduler
        // is applied, and a read failure is delivered through onError.
        return Observable.create(emitter -> {
            try {
                emitter.onNext(readAnalyticsFromDb(context, type));
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    // Get Analytics for  Menu
    public static Observable<Long> getAnalyticsForMenu(Context context, String type) {
        return Observable.create(emitter -> {
            try {
                final List<Analytics> list = readAnalyticsFromDb(context, type);
                long percent = 0L;
                // Takes the union of question ids across all categories, so a question listed in
                // two categories counts once. For example, 3 distinct correct of 4 distinct
                // answered gives 75.
                if (list.size() > 0) {
                    HashSet<Integer> setCorrect = new HashSet<>();
                    HashSet<Integer> setAnswered = new HashSet<>();
                    for (Analytics analytics : list) {
                        setCorrect.addAll(analytics.getCorrectSet());
                        setAnswered.addAll(analytics.getAnsweredSet());
                    }

                    final int correctSize = setCorrect.size();

                    final int answeredSize = setAnswered.size();

                    // With no categories or nothing answered, the emitted value stays 0.
                    if (answeredSize != 0) {
                        percent = Math.round((correctSize * 100.0) / answeredSize);
                    }
                }
                emitter.onNext(percent);
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

}
