/*
 * Builds per-topic answer statistics for bar-exam style courses from the local SQLite database and
 * emits them through an RxJava Observable. getAnalytics wraps readAnalyticsFromDb, which asks
 * getAnalyticsCategories for a fixed list of named groups of category ids chosen by the selected
 * course. For each group it reads the group's categories, the questions linked to each category,
 * and the recorded answers to those questions. Each category becomes a body holding answered and
 * correct question id sets, and each group becomes a header that merges its bodies' sets. Letters
 * missing from the database join are filled in through AnalyticsHelper before an answer is
 * counted.
 */
package com.daldevel.util.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.daldevel.analytics.AnalyticsHelper;
import com.daldevel.model.AnalyticsBarMaxBody;
import com.daldevel.model.AnalyticsBarMaxHeader;
import com.daldevel.section_course_flow.helper.CourseContentManager;
import com.daldevel.util.SharedPreferenceUtility;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AnalyticsBarMaxDbUtils {

    /**
     * Produces one header per group, in the order getAnalyticsCategories returns the groups; any
     * failure inside is rethrown as a new Exception whose cause is the original.
     */
    private static List<AnalyticsBarMaxHeader> readAnalyticsFromDb(final Context context) throws Exception {
        List<AnalyticsBarMaxHeader> analyticsBarMaxHeaders = new ArrayList<>();
        try {
            SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
            Cursor cursor2;
            List<AnalyticsCategory> categories = AnalyticsBarMaxDbUtils.getAnalyticsCategories(context);
            for (AnalyticsCategory category : categories) {
                // The group's ids string is spliced verbatim into the IN clause; 'Adaptive' is
                // stripped from names and rows are sorted by the stripped name, so bodies appear
                // alphabetically inside the header.
                Cursor cursor = db.rawQuery(
                        "select id, replace(name, 'Adaptive', '') as name, total_questions from categories where " +
                                "id in (" + category.getIds() + ") order by replace(name, 'Adaptive', '')",
                        null);
                // A header is created for every group even if this query returns no rows, in which
                // case it holds no items and only receives the group name after the loop.
                AnalyticsBarMaxHeader analyticsBarMaxHeader = new AnalyticsBarMaxHeader();
                while (cursor.moveToNext()) {

                    int catId = cursor.getInt(cursor.getColumnIndex(CategoriesDbUtil.COLUMN_ID));

                    AnalyticsBarMaxBody analyticsBarMaxBody = new AnalyticsBarMaxBody();
                    analyticsBarMaxBody.setId(catId);
                    analyticsBarMaxBody.setName(cursor.getString(cursor.getColumnIndex(CategoriesDbUtil.COLUMN_NAME)));

                    // Gathers the question ids tagged with this category; the HashSet drops
                    // duplicate q_id rows before they are joined into the next query, e.g. rows 5,
                    // 9, 5 give q_id IN (5,9).
                    cursor2 = db.rawQuery("select q_id from question_type where cat_id = " + catId, null);
                    Set<Integer> questionSet = new HashSet<>();
                    while (cursor2.moveToNext())
                        questionSet.add(cursor2.getInt(0));
                    cursor2.close();


                    // The LEFT OUTER JOINs keep every answered row even when no matching answers
                    // or questions row exists, which leaves letter or correctval null for the
                    // lookups below.
                    String sql = String.format(Locale.getDefault(),
                            "SELECT\n" +
                                    "A.letter, Q.correctval, ANS.answer_id AS a_id, ANS.q_id, ANS.session_id\n" +
                                    "FROM\n" +
                                    "answered AS ANS\n" +
                                    "LEFT OUTER JOIN answers AS A ON A.id = ANS.answer_id\n" +
                                    "LEFT OUTER JOIN questions AS Q ON Q.id = ANS.q_id\n" +
                                    "WHERE\n" +
                                    "q_id IN (%s)",
                            TextUtils.join(",",questionSet));
                    cursor2 = db.rawQuery(sql, null);

                    // A question answered in several sessions appears in several rows but is
                    // stored once per set; sets only grow, so one correct attempt keeps the
                    // question in the correct set even if other attempts were wrong.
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

                        // A row counts only when both letters are known and non-empty; e.g. chosen
                        // "B" with correct "B" adds the question to both sets, chosen "A" with
                        // correct "B" adds it only to the answered set, and a missing letter adds
                        // it to neither.
                        if(!TextUtils.isEmpty(chosen_letter) && !TextUtils.isEmpty(correct_letter)) {
                            analyticsBarMaxBody.addToAnsweredSet(question_id);
                            if (chosen_letter.equals(correct_letter))
                                analyticsBarMaxBody.addToCorrectSet(question_id);
                        }
                    }
                    cursor2.close();
                    // Header totals are unions of the body sets, so a question tagged with two
                    // categories of the same group is counted once in the header.
                    analyticsBarMaxHeader.addToAnsweredSet(analyticsBarMaxBody.getAnsweredSet());
                    analyticsBarMaxHeader.addToCorrectSet(analyticsBarMaxBody.getCorrectSet());
                    analyticsBarMaxHeader.addItem(analyticsBarMaxBody);
                }
                cursor.close();
                analyticsBarMaxHeader.setName(category.getName());
                analyticsBarMaxHeaders.add(analyticsBarMaxHeader);
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
        return analyticsBarMaxHeaders;
    }

    /**
     * Each subscription reruns the full database read on the subscribing thread unless a scheduler
     * is applied, then emits exactly one list and completes, or emits only the error.
     */
    public static Observable<List<AnalyticsBarMaxHeader>> getAnalytics(final Context context) {
        return Observable.create(
                new ObservableOnSubscribe<List<AnalyticsBarMaxHeader>>() {
                    @Override
                    public void subscribe(final ObservableEmitter<List<AnalyticsBarMaxHeader>> e) {
                        try {
                            e.onNext(AnalyticsBarMaxDbUtils.readAnalyticsFromDb(context));
                            e.onComplete();
                        } catch (Exception exception){
                            e.onError(exception);
                        }
                    }
                });
    }





    /**
     * Builds a new list on every call: three groups when the selected course is COURSE_BABY_BAR,
     * seven otherwise. Each ids value is a comma-separated list of negative category ids that
     * readAnalyticsFromDb inserts directly into SQL, so it must stay a valid SQL number list.
     */
    private static List<AnalyticsCategory> getAnalyticsCategories(final Context context){

        List<AnalyticsCategory> categories = new ArrayList<>();

        if(SharedPreferenceUtility.getCourseSelected(context) == CourseContentManager.COURSE_BABY_BAR){
            categories.add(new AnalyticsCategory("Crimes","-11016,-11015,-11014,-11013,-11012,-11011,-11010"));
            categories.add(new AnalyticsCategory("Contracts","-11026,-11025,-11024,-11023,-11022,-11021,-11020"));
            categories.add(new AnalyticsCategory("Torts","-11066,-11065,-11064,-11063,-11062,-11061,-11060"));

        }else {
            // Unlike the other entries this list has spaces after the commas, which the SQL IN
            // clause accepts.
            categories.add(new AnalyticsCategory("Civil Procedure","-11000, -11001, -11002, -11003, -11004, -11005, -11006"));
            categories.add(new AnalyticsCategory("Crimes","-11016,-11015,-11014,-11013,-11012,-11011,-11010"));
            categories.add(new AnalyticsCategory("Contracts","-11026,-11025,-11024,-11023,-11022,-11021,-11020"));
            categories.add(new AnalyticsCategory("Constitutional Law","-11036,-11035,-11034,-11033,-11032,-11031,-11030"));
            categories.add(new AnalyticsCategory("Evidence","-11046,-11045,-11044,-11043,-11042,-11041,-11040"));
            categories.add(new AnalyticsCategory("Real Property","-11056,-11055,-11054,-11053,-11052,-11051,-11050"));
            categories.add(new AnalyticsCategory("Torts","-11066,-11065,-11064,-11063,-11062,-11061,-11060"));
        }
        
        return categories;
    }

    /**
     * Pairs a display name with the raw ids string used in the category query; both can be changed
     * after construction through the setters.
     */
    public static class AnalyticsCategory {

        private String name;
        private String ids;

        public AnalyticsCategory(String name,String ids){
            this.name = name;
            this.ids = ids;
        }
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIds() {
            return ids;
        }

        public void setIds(String ids) {
            this.ids = ids;
        }
    }


}
