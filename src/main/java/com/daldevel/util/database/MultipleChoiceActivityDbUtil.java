/*
 * Static helpers over the SQLite question bank: they read a category's questions joined to the
 * newest recorded answer, the options of a question, reading passages and explanations, and they
 * write, delete and export rows of the answered table. Reads open a connection through
 * DBUpdateUtil.getDBReader and writes through getDBWriter, and each query method closes its cursor
 * before it returns. Answers are keyed by cat_id and session_id. getNextSessionID supplies the
 * highest session of a category, insertAllanswersInDb rewrites a session's answers from the maps
 * built by the read methods, and getAnsweredDataForServer and the JSON overload of
 * insertAllanswersInDb move rows out of and into the table.
 */
package com.daldevel.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleChoiceActivityDbUtil {

	private static String TAG = "MultipleChoiceActivityDbUtil";
	
	/**
	 * True only when the category's question count equals the number of answered rows in its
	 * highest session. For example, 25 questions and 25 rows in session 3 give true, and 24 rows
	 * give false.
	 */
	@SuppressWarnings("unused") 
	public static boolean isShowStudyMode(Context context,int categeory_id) {
		int no_ques=0;
		boolean mode=false;
		int answered=-1;
		SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
		String query = "SELECT count(*) FROM question_type where cat_id = " + categeory_id;
		Cursor cur = db.rawQuery(query, null);
		if(cur.getCount()>0){
		cur.moveToFirst();
		no_ques = cur.getInt(0);
		}
		cur.close();
		
		// The session compared is the highest existing one for the category, as returned by
		// getNextSessionID, not a new one.
		query = "SELECT count(*) FROM answered where cat_id = "+categeory_id+" and session_id = "+getNextSessionID(context,categeory_id);
		cur = db.rawQuery(query,null);
		if(cur.getCount()>0){
		cur.moveToFirst();
		answered = cur.getInt(0);
		}
		cur.close();
		
		if(no_ques==answered)
			mode=true;
		
		return mode;
	}
	
	/**
	 * Builds one map per question of the category, holding its text, reading id, correct value,
	 * solution, five option states and the answer id chosen in the newest session that has a row
	 * for it. Of the four query variants, only the one that is neither logical reasoning nor
	 * BarMax joins real_time and so yields url_end.
	 */
	public static List<HashMap<String, Object>> getAllDataRelatedById(Context context, int scatId, boolean isLogicalReasoning, int id)
{
	SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
	String query;

    // Each of the five option slots A to E holds 2 when unselected and 3 when it is the recorded
    // answer.
    int questionState = 2;
    int selectedAnswerState = 3;

    // Every variant sorts D.session_id DESC last, so a question's rows sit together with its
    // newest answer first, which the loop below relies on. Under BarMax logical reasoning,
    // categories 152, 652, 657 and 800 sort by qnum alone, and the others sort by bank, then qnum.
    query = (isLogicalReasoning)
            ? (Utility.isBarMax()) ? "SELECT Q.id, Q.question, Q.correctval, Q.reading_id, Q.solution_info, A.letter, D.session_id, D.answer_id FROM question_type AS T JOIN questions AS Q " +
            "ON Q.id = T.q_id LEFT JOIN answered AS D ON D.q_id = Q.id " +
            "LEFT JOIN answers AS A ON D.answer_id = A.id " +
            "WHERE T.cat_id = "+scatId+" ORDER BY "+((Arrays.asList(152, 652, 657, 800).contains(scatId)) ? "T.qnum ASC" : "Q.bank ASC, T.qnum ASC")+", D.session_id DESC"

    : "SELECT Q.id, Q.question, Q.correctval, Q.reading_id, Q.solution_info, A.letter, D.session_id, D.answer_id FROM question_type AS T JOIN questions AS Q " +
            "ON Q.id = T.q_id LEFT JOIN answered AS D ON D.q_id = Q.id " +
            "LEFT JOIN answers AS A ON D.answer_id = A.id " +
           "WHERE T.cat_id = "+scatId+" ORDER BY Q.id,T.qnum ASC"+", D.session_id DESC"
    : (Utility.isBarMax()) ? "SELECT Q.id, Q.question, Q.correctval, Q.reading_id, Q.solution_info, A.letter, D.session_id, D.answer_id FROM question_type AS T JOIN questions AS Q " +
            "ON Q.id = T.q_id LEFT JOIN answered AS D ON D.q_id = Q.id " +
            "LEFT JOIN answers AS A ON D.answer_id = A.id " +
            "WHERE T.cat_id = "+scatId+" ORDER BY Q.id,Q.reading_id ASC, T.qnum ASC"+", D.session_id DESC"

    : "SELECT Q.id, Q.question, Q.correctval, Q.reading_id, Q.solution_info, A.letter, D.session_id, D.answer_id" +
            ", RT.url_end FROM question_type AS T JOIN questions AS Q " +
            "ON Q.id = T.q_id LEFT JOIN real_time AS RT ON Q.reading_id = RT.reading_id LEFT JOIN answered AS D ON D.q_id = Q.id " +
            "LEFT JOIN answers AS A ON D.answer_id = A.id " +
            "WHERE T.cat_id = "+scatId+" ORDER BY Q.id,Q.reading_id ASC, T.qnum ASC"+", D.session_id DESC";

    Cursor cur = db.rawQuery(query, null);
		
	List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	dataList.clear();

    // The sentinel only has to differ from every real question id so that the first row is never
    // skipped.
    int prevQuestionID = -9999;
	while (cur.moveToNext()) {

        int questionId = cur.getInt(cur.getColumnIndex("id"));

        // rows are ordered newest session first, so only the first row per question is used
        if( prevQuestionID == questionId)
            continue;

        prevQuestionID = questionId;


        // For a question with no answered row, the LEFT JOINs leave letter null, so its states
        // stay all 2 and no selection is set.
        String optionType = cur.getString(cur.getColumnIndex("letter"));
        int sessionId = cur.getInt(cur.getColumnIndex("session_id"));
		int answerId = cur.getInt(cur.getColumnIndex("answer_id"));
        int selectedId = -99;
        List<Integer> optionsStateList = new ArrayList<>();
			optionsStateList.add(questionState);
			optionsStateList.add(questionState);
			optionsStateList.add(questionState);
			optionsStateList.add(questionState);
			optionsStateList.add(questionState);

        // Example: newest letter "C" with answer_id 418 gives states [2, 2, 3, 2, 2] and
        // SELECTED_ANSWER_ID 418. A letter outside A to E leaves every state at 2, but the id is
        // still stored.
        if( optionType != null && !optionType.isEmpty()) {
            selectedId = (answerId > 0) ? answerId : -99;
            if(optionType.equalsIgnoreCase("A"))
                optionsStateList.set(0,selectedAnswerState);
            else if(optionType.equalsIgnoreCase("B"))
                optionsStateList.set(1,selectedAnswerState);
            else if(optionType.equalsIgnoreCase("C"))
                optionsStateList.set(2,selectedAnswerState);
            else if(optionType.equalsIgnoreCase("D"))
                optionsStateList.set(3,selectedAnswerState);
            else if(optionType.equalsIgnoreCase("E"))
                optionsStateList.set(4,selectedAnswerState);

		}
        
		HashMap<String, Object> data;
		data = new HashMap<String, Object>();

        data.put("id", questionId );

        String questions = "";


        // A run of three or more <br> or <br /> tags collapses to two. For example, "<br><br
        // /><br><br>" becomes "<br /><br />". Runs of one or two are left as they are.
        questions =  cur.getString(cur.getColumnIndex("question")).replaceAll("((<br />)|(<br>)){3,}", "<br /><br />");
		
		data.put("question", questions);


        data.put("reading_id", cur.getInt(cur.getColumnIndex("reading_id")));
			data.put("correctval", cur.getString(cur
					.getColumnIndex("correctval")));
        String solution = cur.getString(cur.getColumnIndex("solution_info"));
			// String concatenation turns a null solution into the text "null".
			data.put("solution_info", "" + solution);
			

			data.put("OPTIONS_STATE_LIST_KEY", optionsStateList);

        data.put("SELECTED_ANSWER_ID", selectedId);


        // getColumnIndex returns -1 when the query has no url_end column, and the URL is then
        // null.
        int urlColumnIndex = cur.getColumnIndex("url_end");

			data.put("KEY_REAL_TIME_VID_URL", (urlColumnIndex == -1) ? null
				: RealTimeDBUtil.getFullRealTimeURL(cur.getString(urlColumnIndex)));


			dataList.add(data);
		
	}
	cur.close();
	return dataList;
}

    /**
     * Produces the same map shape as getAllDataRelatedById, but without joining answered, so every
     * question starts with all five states at 2 and SELECTED_ANSWER_ID at -99. The category id is
     * passed as a bound argument rather than joined into the SQL.
     */
    public static List<HashMap<String, Object>> getAllDataRelatedByIdFullExam(Context context, int scatId, boolean isLogicalReasoning)
    {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        String query;

        query = (isLogicalReasoning)
                ? "SELECT Q.id, Q.question, Q.correctval, Q.reading_id, Q.solution_info FROM question_type AS T JOIN questions AS Q " +
                "ON Q.id = T.q_id WHERE cat_id = ? ORDER BY Q.id,T.qnum ASC"

                : (Utility.isBarMax()) ? "SELECT Q.id, Q.question, Q.correctval, Q.reading_id, Q.solution_info FROM question_type AS T JOIN questions AS Q " +
                "ON Q.id = T.q_id WHERE cat_id = ? ORDER BY Q.id,Q.reading_id ASC, T.qnum ASC"
                : "SELECT Q.id, Q.question, Q.correctval, Q.reading_id, Q.solution_info" +
                ", RT.url_end FROM question_type AS T JOIN questions AS Q " +
                "ON Q.id = T.q_id LEFT JOIN real_time AS RT ON Q.reading_id = RT.reading_id " +
                "WHERE cat_id = ? ORDER BY Q.id,Q.reading_id ASC, T.qnum ASC";

        Cursor cur = db.rawQuery(query, new String[] { "" + scatId });

        List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
        dataList.clear();
        while (cur.moveToNext()) {
            HashMap<String, Object> data;
            data = new HashMap<String, Object>();

            data.put("id", cur.getInt(cur.getColumnIndex("id")));

            String questions = "";
            questions =  cur.getString(cur.getColumnIndex("question")).replaceAll("((<br />)|(<br>)){3,}", "<br /><br />");
            data.put("question", questions);
            data.put("reading_id", cur.getInt(cur.getColumnIndex("reading_id")));
            data.put("correctval", cur.getString(cur.getColumnIndex("correctval")));
            String solution = cur.getString(cur.getColumnIndex("solution_info"));
            data.put("solution_info", "" + solution);
            int urlColumnIndex = cur.getColumnIndex("url_end");

            data.put("KEY_REAL_TIME_VID_URL", (urlColumnIndex == -1) ? null
                    : RealTimeDBUtil.getFullRealTimeURL(cur.getString( urlColumnIndex)));

            List<Integer> optionsStateList = new ArrayList<>();
            optionsStateList.add(2);
            optionsStateList.add(2);
            optionsStateList.add(2);
            optionsStateList.add(2);
            optionsStateList.add(2);
            data.put("OPTIONS_STATE_LIST_KEY", optionsStateList);
            int selectedId = -99;
            data.put("SELECTED_ANSWER_ID", selectedId);
            dataList.add(data);

        }
        cur.close();
        return dataList;
    }
	
	/**
	 * The options come back sorted by letter, which is the same order as the five slots of
	 * OPTIONS_STATE_LIST_KEY.
	 */
	public static List<HashMap<String, Object>> getAllOptionsDataRelatedByQuestionId(Context context, int questionId){
    SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

    String query;
    query = "SELECT A.id, A.answer FROM answers AS A WHERE A.question = ? ORDER BY A.letter ASC; ";
    Cursor cur = db.rawQuery(query, new String[]{""+questionId});


    List<HashMap<String, Object>> dataList = new ArrayList<>();
    dataList.clear();

    while (cur.moveToNext()) {

        HashMap<String, Object> data = new HashMap<>();

        data.put("id", cur.getInt(cur.getColumnIndex("id")));

        String options = cur.getString(cur.getColumnIndex("answer"));


        data.put("answer", options);


        dataList.add(data);
    }

    cur.close();
    return dataList;
}
	
	/**
	 * Returns the highest session_id stored for the category. The value is not incremented here,
	 * despite the method's name.
	 */
	public static Integer getNextSessionID(Context context, int cat){
	SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
		String query = "Select MAX(session_id) from answered WHERE cat_id = "+cat+" ;";
		Cursor cursor = db.rawQuery(query, null);
		int nextID = -1;
		if (cursor.moveToFirst()) {
			nextID = cursor.getInt(0);
	}
	cursor.close();
	return nextID;
}


	/**
	 * Updates each map in place: it reads KEY_READING_ID and adds KEY_READING_TITLE and
	 * KEY_READING_SETUP_INFO. A map whose id has no reading row is left unchanged.
	 */
	public static void getAllReadingPassages(Context context, List<HashMap<String, Object>> readingIds) {
	SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

    String query;
    query = "SELECT A.passage, A.setup_info FROM reading AS A WHERE A.id = ? ";


    for(HashMap<String,Object> readingPassageMap : readingIds) {
        Cursor cur = db.rawQuery(query, new String[]{""+(Integer) readingPassageMap.get("KEY_READING_ID")});

        if (cur.moveToFirst()) {


            String passage = cur.getString(0);
            String passageTitle = "";
            // the title is the first underlined text of the passage
            String[] possibleTitle = passage.split("</u>");
            if (possibleTitle.length > 0) {
                String[] tempArray = possibleTitle[0].split("<u>");
                if (tempArray.length > 1)
                    passageTitle = tempArray[1];
            }

            readingPassageMap.put("KEY_READING_TITLE", passageTitle);
            passage = passage.substring(passage.indexOf("</span>") + 7);

            passage = passage.replace("</span>\n<span class='bline'>", "</span><br>\n<span class='bline'>");
            passage = passage.replace("</span></span>", "<br />");
            // The "&nbsp;." after a line number is widened to six non-breaking spaces.
            passage = passage.replace("<span class='linenum'>&nbsp;.", "<span class='linenum'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            // getString can fail here, for example on a column type it cannot read, and the catch
            // then falls back to an empty setup. A null setup_info is stored as the text "null".
            String setup = "";
            try {
                setup = (cur.getString(1));
            } catch (Exception e) {
                e.printStackTrace();
                setup = "";
            }
            readingPassageMap.put("KEY_READING_SETUP_INFO", "" + setup);
        }
        cur.close();
    }
}
	
	/**
	 * Looks up the explanation row of type 'answer' with the given id. It returns null when no row
	 * matches.
	 */
	public static String getExplanationForBarMaxById(int id,Context context){
	SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
	String query;
	query = "select a.explanation from EXPLANATION as a where a.TYPE = 'answer' and a.ID =  "+id;
	Cursor cur = db.rawQuery(query, null);
		if(cur.getCount()>0){
	cur.moveToFirst();
	
	String explanation = cur.getString(cur.getColumnIndex("explanation"));
		cur.close();
		return explanation;
		}
		cur.close();
		return null;
}
	

	 

	/**
	 * Returns the raw passage text with no title or markup handling, or an empty string when no
	 * reading has this id.
	 */
	public static String getReadingPassagebyId(Context context,int id) {
	SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

    String query;
    query = "SELECT A.passage, A.setup_info FROM reading AS A WHERE A.id = "+id;
   
    Cursor cur = db.rawQuery(query, null);
   String passage = "";
    if (cur.moveToFirst()) {

    passage =cur.getString(0);
    }
     cur.close();
    return passage;
}
	
	
	/**
	 * Creates a Flowable that runs the query only when it is subscribed, on the subscriber's
	 * thread, then emits exactly one passage and completes. Under LsatMax the id is a reading id.
	 * Otherwise it is a category id, and the first matching reading is used. An empty string is
	 * emitted when nothing matches.
	 */
	public static Flowable<String> getReadingPassageById(final Context context,final int id) {

		return Flowable.create(new FlowableOnSubscribe<String>() {
			@Override
			public void subscribe(FlowableEmitter<String> emitter) {
		SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

		String query;

		query = (Utility.isLsatMax()) ? "SELECT A.passage, A.setup_info FROM reading AS A WHERE A.id = "+id
				: "SELECT A.passage, A.setup_info FROM reading AS A WHERE A.cat_id = "+id;

		Cursor cur = db.rawQuery(query, null);
		String passage = "";
		if (cur.moveToFirst()) {

			passage =cur.getString(0);
		}
		cur.close();

				emitter.onNext(passage);
				emitter.onComplete();
			}
		}, BackpressureStrategy.BUFFER);


}


    /**
     * Deletes the answered rows of one category and session whose q_id is in questionIds. The ids
     * are placed directly into the SQL, so the string must be a comma-separated list of integers.
     * It uses the caller's writable connection.
     */
    public static void removeRecordsOfQuestionIds(Context context, int catId, int sessionId, String questionIds, SQLiteDatabase myWritableDB) {

        String whereClause = "cat_id = " + catId+" AND session_id = "+sessionId+" AND q_id IN ("+questionIds+")";
        myWritableDB.delete("answered", whereClause, null);

    }
	
	/**
	 * Replaces a session's answers for every question in allData. It first deletes the existing
	 * rows for those ids, then inserts one row per map whose SELECTED_ANSWER_ID is not -99, all
	 * stamped with one GMT timestamp. As a result, a question left unanswered ends up with no row
	 * in that session.
	 */
	public static void insertAllanswersInDb(Context context,int catId,int sessionID, List<HashMap<String, Object>> allData){
		SQLiteDatabase db = DBUpdateUtil.getDBWriter(context);
        boolean isFirst = true;
        String qIds = "";
        for(HashMap<String, Object> dataMap: allData){
            if(isFirst){
                // Example: maps with ids 11, 12 and 15 build "11, 12, 15".
                qIds += (Integer) dataMap.get("id");
                isFirst = false;
            }else{
                qIds += ", " + (Integer) dataMap.get("id");
            }

        }
        // The delete runs before beginTransaction, so it stays in effect even when the inserts
        // below are rolled back.
        removeRecordsOfQuestionIds(context, catId, sessionID, qIds, db);

		String gmtTime = Utility.getGMTTimestamp();
		try{
			db.beginTransaction();
	for (HashMap<String, Object> dataMap : allData) {
	// A map without SELECTED_ANSWER_ID or id throws while unboxing. The catch logs it,
	// setTransactionSuccessful is skipped, and endTransaction rolls back every insert of this
	// call.
	if ((int) dataMap
			.get("SELECTED_ANSWER_ID") != -99) {
		ContentValues answeredValue = new ContentValues();
		answeredValue.put("answer_id",
				(int) dataMap.get("SELECTED_ANSWER_ID"));
		answeredValue.put("q_id",
				(int) dataMap.get("id"));
		answeredValue.put("cat_id", catId);
		answeredValue.put("session_id", sessionID);
		answeredValue.put("timestamp", gmtTime);
		db.insert("answered", null, answeredValue);
	}
}
			db.setTransactionSuccessful();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			db.endTransaction();
		}
		
	}
	
	/**
	 * Inserts answered rows from JSON objects, each carrying its own cat_id, session_id and
	 * timestamp, all within one transaction. A missing key or a non-object entry stops the loop,
	 * but the transaction is still marked successful, so the rows inserted before that entry are
	 * kept.
	 */
	public static void insertAllanswersInDb(Context context, JSONArray data){
		
		Log.e(TAG, "insertAllanswersInDb: "+data);

		SQLiteDatabase db = null;
		try {
			db = DBUpdateUtil.getDBWriter(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try
		{
			db.beginTransaction();
			for (int i = 0; i < data.length(); i++) {
				JSONObject jsonObject = null;
				try {
					jsonObject = (JSONObject) data.get(i);

					ContentValues answeredValue = new ContentValues();
					answeredValue.put("answer_id",
							(int) jsonObject.getInt("answer_id"));
					answeredValue.put("q_id",
							(int) jsonObject.getInt("q_id"));
					answeredValue.put("cat_id", (int) jsonObject.getInt("cat_id"));
					answeredValue.put("session_id", (int) jsonObject.getInt("session_id"));

					answeredValue.put("timestamp", jsonObject.getString("timestamp"));

					long res = db.insert("answered", null, answeredValue);

					Log.e("MC Sync TAG", ""+res);

				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Collects the answered rows whose timestamp is later than the one stored by
	 * SharedPreferenceUtility, oldest first. SQLite compares the two timestamps as text.
	 */
	public static List<HashMap<String, Object>> getAnsweredDataForServer(Context context){
	
		SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
	String query = "SELECT * FROM answered WHERE timestamp > '"
	+ SharedPreferenceUtility.getTimeStampAnswered(context)
			+ "' ORDER BY timestamp ASC";
	Cursor curr = db.rawQuery(query, null);
	
	List<HashMap<String, Object>> allAnsweredData = new ArrayList<HashMap<String, Object>>();
	allAnsweredData.clear();
	while (curr.moveToNext()) {
	HashMap<String, Object> data;
	data = new HashMap<String, Object>();
	data.put("answer_id", (curr.getInt(curr.getColumnIndex("answer_id"))));
	data.put("cat_id", (curr.getInt(curr.getColumnIndex("cat_id"))));
	data.put("q_id", (curr.getInt(curr.getColumnIndex("q_id"))));
	data.put("session_id", curr.getInt(curr.getColumnIndex("session_id")));
	data.put("timestamp",(curr.getString(curr.getColumnIndex("timestamp"))));
	allAnsweredData.add(data);
}
			curr.close();
			return allAnsweredData;
	}
	
	/**
	 * Returns a session id that is at most -1 and below every stored one. Examples: a minimum of 5
	 * gives -1, -1 gives -2, and -3 gives -4.
	 */
	public static int getLeastSessionID(Context context){
	SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
		String query = "Select MIN(session_id) from answered;";
		Cursor cursor = db.rawQuery(query, null);
		int nextID = 0;
if (cursor.moveToFirst()) {
nextID = cursor.getInt(0);
}
	cursor.close();
	if (nextID > -1) {
	nextID = -1;
	} else {
	nextID -= 1;
	}
return nextID;
}

    /**
     * Classifies the category from one question row: a reading_id of 0 gives "Logical Reasoning",
     * and any other value gives "Exp". There is no ORDER BY, so the row chosen is whichever one
     * SQLite returns first.
     */
    public static String getSectionTypeById(Context context, int scatId)
    {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        String query;

        query ="SELECT Q.id, Q.question, Q.correctval, Q.reading_id FROM question_type AS T JOIN questions AS Q ON Q.id = T.q_id " +
               "WHERE cat_id = ? LIMIT 1"
               ;


        Cursor cur = db.rawQuery(query, new String[] { "" + scatId });


        String sectionString = query;

        while (cur.moveToNext()) {


            sectionString = (cur.getInt(cur.getColumnIndex("reading_id")) == 0) ? "Logical Reasoning" : "Exp";

        }
        cur.close();
        return sectionString;
    }


    /**
     * True when at least one question of the category joins to the questions table. The ORDER BY
     * has no effect on a single count row.
     */
    public static boolean checkContent(Context context, int scatId, boolean isLogicalReasoning)
    {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        String query;

        query = (isLogicalReasoning)
                ? "SELECT count(*) FROM question_type AS T JOIN questions AS Q " +
                "ON Q.id = T.q_id WHERE cat_id = ? ORDER BY T.qnum ASC"

                : "SELECT count(*) FROM question_type AS T JOIN questions AS Q " +
                "ON Q.id = T.q_id WHERE cat_id = ? ORDER BY Q.reading_id ASC, T.qnum ASC";

        Cursor cur = db.rawQuery(query, new String[] { "" + scatId });

        int count = 0;
        if (cur.moveToFirst()) {

            count = cur.getInt(0);

        }
        cur.close();
        return count != 0;
    }

	}
