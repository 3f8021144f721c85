/*
 * Computes per-category answer statistics for one section type from the local SQLite database and
 * exposes them as RxJava Observables. readAnalyticsFromDb selects categories of the given section
 * with negative ids, gathers each category's question ids, then scans the recorded answers to
 * those questions to fill each Analytics object's total, answered and correct sets. getAnalytics
 * emits that list as is, while getAnalyticsForMenu folds it into one rounded percentage of
 * answered questions that were answered correctly.
 */
package com.daldevel.util.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.daldevel.analytics.AnalyticsHelper;
import com.daldevel.model.Analytics;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings({"CatchMayIgnoreException", "Convert2Diamond", "Convert2Diamond", "Convert2Diamond"})
public class AnalyticsDbUtils {

    // Values meant for the section argument; they are the same strings as the SEC_TYPE constants
    // in CategoriesDbUtil.
    public static final String LOGICAL_REASONING = "Logical Reasoning";
    public static final String READING_COMP = "Reading Comp";
    public static final String LOGIC_GAMES = "Logic Games";


    // Returns one Analytics per category whose section_type equals section and whose id is
    // negative, ordered by name; any failure is rethrown wrapped in a new Exception.
    private static List<Analytics> readAnalyticsFromDb(final Context context, final String section) throws Exception {
        List<Analytics> analyticsList = new ArrayList<>();
        try {
            SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
            Cursor cursor2;
            Cursor cursor = db.rawQuery("select * from categories where section_type = ? and id < 0 ORDER BY name;",
                    new String[]{String.valueOf(section)});
            while (cursor.moveToNext()) {
                Analytics analytics = new Analytics();
                // Question ids go straight into the total set, which removes duplicates and is
                // then reused to build the IN list of the answers query.
                cursor2 = db.rawQuery("select q_id from question_type where cat_id = " +
                        cursor.getInt(cursor.getColumnIndex(CategoriesDbUtil.COLUMN_ID)), null);
                while (cursor2.moveToNext()){
                    analytics.addToTotalQuestionSet(cursor2.getInt(0));
                }
                cursor2.close();

                // The LEFT OUTER JOINs keep answered rows that have no matching answers or
                // questions row, leaving letter or correctval null for the AnalyticsHelper lookups
                // below.
                String sql = String.format(Locale.getDefault(),
                        "SELECT\n" +
                                "A.letter, Q.correctval, ANS.answer_id AS a_id, ANS.q_id, ANS.session_id\n" +
                                "FROM\n" +
                                "answered AS ANS\n" +
                                "LEFT OUTER JOIN answers AS A ON A.id = ANS.answer_id\n" +
                                "LEFT OUTER JOIN questions AS Q ON Q.id = ANS.q_id\n" +
                                "WHERE\n" +
                                "q_id IN (%s)",
                        TextUtils.join(",",analytics.getTotalQuestionSet()));
                cursor2 = db.rawQuery(sql, null);

                // Several attempts at one question add it to each set only once, and one correct
                // attempt keeps it in the correct set.
                while (cursor2.moveToNext()) {
                    int question_id = cursor2.getInt(cursor2.getColumnIndex("q_id"));
                    int choosen_answer_id = cursor2.getInt(cursor2.getColumnIndex("a_id"));
                    String chosen_letter = cursor2.getString(cursor2.getColumnIndex("letter"));
                    String correct_letter = cursor2.getString(cursor2.getColumnIndex("correctval"));

                    //if the letters are not present in the database, look them up through AnalyticsHelper
                    if(chosen_letter == null)
                        chosen_letter = AnalyticsHelper.getInstance(context).getLetter(choosen_answer_id);

                    if(correct_letter == null)
                        correct_letter = AnalyticsHelper.getInstance(context).getCorrectVal(question_id);

                    // Rows whose letters stay null or empty are skipped, so they count in neither
                    // the answered nor the correct set.
                    if(!TextUtils.isEmpty(chosen_letter) && !TextUtils.isEmpty(correct_letter)) {
                        analytics.addToAnsweredSet(question_id);
                        if (chosen_letter.equals(correct_letter))
                            analytics.addToCorrectSet(question_id);
                    }
                }
                cursor2.close();

                // The outer cursor still sits on the current category row after the inner queries,
                // so its id, type and title are read here.
                analytics.setId(cursor.getInt(cursor.getColumnIndex(CategoriesDbUtil.COLUMN_ID)));
                analytics.setType(cursor.getString(cursor.getColumnIndex(CategoriesDbUtil.COLUMN_SECTION_TYPE)));
                analytics.setTitle(cursor.getString(cursor.getColumnIndex(CategoriesDbUtil.COLUMN_NAME)));
                analyticsList.add(analytics);
            }
            cursor.close();
        } catch (Exception exception){
            throw new Exception(exception);
        }
        return analyticsList;
    }

    public static Observable<List<Analytics>> getAnalytics(final Context context, final String section_type) {
        return Observable.create(
                new ObservableOnSubscribe<List<Analytics>>() {
                    @Override
                    public void subscribe(final ObservableEmitter<List<Analytics>> e) {
                        try {
                            e.onNext(AnalyticsDbUtils.readAnalyticsFromDb(context, section_type));
                            e.onComplete();
                        } catch (Exception exception){
                            e.onError(exception);
                        }
                    }
                });
    }

    // Emits a single percentage for the whole section and then completes. Sets are merged across
    // categories first, so a question shared by two categories counts once; e.g. 2 correct of 3
    // answered gives 66.67, rounded to 67, and no answered questions gives 0.
    public static Observable<Long> getAnalyticsForMenu(final Context context, final String section_type) {
        return Observable.create(
                new ObservableOnSubscribe<Long>() {
                    @Override
                    public void subscribe(final ObservableEmitter<Long> e) {
                        try {
                            List<Analytics> analyticsList =  AnalyticsDbUtils.readAnalyticsFromDb(context, section_type);
                            Set<Integer> correctSet = new HashSet<Integer>();
                            Set<Integer> answeredSet = new HashSet<Integer>();

                            for (Analytics item : analyticsList){
                                correctSet.addAll(item.getCorrectSet());
                                answeredSet.addAll(item.getAnsweredSet());
                            }
                            int correctSize = correctSet.size();
                            int answeredSize = answeredSet.size();

                            long progress = 0;
                            // Guards the division: with nothing answered the progress stays 0
                            // instead of dividing by zero.
                            if(answeredSize != 0) {
                                double dProgress = (int) Math.round(correctSize * 100.0
                                        / answeredSize);
                                progress = Math.round(dProgress);
                            }

                            e.onNext(progress);
                            e.onComplete();
                        } catch (Exception exception){
                            e.onError(exception);
                        }
                    }
                });
    }



}
