/*
 * Moves multiple-choice study data between the local SQLite database and a server sync payload.
 * The public save methods take JSON arrays from the server and write each element as a row,
 * replacing any row it collides with. The private load methods select rows whose timestamp is
 * newer than a value kept in shared preferences, and readSyncData gathers their results into one
 * map keyed by payload names. saveNewSyncTimestamps then advances those stored values, so the next
 * readSyncData picks up only rows changed after them. Reads use the database opened at
 * construction; writes use whichever database the caller passes in.
 */
package com.daldevel.section_mcq_lsac.helper

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.internal.LinkedTreeMap
import com.daldevel.section_lecture.helper.LectureProgressDBUtil
import com.daldevel.util.ContentSyncManager
import com.daldevel.util.SharedPreferenceUtility
import com.daldevel.util.database.CustomDatabaseHelper
import com.daldevel.util.database.FlashcardsDbUtil
import com.daldevel.util.database.MultipleChoiceActivityDbUtil
import java.util.HashMap

class McqServerSyncUtility(private val context: Context) {
    /**
     * Opened once in init and used by every load method; the save methods ignore it and write
     * through their db argument.
     */
    val readableDatabase: SQLiteDatabase
    /**
     * These keys serve both as lookups in the row maps returned by the database utilities and as
     * the JSON property names sent to the server, so both sides must use the same spelling.
     */
    private val ID = "id"
    private val ANSWER = "answer"
    private val TIMESTAMP = "timestamp"
    private val SESSION_ID = "session_id"
    private val ANSWER_ID = "answer_id"
    private val QUE_ID = "q_id"
    private val CAT_ID = "cat_id"
    private var TAG = this.javaClass.simpleName

    init {
        val dbHelper: CustomDatabaseHelper = CustomDatabaseHelper.getCustomDatabaseHelper(context)
        readableDatabase = dbHelper.readableDatabase
    }

    /**
     * Each element must carry cat_id, time, session_id, q_id and timestamp. Reading a field
     * happens outside the try, so an element missing one of them throws out of the method and
     * leaves the remaining elements unwritten. Only a failure of the insert itself is logged and
     * skipped.
     */
    fun saveAnsweredTimeIntoDB(jsonArray: JsonArray, db: SQLiteDatabase, context: Context) {
        // Write new data to database
        for (element in jsonArray) {
            var cv = ContentValues()
            cv.put("cat_id", element.asJsonObject.get("cat_id").asInt)
            // asFloat keeps a fractional value, so a time of 2.7 is stored as 2.7. The load path
            // reads it back with getFloat.
            cv.put("time", element.asJsonObject.get("time").asFloat)
            cv.put("session_id", element.asJsonObject.get("session_id").asInt)
            cv.put("q_id", element.asJsonObject.get("q_id").asInt)
            cv.put("timestamp", element.asJsonObject.get("timestamp").asString)
            try {
                // CONFLICT_REPLACE deletes any existing row that clashes on a unique or primary
                // key and inserts this one, so re-sending the same answer overwrites it rather
                // than duplicating it.
                db.insertWithOnConflict("answered_time", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            } catch (e: java.lang.Exception) {
                ContentSyncManager.logError(context, "Error writing answered_time: $element")
            }
        }
    }

    /**
     * Writes server highlight records into mc_highlights one element at a time. A missing or
     * non-numeric field throws before the try is reached and stops the loop, while a failed write
     * is logged and the loop moves on to the next element.
     */
    fun saveMCHighlightsIntoDB(
        highlightArray: JsonArray,
        db: SQLiteDatabase,
        context: Context
    ) {
        for (element in highlightArray) {

            // Build the content values
            val cv = ContentValues()
            cv.put("highlight_id", element.asJsonObject["highlight_id"].asInt)
            cv.put("start", element.asJsonObject["start"].asInt)
            cv.put("length", element.asJsonObject["length"].asInt)
            cv.put("highlight_type", element.asJsonObject["highlight_type"].asInt)
            cv.put("highlight_order", element.asJsonObject["highlight_order"].asInt)
            cv.put("ts", element.asJsonObject["ts"].asString)
            // Replace row
            try {
                // replace is the same insert-or-replace-on-conflict write as insertWithOnConflict
                // with CONFLICT_REPLACE.
                db.replace("mc_highlights", null, cv)
            } catch (e: java.lang.Exception) {
                ContentSyncManager.logError(context, "Error writing mc_highlights: $element")
            }
        }
    }

    /**
     * Stores the rows that link a highlight_id to a piece of content (content_type plus
     * content_id) within a category and session. As in the other save methods, only the write is
     * guarded, so a malformed element ends the loop.
     */
    fun saveHighlightsBridgeIntoDB(
        bridgeArray: JsonArray,
        db: SQLiteDatabase,
        context: Context
    ) {
        for (element in bridgeArray) {

            // Build the content values
            val cv = ContentValues()
            cv.put("highlight_id", element.asJsonObject["highlight_id"].asInt)
            cv.put("cat_id", element.asJsonObject["cat_id"].asInt)
            cv.put("content_type", element.asJsonObject["content_type"].asString)
            cv.put("content_id", element.asJsonObject["content_id"].asInt)
            cv.put("session_id", element.asJsonObject["session_id"].asInt)
            cv.put("ts", element.asJsonObject["ts"].asString)
            // Replace row
            try {
                db.replace("highlights_bridge", null, cv)
            } catch (e: java.lang.Exception) {
                ContentSyncManager.logError(context, "Error writing highlights_bridge: $element")
            }
        }
    }

    /**
     * Stores per-question flag state keyed by category, session and question. The flagged value is
     * written as an int exactly as received, so clearing a flag is a replacement row and not a
     * delete.
     */
    fun saveFlaggedIntoDB(flaggedQ: JsonArray, db: SQLiteDatabase, context: Context) {
        for (element in flaggedQ) {
            val cv = ContentValues()
            cv.put("cat_id", element.asJsonObject.get("cat_id").asInt)
            cv.put("flagged", element.asJsonObject.get("flagged").asInt)
            cv.put("session_id", element.asJsonObject.get("session_id").asInt)
            cv.put("q_id", element.asJsonObject.get("q_id").asInt)
            cv.put("ts", element.asJsonObject.get("ts").asString)
            try {
                db.insertWithOnConflict("flagged", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            } catch (e: java.lang.Exception) {
                ContentSyncManager.logError(context, "Error writing flagged: $element")
            }
        }
    }

    /**
     * Unlike the other save methods, field parsing sits inside the try, so an element with a
     * missing or non-numeric field is logged and skipped and the rest of the array is still
     * written.
     */
    fun saveAnswered(saveMCAnswered: JsonArray, db: SQLiteDatabase, context: Context) {
        for (element in saveMCAnswered) {
            // Build the content values
            val cv = ContentValues()
            try {
                val jo: JsonObject = element.asJsonObject
                cv.put("answer_id", jo["answer_id"].asInt)
                cv.put("cat_id", jo["cat_id"].asInt)
                cv.put("q_id", jo["q_id"].asInt)
                cv.put("session_id", jo["session_id"].asInt)
                cv.put("timestamp", jo["timestamp"].asString)
                db.insertWithOnConflict("answered", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            } catch (e: java.lang.Exception) {
                ContentSyncManager.logError(context, "Error writing answered: $element")
            }
        }
    }

    /**
     * Collects flagged rows changed since the last flag sync. saveNewSyncTimestamps stores that
     * bound from the server's flag_timestamp.
     */
    private fun loadFlaggedFromDB(): JsonArray {

        // Read candidate flagged questions from database and load into json array
        val flagged = JsonArray()
        var ts: String? = ""
        ts = SharedPreferenceUtility.getTimeStampFlagged(context)
        // The stored timestamp is bound as a parameter rather than concatenated into the SQL, and
        // the strict > leaves out rows stamped exactly at the previous sync point.
        var sql = "select * from flagged where ts > ?"
        val c = readableDatabase.rawQuery(sql, arrayOf(ts.toString()))
        // getColumnIndex returns -1 for an unknown column, and the getter would then throw, so
        // these column names must match the table schema.
        while (c!!.moveToNext()) {
            val flagged_q = JsonObject()
            flagged_q.addProperty("cat_id", c.getInt(c.getColumnIndex("cat_id")))
            flagged_q.addProperty("session_id", c.getInt(c.getColumnIndex("session_id")))
            flagged_q.addProperty("q_id", c.getInt(c.getColumnIndex("q_id")))
            flagged_q.addProperty("flagged", c.getInt(c.getColumnIndex("flagged")))
            flagged_q.addProperty("ts", c.getString(c.getColumnIndex("ts")))
            flagged.add(flagged_q)
        }
        c.close()
        return flagged
    }

    /**
     * Collects answered-time rows newer than the value that saveNewSyncTimestamps stores from
     * mc_timestamp. This table filters on a column named timestamp, not ts.
     */
    private fun loadAnsweredTimeFromDB(): JsonArray {
        // Read candidate answered times from database and load into json array
        val answeredTime = JsonArray()
        val ts: String? = SharedPreferenceUtility.getTimeStampAnsweredTime(context)
        val sql = "select * from answered_time where timestamp > ?"
        val c = readableDatabase.rawQuery(sql, arrayOf(ts.toString()))
        while (c!!.moveToNext()) {
            val answered_time = JsonObject()
            answered_time.addProperty("cat_id", c.getInt(c.getColumnIndex("cat_id")))
            answered_time.addProperty("session_id", c.getInt(c.getColumnIndex("session_id")))
            answered_time.addProperty("q_id", c.getInt(c.getColumnIndex("q_id")))
            // Read with getFloat to mirror the asFloat write in saveAnsweredTimeIntoDB, so
            // fractional times survive the round trip.
            answered_time.addProperty("time", c.getFloat(c.getColumnIndex("time")))
            answered_time.addProperty("timestamp", c.getString(c.getColumnIndex("timestamp")))
            answeredTime.add(answered_time)
        }
        c.close()
        return answeredTime
    }


    /**
     * Collects highlight rows newer than the stored highlights timestamp, which is set from
     * hl_timestamp.
     */
    private fun loadMCHighlightsFromDB(): JsonArray {
        // Read candidate highlights from database and load into json array
        val highlights = JsonArray()
        val ts: String? = SharedPreferenceUtility.getTimestampMcHighlights(context)
        val sql =
            "select * from mc_highlights where ts > ?"
        val c = readableDatabase.rawQuery(sql, arrayOf(ts.toString()))
        while (c!!.moveToNext()) {
            val highlight = JsonObject()
            highlight.addProperty(
                "highlight_id",
                c.getInt(c.getColumnIndex("highlight_id"))
            )
            highlight.addProperty("start", c.getInt(c.getColumnIndex("start")))
            highlight.addProperty("length", c.getInt(c.getColumnIndex("length")))
            highlight.addProperty(
                "highlight_type",
                c.getInt(c.getColumnIndex("highlight_type"))
            )
            highlight.addProperty(
                "highlight_order",
                c.getInt(c.getColumnIndex("highlight_order"))
            )
            highlight.addProperty("ts", c.getString(c.getColumnIndex("ts")))
            highlights.add(highlight)
        }
        c.close()
        return highlights
    }

    /**
     * Filters on the same highlights timestamp as loadMCHighlightsFromDB. saveNewSyncTimestamps
     * writes both highlight timestamps from the one hl_timestamp value. This is the only loader
     * that catches database errors: on failure it logs and returns whatever rows were added before
     * the error, possibly none.
     */
    private fun loadHighlightBridgeFromDB(): JsonArray {
        // Read candidate highlight bridge records from database and load into json array
        val highlights_bridge = JsonArray()
        val ts: String? = SharedPreferenceUtility.getTimestampMcHighlights(context)
        val sql = "select * from highlights_bridge where ts > ?"
        try {
            val c = readableDatabase.rawQuery(sql, arrayOf(ts.toString()))
            while (c!!.moveToNext()) {
                val brigde = JsonObject()
                brigde.addProperty("cat_id", c.getInt(c.getColumnIndex("cat_id")))
                brigde.addProperty(
                    "session_id",
                    c.getInt(c.getColumnIndex("session_id"))
                )
                brigde.addProperty(
                    "content_id",
                    c.getInt(c.getColumnIndex("content_id"))
                )
                brigde.addProperty(
                    "content_type",
                    c.getString(c.getColumnIndex("content_type"))
                )
                brigde.addProperty(
                    "highlight_id",
                    c.getInt(c.getColumnIndex("highlight_id"))
                )
                brigde.addProperty(
                    "ts",
                    c.getString(c.getColumnIndex("ts"))
                )
                highlights_bridge.add(brigde)
            }
            c.close()
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "SQL Lite exception, unable to access highlights_brigde")
        }

        return highlights_bridge
    }

    /**
     * Exposes the "id" key to other classes in the module.
     */
    internal fun getID(): String {
        return ID
    }

    /**
     * Turns the row maps from MultipleChoiceActivityDbUtil into JSON objects. Each numeric field
     * is cast with as Int, so a row whose value is null or of another type throws
     * ClassCastException or NullPointerException. The timestamp accepts any type because it goes
     * through toString.
     */
    private fun loadAnsweredFromDB(): JsonArray {
        // Read candidate answered records from database and load into json array

        val answeredDataMapped: List<Map<String, Any>> =
            MultipleChoiceActivityDbUtil.getAnsweredDataForServer(context)

        // get a json array of answered data
        val answeredJSONArray = JsonArray()
        // For an empty list the check skips the loop and an empty array is returned, which
        // readSyncData then leaves out of the payload.
        if (answeredDataMapped.isNotEmpty()) {
            for (answeredItem in answeredDataMapped) {
                val singleObject = JsonObject()
                singleObject.addProperty(SESSION_ID, answeredItem[SESSION_ID] as Int)
                singleObject.addProperty(ANSWER_ID, answeredItem[ANSWER_ID] as Int)
                singleObject.addProperty(QUE_ID, answeredItem[QUE_ID] as Int)
                singleObject.addProperty(CAT_ID, answeredItem[CAT_ID] as Int)
                singleObject.addProperty(TIMESTAMP, answeredItem[TIMESTAMP].toString())
                answeredJSONArray.add(singleObject)
            }
        }
        return answeredJSONArray
    }

    /**
     * Builds one object per flashcard answer with only id, answer and timestamp. The answer goes
     * through toString, so a null entry becomes the text "null", while a null id fails the Int
     * cast.
     */
    private fun loadFlashcardsFromDB(): JsonArray {
        // Read candidate flashcard answers from database and load into json array
        val flashcardDataMapped: List<Map<String, Any>> =
            FlashcardsDbUtil.getFlashcardAnsweredDataForServer(context)

        // get a json array of flashcard's answered data
        val flashcardJSONArray = JsonArray()
        if (flashcardDataMapped.isNotEmpty()) {
            for (flashcardItem in flashcardDataMapped) {
                val singleObject = JsonObject()
                singleObject.addProperty(ID, flashcardItem[ID] as Int)
                singleObject.addProperty(ANSWER, flashcardItem[ANSWER].toString())
                singleObject.addProperty(TIMESTAMP, flashcardItem[TIMESTAMP].toString())
                flashcardJSONArray.add(singleObject)
            }
        }
        return flashcardJSONArray
    }

    /**
     * Passes through the lecture-progress array built by LectureProgressDBUtil unchanged.
     */
    private fun loadLectureFromDB(): JsonArray {

        val progressDataMapped: JsonArray =
            LectureProgressDBUtil.getLectureDataForServer(context)

        return progressDataMapped
    }

    /**
     * Builds the outgoing payload. Each category is added under its key only when it has rows, so
     * an empty map means nothing needs sending. The two highlight arrays go into one nested object
     * under "b" (bridge) and "h" (highlights). Because HashMap does not keep insertion order, the
     * order of the steps below does not shape the payload.
     */
    fun readSyncData(): HashMap<String, JsonElement> {
        val syncData = HashMap<String, JsonElement>()
        val thread: Thread = Thread.currentThread()
        // Logs the calling thread id at error level. Every loader runs synchronous queries, so
        // this records which thread made them.
        Log.e(TAG, "readDataFromDB thread: " + thread.getId())
        val updated_highlights = JsonObject()

        // Read candidate highlights bridge records from database and load into json array
        val bridgeC = loadHighlightBridgeFromDB()
        if (bridgeC.size() > 0) {
            updated_highlights.add("b", bridgeC)
        }

        // Read candidate MC highlights records from database and load into json array
        val highlightsC = loadMCHighlightsFromDB()
        if (highlightsC.size() > 0) {
            updated_highlights.add("h", highlightsC)
        }

        // Read candidate flagged question records from database and load into json array
        val flaggedC = loadFlaggedFromDB()
        if (flaggedC.size() > 0) {
            syncData.put("flagged_q", flaggedC)
        }

        // Read candidate answered time records from database and load into json array
        val answeredTimes = loadAnsweredTimeFromDB()
        if (answeredTimes.size() > 0) {
            syncData.put("mc_time", answeredTimes)
        }

        // The nested highlights object is added only if at least one of "b" or "h" was set. With
        // one bridge row and no highlight rows, it holds only "b".
        if (updated_highlights.entrySet().size > 0) {
            syncData.put("updated_mchighlights", updated_highlights)
        }

        // Read candidate flashcard records from database and load into json array
        val flashcardsArray = loadFlashcardsFromDB()
        if (flashcardsArray.size() > 0) {
            syncData.put("flashcard_array", flashcardsArray)
        }

        // Read candidate answered records from database and load into json array
        val answeredC = loadAnsweredFromDB()
        if (answeredC.size() > 0) {
            syncData.put("answered_array", answeredC)
        }

        // Read candidate lecture progress records from database and load into json array
        val progressLec = loadLectureFromDB()
        if (progressLec.size() > 0) {
            syncData.put("updated_lectures", progressLec)
        }

        return syncData
    }

    /**
     * Applies the sync cursors returned by the server. Each key is optional, and an absent key
     * leaves its stored timestamp unchanged, so the next readSyncData sends those rows again.
     * Values are stored through toString, so the stored text is whatever the parsed response
     * object prints as.
     */
    fun saveNewSyncTimestamps(context: Context, response: LinkedTreeMap<String?, Any?>) {

        if (response.containsKey("answer_timestamp")) {
            SharedPreferenceUtility.setTimeStampAnswered(
                context, response["answer_timestamp"].toString()
            )
        }
        if (response.containsKey("lecture_timestamp")) {
            SharedPreferenceUtility.setTimestampLecture(
                context, response["lecture_timestamp"].toString()
            )
        }
        if (response.containsKey("flash_timestamp")) {
            SharedPreferenceUtility.setTimeStampFlash(
                context, response["flash_timestamp"].toString()
            )
        }
        if (response.containsKey("mc_timestamp")) {
            // mc_timestamp sets the answered-time cursor read by loadAnsweredTimeFromDB, not a
            // cursor for the answered table.
            SharedPreferenceUtility.setTimeStampAnsweredTime(
                context, response["mc_timestamp"].toString()
            )
        }
        if (response.containsKey("flag_timestamp")) {
            SharedPreferenceUtility.setTimeStampFlagged(
                context, response["flag_timestamp"].toString()
            )
        }

        // One server value advances both highlight cursors at once, which keeps the mc_highlights
        // and highlights_bridge reads on the same bound.
        if (response.containsKey("hl_timestamp")) {
            SharedPreferenceUtility.setTimestampMcHighlights(
                context, response["hl_timestamp"].toString()
            )
            SharedPreferenceUtility.setTimestampHighlightsBridge(
                context, response["hl_timestamp"].toString()
            )
        }
    }

}
