/*
 * Maps one row of the oh_course table, which links an office-hours session ID to a course ID with
 * an active flag and a timestamp, to and from the database. Gson fills the same fields from JSON
 * through SerializedName keys, which equal the column names.
 */
package com.daldevel.section_office_hrs.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OfficeHoursCourse {

	// table name
	private static final String TABLE = "oh_course";

	// table column keys
	private static final String SESSION_ID = "oh_session_id";
	private static final String COURSE_ID = "course_id";
	private static final String ACTIVE = "ohc_active";
	private static final String OHC_TS = "ohc_ts";

	// api keys
	@Expose @SerializedName(SESSION_ID)
	private final  int sessionID;

	@Expose @SerializedName(COURSE_ID)
	private final int courseID;

	@Expose @SerializedName(ACTIVE)
	private final int active;

	@Expose @SerializedName(OHC_TS)
	private final String createdAt;

	public String getCreatedAt() {
		return createdAt;
	}

	/**
	 * Reads the cursor's current row, so all four columns must be in the query's projection.
	 */
	public OfficeHoursCourse(Cursor cursor) {
		this.sessionID = cursor.getInt(cursor.getColumnIndex(SESSION_ID));
		this.courseID = cursor.getInt(cursor.getColumnIndex(COURSE_ID));
		this.active = cursor.getInt(cursor.getColumnIndex(ACTIVE));
		this.createdAt = cursor.getString(cursor.getColumnIndex(OHC_TS));
	}

	public String save(SQLiteDatabase db){
		ContentValues values = new ContentValues();
		values.put(SESSION_ID, sessionID);
		values.put(COURSE_ID, courseID);
		values.put(ACTIVE, active);
		values.put(OHC_TS, createdAt);

		// replace returns -1 on failure. In that case the string names the session and course for
		// the caller's log; an empty string means success.
		long result = db.replace(TABLE, null, values);
		return result == -1 ? sessionID +" courseID: "+courseID : "";
	}
}
