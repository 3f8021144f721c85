/*
 * Maps a row of the reading table between the JSON fields that Gson reads through @Expose and
 * @SerializedName and the SQLite columns of the same names. The Reading entry object writes itself
 * with replace as a ContentUpdateManager.DBEntryObject.
 */
package com.daldevel.util.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.Utility;

public class PassagesDBUtil {

	public static final String TAG = "PassagesDBUtil";

	public static final String TABLE = "reading";

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_PASSAGE = "passage";
	public static final String COLUMN_SETUP_INFO = "setup_info";
	public static final String COLUMN_CAT_ID = "cat_id";

	public static class Reading extends ContentUpdateManager.DBEntryObject {
		@Expose
		@SerializedName(COLUMN_ID)
		Integer id;

		@Expose
		@SerializedName(COLUMN_PASSAGE)
		String passage;

		@Expose
		@SerializedName(COLUMN_SETUP_INFO)
		String setupInfo;

		@Expose
		@SerializedName(COLUMN_CAT_ID)
		Integer catID;

		/**
		 * SQLite replace overwrites any row that conflicts on a key and returns the new row id, or
		 * -1 on error. cat_id is written only under BarMax.
		 */
		@Override
		public long replace(SQLiteDatabase dbHandler) throws RuntimeException {

			ContentValues contentValues = new ContentValues();
			contentValues.put(COLUMN_ID, id);
			contentValues.put(COLUMN_PASSAGE, passage);
			contentValues.put(COLUMN_SETUP_INFO, setupInfo);
			if(Utility.isBarMax())
				contentValues.put(COLUMN_CAT_ID, catID);

			return dbHandler.replace(TABLE, null, contentValues);
		}

		@Override
		public String getDescription() {
			return "Reading";
		}
	}
}
