/*
 * Builds daily-drill progress from the tables answered, categories, question_type, answers and
 * questions. Categories are picked when their name matches "%Daily%Drills%" case-insensitively,
 * and only categories with at least one answered row are included. calculateDailyDrills wraps the
 * whole scan in an RxJava Observable that emits one list and completes, or reports any exception
 * through onError. For each matched category it visits the category's question_type rows and
 * tallies attempts and correct letters into a DailyDrills. The other methods delete those
 * categories' answers, count a category's questions, or read one matched category.
 */
package com.daldevel.util.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daldevel.model.DailyDrills;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class DailyDrillsDbUtil {
    public static Observable<List<DailyDrills>> calculateDailyDrills(Context context) {
        // The work runs when the Observable is subscribed, on whatever scheduler the caller
        // subscribes on.
        return Observable.create(e -> {
            try {
                List<DailyDrills> drillsList = new ArrayList<>();
                SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

                // The inner join through answered limits the list to categories that have answers.
                // distinct collapses the many answered rows per category to one.
                Cursor cursorCategories = db.rawQuery("select distinct a.* from answered d " +
                        "left join categories a on a.id = d.cat_id " +
                        "where upper(a.name) like upper('%Daily%Drills%');", null);

                while (cursorCategories.moveToNext()) { // foreach daily drills
                    Cursor cursorQuestionType = db.rawQuery("select * from question_type where cat_id = " + cursorCategories.getInt(cursorCategories.getColumnIndex("id")), null);
                    DailyDrills drills = new DailyDrills();

                    // Each question_type row of the category is looked up by its q_id in answered.
                    while (cursorQuestionType.moveToNext()) { //foreach question id in question_type where cat_id = drills_id
                        Cursor cursorAnswered = db.rawQuery("SELECT * FROM answered WHERE q_id = " + cursorQuestionType.getInt(cursorQuestionType.getColumnIndex("q_id")), null);

                        String queryString;

                        if (cursorAnswered.getCount() > 0) { //completed question => answered at least once
                            cursorAnswered.moveToFirst();
                            // This is overwritten for each answered question. It ends as the
                            // timestamp of the first row returned for the last answered question
                            // visited.
                            drills.setDate(cursorAnswered.getString(cursorAnswered.getColumnIndex("timestamp")));
                            // An answered question contributes one row per attempt, joined to the
                            // chosen answer's letter.
                            queryString = "SELECT D.answer_id, D.cat_id, D.session_id, D.timestamp, A.letter, Q.correctval, Q.reading_id, Q.id, Q.question, Q.solution_info " +
                                    "FROM answered AS D " +
                                    "JOIN answers AS A ON D.answer_id = A.id " +
                                    "JOIN questions AS Q ON D.q_id = Q.id " +
                                    "WHERE D.q_id = " + cursorQuestionType.getInt(cursorQuestionType.getColumnIndex("q_id")) + " " +
                                    "ORDER BY D.timestamp DESC";
                        } else { //not completed question => answered never
                            // An unanswered question contributes one row per answer option. For
                            // example, four options with correctval "B" add 4 to count and 1 to
                            // countRight.
                            queryString = "SELECT A.letter, Q.correctval, D.cat_id, Q.reading_id, Q.id, Q.question, Q.solution_info " +
                                    "FROM answers AS A " +
                                    "JOIN questions AS Q ON A.question = Q.id " +
                                    "JOIN question_type as D ON Q.id=D.q_id " +
                                    "WHERE Q.id = " + cursorQuestionType.getInt(cursorQuestionType.getColumnIndex("q_id"));
                        }

                        cursorAnswered.close();

                        Cursor cursorFinalQuery = db.rawQuery(queryString, null);

                        while (cursorFinalQuery.moveToNext()) {
                            drills.setCount(drills.getCount() + 1);

                            // A row is right when the question's correctval text equals the answer
                            // letter exactly, case included.
                            if (cursorFinalQuery.getString(cursorFinalQuery.getColumnIndex("correctval")).equals(cursorFinalQuery.getString(cursorFinalQuery.getColumnIndex("letter"))))
                                drills.setCountRight(drills.getCountRight() + 1);
                        }

                        cursorFinalQuery.close();
                    }

                    cursorQuestionType.close();

                    drills.setId(cursorCategories.getInt(cursorCategories.getColumnIndex("id")));
                    drills.setType(cursorCategories.getString(cursorCategories.getColumnIndex("section_type")));
                    drills.setTitle(cursorCategories.getString(cursorCategories.getColumnIndex("name")));

                    drillsList.add(drills);
                }

                cursorCategories.close();

                e.onNext(drillsList);
                e.onComplete();
            } catch (Exception ex)
            {
                e.onError(ex);
            }
        });
    }

    public static void clearHistory(Context context) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        // Deletes every answer whose cat_id belongs to a category matched by the same name pattern
        // as calculateDailyDrills.
        db.execSQL("delete from answered where cat_id in (select id from   categories where upper(name) like upper('%Daily%Drills%'));");
    }


    public static int getCountQuestionByCategoryId(Context context, int cat_id) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        // The result is the number of question_type rows for cat_id, with 0 when there are none.
        Cursor cursorQuestionType = db.rawQuery("select * from question_type where cat_id = " + cat_id, null);
        int count = cursorQuestionType.getCount();
        cursorQuestionType.close();
        return count;
    }

    public static DailyDrills getLastCompletedTestDailyDrills(Context context){
        DailyDrills drills = new DailyDrills();

        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        Cursor cursorCategories = db.rawQuery("select distinct a.* from answered d " +
                "left join categories a on a.id = d.cat_id " +
                "where upper(a.name) like upper('%Daily%Drills%');", null);

        // With no matching rows, the DailyDrills comes back with its default fields. Otherwise it
        // is filled from the final row of the result.
        if (cursorCategories.getCount() > 0){
            cursorCategories.moveToLast();
            drills.setId(cursorCategories.getInt(cursorCategories.getColumnIndex("id")));
            drills.setType(cursorCategories.getString(cursorCategories.getColumnIndex("section_type")));
            drills.setTitle(cursorCategories.getString(cursorCategories.getColumnIndex("name")));
        }

        cursorCategories.close();

        return drills;
    }
}
