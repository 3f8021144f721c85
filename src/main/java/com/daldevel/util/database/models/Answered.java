/*
 * A serializable record of one answer event, holding answer, cat, question and session ids plus a
 * timestamp string. The getters and setters expose the fields, and getDataInContentValues turns a
 * record into ContentValues whose keys are the snake_case column names used for insertion.
 */
package com.daldevel.util.database.models;

import android.content.ContentValues;

import java.io.Serializable;

public class Answered implements Serializable{
    private int answerId;
    private int catId;
    private int qId;
    private int sessionId;
    private String timestamp;

    /**
     * The empty constructor leaves the ids at 0 and timestamp at null until the setters are
     * called.
     */
    public Answered() {
    }

    public Answered(int answerId, int catId, int qId, int sessionId, String timestamp) {
        this.answerId = answerId;
        this.catId = catId;
        this.qId = qId;
        this.sessionId = sessionId;
        this.timestamp = timestamp;
    }

    public int getAnswerId() {
        return answerId;
    }

    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }

    public int getCatId() {
        return catId;
    }

    public void setCatId(int catId) {
        this.catId = catId;
    }

    public int getqId() {
        return qId;
    }

    public void setqId(int qId) {
        this.qId = qId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Builds a new ContentValues on each call; the keys answer_id, cat_id, q_id, session_id and
     * timestamp have to match the target table's column names, and a null timestamp is stored as a
     * null value.
     */
    public ContentValues getDataInContentValues(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("answer_id", answerId);
        contentValues.put("cat_id",catId);
        contentValues.put("q_id", qId);
        contentValues.put("session_id", sessionId);
        contentValues.put("timestamp", timestamp);
        return contentValues;
    }
}
