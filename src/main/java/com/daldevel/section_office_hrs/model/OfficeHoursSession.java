/*
 * Models one office-hours video session, built either from a database row by the cursor
 * constructor or from server JSON by Gson, and written back with save. The cursor constructor
 * derives a zero-padded duration, a normalised storage date, start and end times in Los Angeles
 * time, the upcoming and live state, and a display date whose format depends on that state.
 * isFutureSessionStillValid and recheckIsLiveCondition recompute the state against the current
 * time. revertFutureSessionTraits switches an expired session to the past-session label.
 */
package com.daldevel.section_office_hrs.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.section_office_hrs.helper.OfficeHoursManager;
import com.daldevel.util.ImageStorageManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class OfficeHoursSession {

	// table name
	private static final String TABLE = "office_hours_session";

	// object keys
	public static final String SESSION_ID = "oh_session_id";
	private static final String SESSION_DATE = "oh_session_date";
	private static final String SESSION_DURATION = "duration";
	private static final String SESSION_NAME = "oh_name";
	private static final String SESSION_LIKES = "up_votes";
	private static final String SESSION_DISLIKES = "dn_votes";
	private static final String SESSION_VIEW_COUNT = "view_count";
	private static final String SESSION_IS_FREE = "is_free";
	private static final String SESSION_URL = "oh_url";
	private static final String SESSION_CREATED_AT = "oh_created_at";
	public static final String SESSION_ACTIVE = "oh_session_active";
	public static final String SESSION_DELETED = "oh_session_deleted";
	public static final String SESSION_TIME = "oh_session_time";
	public static final String SESSION_RATING = "session_rating";
	public static final String IS_SESSION_RATED = "is_session_rated";


	public static final String KEY_OFFICE_HRS_SESSION_RATED = "KEY_OH_SESSION_RATED";
	private static final String THUMBNAIL_URL = "thumbnail_url";
	private static final String DATE_PARSE_FORMAT = "yyyy-MM-dd";
	private static final String DATE_DISPLAY_FORMAT = "MMM dd, yyyy";
	private static final String FUTURE_DATE_DISPLAY_DAY_FORMAT = "EEE";
	private static final String FUTURE_DATE_DISPLAY_SUFFIX_FORMAT = ", MMM dd 'at' h:mm aa";
	private static final String SESSION_TS_FORMAT = "yyyy-MM-dd HH:mm";
	private static final String DURATION_FORMAT = "%02d:%02d:%02d";
	private static final String awsFolderName = "lsatmax";

	/**
	 * The start is the session date plus sessionTime in Los Angeles time, and the end is one hour
	 * later. Both are set only by the cursor constructor.
	 */
	private Date mSessionStartTime, mSessionEndTime;

	@Expose @SerializedName(SESSION_ID)
	private final int sessionID;

	@Expose @SerializedName(SESSION_NAME)
	private final String name;

	@Expose @SerializedName(SESSION_URL)
	private final String videoURL;

	@Expose @SerializedName(SESSION_IS_FREE)
	private final int isFreeInt;
	/**
	 * Derived as isFreeInt == 1, so any other stored value means not free.
	 */
	private final boolean isFree;

	@Expose @SerializedName(SESSION_CREATED_AT)
	private final String createdAt;

	@Expose @SerializedName(THUMBNAIL_URL)
	private final String thumbnailFileName;

	@Expose @SerializedName(SESSION_VIEW_COUNT)
	private final int viewCount;

	@Expose @SerializedName(SESSION_LIKES)
	private final int likeCount;

	@Expose @SerializedName(SESSION_ACTIVE)
	private final int active;

	@Expose @SerializedName(SESSION_DELETED)
	private final int deleted;

	/**
	 * Clock time in HH:mm form, or null; a null time makes the session start at midnight.
	 */
	@Expose @SerializedName(SESSION_TIME)
	private final String sessionTime;

	@Expose @SerializedName(SESSION_DISLIKES)
	private final int dislikeCount;

	@Expose @SerializedName(SESSION_DURATION)
	private final double duration;

	private final String displayDuration;

	/**
	 * A yyyy-MM-dd date that is used for saving, for the thumbnail folder and as the date part of
	 * the start time.
	 */
	@Expose @SerializedName(SESSION_DATE)
	private final String storageDate;

	private Set<Integer> tagIds;
	private ImageStorageManager storageManager;

	private String displayDate;
	private Date sessionDate;

	private String thumbnailLocalUrl;
	/**
	 * A session counts as upcoming while its end time has not passed, so a session in progress is
	 * both upcoming and live.
	 */
	private boolean isFutureSession, isLiveSession;

	public ImageStorageManager getStorageManager() {
		return storageManager;
	}

	public int getSessionID() {
		return sessionID;
	}

	public String getName() {
		return name;
	}

	public boolean isFree() {
		return isFree;
	}

	public int getIsFreeInt() {
		return isFreeInt;
	}

	public String getVideoURL() {
		return videoURL;
	}

	public double getDuration() {
		return duration;
	}

	public String getDisplayDate() {
		return displayDate;
	}

	public Date getDate() {
		return sessionDate;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public int getViewCount() {
		return viewCount;
	}

	public String getViewCountStr() {
		return String.valueOf(viewCount);
	}

	public String getDisplayDuration() {
		return displayDuration;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public boolean isFutureSession() {
		return isFutureSession;
	}

	public boolean isLiveSession() {
		return isLiveSession;
	}

	public Date getSessionStartTime() {
		return mSessionStartTime;
	}

	public Date getSessionEndTime() {
		return mSessionEndTime;
	}

	public String getThumbnailLocalUrl() {
		// Looked up from storage once and then cached; an empty result is looked up again on the
		// next call.
		if (TextUtils.isEmpty(thumbnailLocalUrl)) {
			thumbnailLocalUrl = storageManager.getImagePathFromStorage(thumbnailFileName);
		}

		return thumbnailLocalUrl;
	}

	public String getThumbnailRemoteURL(){
		// Dashes in the date become dots, so yyyy-MM-dd turns into a yyyy.MM.dd folder name,
		// followed by the thumbnail name with .png added.
		return "https://assets.example/"+awsFolderName+"/Office%20Hours/"+storageDate.replace('-','.')+"/"+thumbnailFileName+".png";
	}

	public String getThumbnailFileName() {
		return thumbnailFileName;
	}

	public boolean isAvailable(){
		// Free sessions are open to everyone; every other session needs the full-purchase flag
		// held by OfficeHoursManager.
		return isFree || OfficeHoursManager.isFullPurchaseStudent;
	}

	public Set<Integer> getTagIds() {
		return tagIds;
	}

	public void addTagId(Integer tagId){
		tagIds.add(tagId);
	}

	public boolean isSessionRated(Context context){
		// Rated sessions are kept in shared preferences as a set of session IDs written as
		// strings; the empty default means nothing has been rated.
		Set<String> sessionRatedSet = SharedPreferenceUtility.getSP(context).getStringSet(KEY_OFFICE_HRS_SESSION_RATED, new HashSet<String>());

		if(sessionRatedSet != null){
			return sessionRatedSet.contains(String.valueOf(sessionID));
		}

		return false;
	}

	/**
	 * Throws when the date column or the combined start time does not parse. The order of steps
	 * matters: checkIfFutureSession needs storageDate and sessionTime, the live check needs
	 * isFutureSession and the start time, and the upcoming display date needs the start time.
	 */
	public OfficeHoursSession(Cursor cursor, ImageStorageManager storageManager) throws Exception{
		this.sessionID = cursor.getInt(cursor.getColumnIndex(SESSION_ID));
		this.name = cursor.getString(cursor.getColumnIndex(SESSION_NAME));
		this.videoURL = cursor.getString(cursor.getColumnIndex(SESSION_URL));
		this.isFreeInt = cursor.getInt(cursor.getColumnIndex(SESSION_IS_FREE));
		this.isFree = isFreeInt == 1;
		this.createdAt = cursor.getString(cursor.getColumnIndex(SESSION_CREATED_AT));
		this.thumbnailFileName = cursor.getString(cursor.getColumnIndex(THUMBNAIL_URL));
		this.viewCount = cursor.getInt(cursor.getColumnIndex(SESSION_VIEW_COUNT));
		this.likeCount = cursor.getInt(cursor.getColumnIndex(SESSION_LIKES));
		this.active = cursor.getInt(cursor.getColumnIndex(SESSION_ACTIVE));
		this.deleted = cursor.getInt(cursor.getColumnIndex(SESSION_DELETED));
		int sessionTimeColumnIndex = cursor.getColumnIndex(SESSION_TIME);
		// A NULL column is kept as null so that checkIfFutureSession falls back to midnight.
		this.sessionTime = cursor.isNull(sessionTimeColumnIndex) ? null : cursor.getString(sessionTimeColumnIndex);
		this.dislikeCount = cursor.getInt(cursor.getColumnIndex(SESSION_DISLIKES));
		this.duration = cursor.getDouble(cursor.getColumnIndex(SESSION_DURATION));
		this.displayDuration = getDurationInDisplayFormat();

		SimpleDateFormat dateParseFormatter = new SimpleDateFormat(DATE_PARSE_FORMAT, Locale.getDefault());
		this.sessionDate = dateParseFormatter.parse(cursor.getString(cursor.getColumnIndex(SESSION_DATE)));
		if(this.sessionDate == null)
			throw new Exception("Session Date is null");
		this.storageDate = dateParseFormatter.format(sessionDate); // keeps the right format

		this.tagIds = new HashSet<>();
		this.storageManager = storageManager;

		this.checkIfFutureSession();

		this.isLiveSession = recheckIsLiveCondition();

		if(!isFutureSession) {
			SimpleDateFormat lsatDisplayDateFormat = new SimpleDateFormat(DATE_DISPLAY_FORMAT, Locale.getDefault());
			this.displayDate = lsatDisplayDateFormat.format(sessionDate);
		}
		else
			this.displayDate = parseFutureDisplayDate();
	}

	/**
	 * Builds the label for an upcoming session from a day word and a time suffix, measured against
	 * today's midnight. A dayDiff of 1 from Utility.daysBetween gives "Today", 2 gives "Tomorrow",
	 * and any other value gives the short weekday name. The suffix pattern then appends the month,
	 * the day and a clock time such as "at 3:00 PM".
	 */
	private String parseFutureDisplayDate(){
		Calendar c = new GregorianCalendar();
		c.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		Date startTime = c.getTime();

		int dayDiff = Utility.daysBetween(mSessionStartTime, startTime);
		String day;
		switch (dayDiff - 1){
			case 0:{
				day = "Today";
				break;
			}
			case 1:{
				day = "Tomorrow";
				break;
			}
			default:{
				SimpleDateFormat lsatDisplayDayFormat = new SimpleDateFormat(FUTURE_DATE_DISPLAY_DAY_FORMAT, Locale.getDefault());
				day = lsatDisplayDayFormat.format(mSessionStartTime);
				break;
			}
		}
		SimpleDateFormat timeDisplayFormat = new SimpleDateFormat(FUTURE_DATE_DISPLAY_SUFFIX_FORMAT, Locale.getDefault());
		String dateString = timeDisplayFormat.format(mSessionStartTime);
		return String.format(Locale.getDefault(),"%s%s", day,dateString);
	}

	/**
	 * Joins storageDate with sessionTime, or with 00:00 when the time is null, and parses the
	 * result as yyyy-MM-dd HH:mm in Los Angeles time. A value that does not parse throws
	 * ParseException.
	 */
	private void checkIfFutureSession() throws  Exception{
		SimpleDateFormat sessionTimeFormat = new SimpleDateFormat(SESSION_TS_FORMAT, Locale.getDefault());
		sessionTimeFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		String sessionStartDate = storageDate + " " + (this.sessionTime == null ? "00:00" :this.sessionTime);

		{ // parse session start time
			mSessionStartTime = sessionTimeFormat.parse(sessionStartDate);
			if(mSessionStartTime == null)
				throw new Exception("Session Start time is null with string: "+sessionStartDate);
		}

		{ // session ends one hour after start
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(mSessionStartTime);
			calendar.add(Calendar.HOUR_OF_DAY, 1);
			// Formatting and then parsing with the minute-precision pattern drops seconds, which
			// leaves the end exactly one hour after the start.
			mSessionEndTime = sessionTimeFormat.parse(sessionTimeFormat.format(calendar.getTime()));
		}
		// For example, a 14:00 start ends at 15:00 and stays upcoming until the Los Angeles clock
		// reaches 15:00.
		this.isFutureSession = isTimeAheadOfCurrLATime(mSessionEndTime, sessionTimeFormat);
	}

	/**
	 * Compares against the current time cut to whole minutes in the same format, so a time equal
	 * to the current minute counts as not ahead. A null formatter is replaced with a new Los
	 * Angeles one.
	 */
	private boolean isTimeAheadOfCurrLATime(Date time, SimpleDateFormat sessionTimeFormat) throws ParseException {
		if(sessionTimeFormat == null){
			sessionTimeFormat = new SimpleDateFormat(SESSION_TS_FORMAT, Locale.getDefault());
			sessionTimeFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		}
		Calendar c = Calendar.getInstance();
		Date currTime = sessionTimeFormat.parse(sessionTimeFormat.format(c.getTime()));
		return time.compareTo(currTime) > 0;
	}
	public boolean recheckIsLiveCondition(){
		try{
			// Live means upcoming and already started. With a 14:00 start, 14:00 through 14:59 are
			// live, because the current minute must have reached the start while the 15:00 end is
			// still ahead.
			this.isLiveSession = isFutureSession && !isTimeAheadOfCurrLATime(mSessionStartTime, null);
		}catch (ParseException e){
			isLiveSession = false;
		}
		return isLiveSession;
	}

	public boolean isFutureSessionStillValid(){
		try{
			// Recomputes the value from the end time against the current time, replacing the one
			// set at construction; a parse failure counts as ended.
			this.isFutureSession = isTimeAheadOfCurrLATime(mSessionEndTime, null);
		}catch (ParseException e){
			isFutureSession = false;
		}
		return isFutureSession;
	}

	/**
	 * Only the flag and the label change; isLiveSession keeps its last value until
	 * recheckIsLiveCondition runs.
	 */
	public void revertFutureSessionTraits(){
		this.isFutureSession = false;
		SimpleDateFormat lsatDisplayDateFormat = new SimpleDateFormat(DATE_DISPLAY_FORMAT, Locale.getDefault());
		this.displayDate = lsatDisplayDateFormat.format(sessionDate);
	}

	/**
	 * Writes only the JSON-mapped fields, so Gson-built and cursor-built instances save alike. It
	 * returns the session ID as a string when replace fails and an empty string on success.
	 */
	public String save(SQLiteDatabase db){
		ContentValues values = new ContentValues();
		values.put(SESSION_ID, sessionID);
		values.put(SESSION_NAME, name);
		values.put(SESSION_URL, videoURL);
		values.put(SESSION_IS_FREE, isFreeInt);
		values.put(SESSION_DATE, storageDate);
		values.put(SESSION_CREATED_AT, createdAt);
		values.put(THUMBNAIL_URL, thumbnailFileName);
		values.put(SESSION_DURATION, duration);
		values.put(SESSION_VIEW_COUNT, viewCount);
		values.put(SESSION_LIKES, likeCount);
		values.put(SESSION_DISLIKES, dislikeCount);
		values.put(SESSION_ACTIVE,active);
		values.put(SESSION_DELETED, deleted);
		// With no time, the column is left out, so the replaced row takes the column's default
		// rather than the earlier value.
		if(sessionTime != null){
			values.put(SESSION_TIME, sessionTime);
		}

		long result = db.replace(TABLE, null, values);
		return result == -1 ? ""+sessionID : "";
	}

	private String getDurationInDisplayFormat(){
		// The fraction is cut off and the sign dropped: 3725.9 gives 3725, which is 1 hour, 2
		// minutes and 5 seconds, shown as 01:02:05; -90 shows as 00:01:30.
		long dur = Math.abs(Double.valueOf(this.duration).longValue());
		long hour = dur / 3600;
		long minutes = (dur % 3600) / 60;
		long seconds = dur % 60;
		return String.format(Locale.getDefault(),DURATION_FORMAT, hour, minutes, seconds);
	}

	public String getContentDescription(){
		if(isAvailable()){
			if(this.isFutureSession)
				return this.name+" session is scheduled for "+getDisplayDate();
			else
				return this.name+" session, recorded on "+getDisplayDate()+" and viewed "+viewCount+" times.";
		}
		else
			return this.name+" session is locked. Buy one of our packages to get access. Tap to access the store.";
	}
}
