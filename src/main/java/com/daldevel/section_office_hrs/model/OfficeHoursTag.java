/*
 * Maps one row of the oh_session_tag table, a tag string attached to an office-hours session with
 * an active flag and a timestamp, to and from the database. Gson fills the fields from JSON
 * through keys equal to the column names.
 */
package com.daldevel.section_office_hrs.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OfficeHoursTag {

	// table name
	private static final String TABLE = "oh_session_tag";

	// table column keys
	private static final String SESSION_ID = "oh_session_id";
	private static final String TAG = "oh_tag";
	private static final String ACTIVE = "oh_active";
	private static final String TAG_TS = "oh_tag_ts";


	// api keys
	@Expose @SerializedName(SESSION_ID)
	private final int sessionID;

	@Expose @SerializedName(TAG)
	private final String tag;

	@Expose @SerializedName(ACTIVE)
	private final int active;

	@Expose @SerializedName(TAG_TS)
	private final String createdAt;

	/**
	 * Case-insensitive key for the tag, set only by the cursor constructor, so "Math" and "math"
	 * share one key.
	 */
	private final int key;  //hashCode


	public int getSessionID() {
		return sessionID;
	}

	public String getTag() {
		return tag;
	}

	public int getKey() {
		return key;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public OfficeHoursTag(Cursor cursor) {
		this.sessionID = cursor.getInt(cursor.getColumnIndex(SESSION_ID));
		this.tag = cursor.getString(cursor.getColumnIndex(TAG));
		this.active = cursor.getInt(cursor.getColumnIndex(ACTIVE));
		this.createdAt = cursor.getString(cursor.getColumnIndex(TAG_TS));
		this.key = getTagHashCode(this.tag);
	}

	/**
	 * Lower-cases before hashing, so tags that differ only in letter case get equal keys; a null
	 * tag throws.
	 */
	public static int getTagHashCode(String tag){
		return tag.toLowerCase().hashCode();
	}

	public String save(SQLiteDatabase db){
		ContentValues values = new ContentValues();
		values.put(SESSION_ID, sessionID);
		values.put(TAG, tag);
		values.put(ACTIVE, active);
		values.put(TAG_TS, createdAt);

		long result = db.replace(TABLE, null, values);
		// On failure the session ID and the tag text are returned for logging; success is the
		// empty string.
		return result == -1 ? sessionID +" "+tag : "";
	}
}
