package com.daldevel.util.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// Reads answered questions for review
public class ReviewDbUtil {

    /**
     * Returns one entry per answer session for cat_ID, newest first. Each entry holds
     * KEY_SESSION_ID and KEY_LIST, and the list has one map per answered question. Rows are
     * grouped by a linear search over the sessions found so far. section_type must not be null,
     * since a switch on a null String throws.
     */
    public static List<HashMap<String, Object>> getDataForSessionIds(final Context context,
                                                                     final int cat_ID,
                                                                     final String section_type) {
        String sql;
        String orderBy = "Q.reading_id ASC, E.qnum ASC"; //Initialized as Reading Comp & Logic Games
        // Only these two section types sort by qnum alone. Every other value keeps reading_id as
        // the first key.
        switch (section_type) {
            case "Multiple Choice":
            case "Logical Reasoning":
                orderBy = "E.qnum ASC";
                break;
        }
        // Question ids of the category in display order, used for the question numbers
        final ArrayList<Integer> qIdArray = new ArrayList<>();
        final SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        // Lists the category's question ids in display order. qnum below is taken from each id's
        // position in this list.
        sql = "SELECT q_id FROM questions Q JOIN question_type E " +
                "WHERE Q.id = E.q_id AND cat_id = " + cat_ID + " ORDER BY " + orderBy;
        final Cursor qIdCursor = db.rawQuery(sql, null);
        while (qIdCursor.moveToNext()) {
            final int index = qIdCursor.getColumnIndex("q_id");
            qIdArray.add(qIdCursor.getInt(index));
        }
        qIdCursor.close();


        // The leading comma lets the same order follow the timestamp and session keys in the next
        // query.
        orderBy = ", " + orderBy;

        // Variable to hold the complete list of user's answered questions
        final List<HashMap<String, Object>> mappedQuestions = new ArrayList<>();
        // Rows come newest timestamp first, then by session, then in section order. Sessions are
        // therefore added to the result in that order, and questions inside each session follow
        // it. The ORDER BY inside the sub-select does not change which sessions match IN.
        sql = "SELECT D.answer_id, D.q_id, D.session_id, D.timestamp," +
                " A.letter, Q.correctval, Q.reading_id, Q.id, Q.question," +
                " Q.solution_info FROM answered AS D JOIN answers AS A ON " +
                "D.answer_id = A.id JOIN questions AS Q ON D.q_id = Q.id JOIN " +
                "question_type AS E ON D.q_id = E.q_id WHERE D.cat_id = " +
                cat_ID + " AND E.cat_id = D.cat_id AND D.session_id IN " +
                "(SELECT distinct session_id FROM answered WHERE cat_id = " +
                cat_ID + " ORDER BY timestamp DESC, session_id DESC) ORDER" +
                " BY timestamp DESC, D.session_id DESC" + orderBy;

        // Selects the answers that the user gave for all the questions
        final Cursor cursor = db.rawQuery(sql, null);
        // Iterate over the result of that selection
        while (cursor.moveToNext()) {
            // Each row will be stored in a map
            final HashMap<String, Object> map = new HashMap<>();
            // Get and store the answer ID
            map.put("answer_id", cursor.getInt(cursor.getColumnIndex("answer_id")));
            // Get and store the category ID
            map.put("cat_id", cat_ID);
            // Get and store the question ID
            final int qId = cursor.getInt(cursor.getColumnIndex("q_id"));
            map.put("q_id", qId);
            // 1-based position of the id in qIdArray, so the third id gets 3. An id missing from
            // the list gets 0.
            map.put("qnum", qIdArray.indexOf(qId) + 1);
            // Get the current session ID
            final int sid = cursor.getInt(cursor.getColumnIndex("session_id"));
            // Store session ID
            map.put("session_id", sid);
            // Retrieve the time which the user submitted the answer
            map.put("timestamp", cursor.getString(cursor.getColumnIndex("timestamp")));
            // Retrieves the user's selected answer letter and store it
            final String userSelectedAnswer = cursor.getString(cursor.getColumnIndex("letter"));
            map.put("letter", userSelectedAnswer);
            // Gets the correct answer and stores it
            final String correctVal = cursor.getString(cursor.getColumnIndex("correctval"));
            map.put("correctval", correctVal);
            // Retrieves the reading_id of this question and stores it
            map.put("reading_id", cursor.getInt(cursor.getColumnIndex("reading_id")));
            // Retrieves the ID of this question and stores it
            map.put("id", cursor.getInt(cursor.getColumnIndex("id")));
            // Gets the question and stores it
            // Added this REGEX in case the HTML data contains more than
            //  2 line breaks <BR></BR>
            final String question = cursor.getString(cursor.getColumnIndex("question"));
            // Collapses three or more consecutive "<br />" or "<br>" tags into two. For example,
            // "<br><br><br>" becomes "<br /><br />". The match is case-sensitive, so "<BR>" is
            // left alone.
            map.put("question", question.replaceAll("((<br />)|(<br>)){3,}", "<br /><br />"));
            // Gets solution and stores it
            map.put("solution_info", "" + cursor.getString(cursor.getColumnIndex("solution_info")));
            // Integer ArrayList to store the state of the options of each question:
            // Example: [ 6, 5, 4, 4, 4] given that A is selected and correct answer is B
            final List<Integer> optionStates = new ArrayList<>();
            // Loop through the 5 possible options
            for (String letter : Arrays.asList("A", "B", "C", "D", "E")) {
                // correctval and letter must be non-null or these calls throw. If B is both
                // correct and picked, the states are [4, 7, 4, 4, 4].
                if (correctVal.equalsIgnoreCase(letter)) {
                    // See if the user's answer is correct
                    if (userSelectedAnswer.equalsIgnoreCase(correctVal)) {
                        optionStates.add(7); // answered correctly
                    } else {
                        optionStates.add(5); // correct option, not picked
                    }
                } else {
                    // See if the user picked this option
                    if (userSelectedAnswer.equalsIgnoreCase(letter)) {
                        optionStates.add(6); // picked, incorrect
                    } else {
                        optionStates.add(4); // not picked, incorrect
                    }
                }
            }
            // Adds the states of all the options for this question.
            // Later, depending on which answer the user picks, each option's
            //  radio button may be highlighted accordingly change their colors...
            map.put("OPTIONS_STATE_LIST_KEY", optionStates);
            // Adds the user's selected answer's ID
            map.put("SELECTED_ANSWER_ID", cursor.getInt(cursor.getColumnIndex("answer_id")));
            // Flag to see if a session entry was found. If not, then create a new session entry
            boolean sessionFound = false;
            // Iterate over the current session entries
            for (HashMap<String, Object> currSession : mappedQuestions) {
                // Make sure the session has a list
                if (!currSession.containsKey("KEY_LIST")) {
                    // Create the list inside the session
                    currSession.put("KEY_LIST", new ArrayList<HashMap<String, Object>>());
                }
                // Check if found the right session
                if ((int) currSession.get("KEY_SESSION_ID") == sid) {
                    // Get the list
                    final List<HashMap<String, Object>> list =
                            (List<HashMap<String, Object>>) currSession.get("KEY_LIST");
                    // Add the question to the session
                    list.add(map);
                    // Found the session, update the flag
                    sessionFound = true;
                    // Done for now
                    break;
                }
            }

            // If no session was found, then we need to create a new one
            if (!sessionFound) {
                // Create the new session entry
                final HashMap<String, Object> newSession = new HashMap<>();
                // Add the session ID
                newSession.put("KEY_SESSION_ID", sid);
                // Add the list
                newSession.put("KEY_LIST", new ArrayList<HashMap<String, Object>>());
                // Get the list
                final List<HashMap<String, Object>> list =
                        (List<HashMap<String, Object>>) newSession.get("KEY_LIST");
                // Store the question/answer info into the list
                list.add(map);
                // Finally, add the session into the list
                mappedQuestions.add(newSession);
            }


        }


        // Close the cursor
        cursor.close();


        // Done with all the reading info

        return mappedQuestions;


    }

    /**
     * Returns at most one map for q_id. If the question was answered, the map uses its latest
     * answer; otherwise it uses the question's own data with "Z" as the letter. SELECTED_ANSWER_ID
     * is then an Integer or the String "Z", so readers must handle both types. An empty list means
     * no row was found.
     */
    public static List<HashMap<String, Object>> getDataForQuestionID(Context context, String q_id) {
        String sql;
        // Variable to hold the data of the question
        final List<HashMap<String, Object>> mappedQuestions = new ArrayList<>();
        final SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

        // If this question was answered, then we will use its latest answer,
        //otherwise, we will use the question's own data.
        final Cursor selectedCursor = db.rawQuery("SELECT count(*) FROM answered WHERE q_id = ?",
                new String[]{String.valueOf(q_id)});
        int selCount = 0;
        if (selectedCursor.moveToFirst()) {
            selCount = selectedCursor.getInt(0);
        }
        // Selected cursor is no longer needed
        selectedCursor.close();


        // Only the answered query selects letter and answer_id, so selCount also decides whether
        // those columns may be read below.
        if (selCount > 0) { // Answered before: order the answers by date and use the first one
            sql = "SELECT D.answer_id, D.cat_id, D.session_id, D.timestamp," +
                    " A.letter, Q.correctval, Q.reading_id, Q.id, Q.question," +
                    " Q.solution_info FROM answered AS D JOIN answers AS A ON" +
                    " D.answer_id = A.id JOIN questions AS Q ON D.q_id = Q.id" +
                    " WHERE D.q_id = ? ORDER BY D.timestamp DESC";
        }
        else{ // Never answered, use the first row of the question
           // Joins answers on A.question, which gives one row per answer of the question. Only the
           // first row is read, and its letter is not used.
           sql = "SELECT A.letter, Q.correctval, D.cat_id, Q.reading_id, Q.id," +
                    " Q.question, Q.solution_info FROM answers AS A JOIN questions AS Q" +
                    " ON A.question = Q.id JOIN question_type as D ON Q.id=D.q_id" +
                    " WHERE Q.id = ?";
        }

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(q_id)});
        // Only the first row of that selection is used
        if (cursor.moveToNext() && cursor.getColumnCount() > 0) {
            // The row will be stored in a map
            final HashMap<String, Object> map = new HashMap<>();
            // Get the current category ID
            map.put("cat_id", cursor.getInt(cursor.getColumnIndex("cat_id")));
            // Store the question
            map.put("q_id", q_id);
            // Store the answer
            map.put("letter", selCount > 0?cursor.getString(cursor.getColumnIndex("letter")):"Z");
            // Gets the correct answer and stores it
            final String correctVal = cursor.getString(cursor.getColumnIndex("correctval"));
            map.put("correctval", correctVal);
            // Retrieves the reading_id of this question and stores it
            map.put("reading_id", cursor.getInt(cursor.getColumnIndex("reading_id")));
            // Retrieves the ID of this question and stores it
            map.put("id", cursor.getInt(cursor.getColumnIndex("id")));
            // Gets the question and stores it
            // Added this REGEX in case the HTML data contains more than
            //  2 line breaks <BR></BR>
            final String question = cursor.getString(cursor.getColumnIndex("question"));
            map.put("question", question.replaceAll("((<br />)|(<br>)){3,}", "<br /><br />"));
            // Gets solution and stores it
            map.put("solution_info", "" + cursor.getString(cursor.getColumnIndex("solution_info")));
            // Integer ArrayList to store the state of the options of each question:
            // Example: [ 6, 5, 4, 4, 4] given that A is selected and correct answer is B
            final List<Integer> optionStates = new ArrayList<>();
            // Loop through the 5 possible options
            for (String letter : Arrays.asList("A", "B", "C", "D", "E")) {
                // See if the user's answer is correct
                String userSelectedAnswer = selCount > 0?cursor.getString(cursor.getColumnIndex("letter")):"Z";

                // "Z" matches none of A to E, so an unanswered question marks only the correct
                // option. If C is correct, the states are [4, 4, 5, 4, 4].
                if (correctVal.equalsIgnoreCase(letter)) {
                    if (userSelectedAnswer.equalsIgnoreCase(correctVal)) {
                        optionStates.add(7); // answered correctly
                    } else {
                        optionStates.add(5); // correct option, not picked
                    }
                } else {
                    // See if the user picked this option
                    if (userSelectedAnswer.equalsIgnoreCase(letter)) {
                        optionStates.add(6); // picked, incorrect
                    } else {
                        optionStates.add(4); // not picked, incorrect
                    }
                }

            }
            // Adds the states of all the options for this question.
            // Later, depending on which answer the user picks, each option's
            //  radio button may be highlighted accordingly change their colors...
            map.put("OPTIONS_STATE_LIST_KEY", optionStates);
            // Adds the user's selected answer's ID
            map.put("SELECTED_ANSWER_ID",
                    selCount > 0?cursor.getInt(cursor.getColumnIndex("answer_id")):"Z");
            // Add this output to the result
            mappedQuestions.add(map);
        }
        // Close the cursor
        cursor.close();
        return mappedQuestions;
    }

    /**
     * Uses the same selection as getDataForQuestionID but returns only the five option states. The
     * list is empty when no row is found.
     */
    public static List<Integer> getQuestionRowByQuestionID(Context context, String q_id) {
        String sql;
        // Variable to hold the states of the question's options
        final List<Integer> optionStates = new ArrayList<>();
        final SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

        // If this question was answered, then we will use its latest answer,
        //otherwise, we will use the question's own data.
        final Cursor selectedCursor = db.rawQuery("SELECT count(*) FROM answered WHERE q_id = ?",
                new String[]{String.valueOf(q_id)});
        int selCount = 0;
        if (selectedCursor.moveToFirst()) {
            selCount = selectedCursor.getInt(0);
        }
        // Selected cursor is no longer needed
        selectedCursor.close();


        if (selCount > 0) { // Answered before: order the answers by date and use the first one
            sql = "SELECT D.answer_id, D.cat_id, D.session_id, D.timestamp," +
                    " A.letter, Q.correctval, Q.reading_id, Q.id, Q.question," +
                    " Q.solution_info FROM answered AS D JOIN answers AS A ON" +
                    " D.answer_id = A.id JOIN questions AS Q ON D.q_id = Q.id" +
                    " WHERE D.q_id = ? ORDER BY D.timestamp DESC";
        }
        else{ // Never answered, use the first row of the question
            sql = "SELECT A.letter, Q.correctval, D.cat_id, Q.reading_id, Q.id," +
                    " Q.question, Q.solution_info FROM answers AS A JOIN questions AS Q" +
                    " ON A.question = Q.id JOIN question_type as D ON Q.id=D.q_id" +
                    " WHERE Q.id = ?";
        }

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(q_id)});
        // Only the first row of that selection is used
        if (cursor.moveToNext() && cursor.getColumnCount() > 0) {
            // Store the answer
            String userSelectedAnswer = selCount > 0?cursor.getString(cursor.getColumnIndex("letter")):"Z";
            // Gets the correct answer
            final String correctVal = cursor.getString(cursor.getColumnIndex("correctval"));

            // Example: [ 6, 5, 4, 4, 4] given that A is selected and correct answer is B

            // Loop through the 5 possible options
            for (String letter : Arrays.asList("A", "B", "C", "D", "E")) {
                // See if the user's answer is correct
                if (correctVal.equalsIgnoreCase(letter)) {
                    // With "Z" for an unanswered question, this never holds, so the correct option
                    // gets 5.
                    if (userSelectedAnswer.equalsIgnoreCase(correctVal)) {
                        optionStates.add(7); // answered correctly
                    } else {
                        optionStates.add(5); // correct option, not picked
                    }
                } else {
                    // See if the user picked this option
                    if (userSelectedAnswer.equalsIgnoreCase(letter)) {
                        optionStates.add(6); // picked, incorrect
                    } else {
                        optionStates.add(4); // not picked, incorrect
                    }
                }

            }
        }
        // Close the cursor
        cursor.close();
        return optionStates;
    }

}
