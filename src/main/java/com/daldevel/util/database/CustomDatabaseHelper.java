/*
 * Keeps one SQLite file that ships in the app assets and imports JSON content into it. The
 * constructor copies the asset to the app's database path when no file is there yet, so
 * SQLiteOpenHelper later opens a prefilled database. Version changes go through onUpgrade, which
 * chains DatabaseUpgradeHelper steps and per-version asset scripts. The static saveContent reads a
 * JSON "content" array and checks, row by row, whether each key already exists. It queues rows
 * into insert or update batches of up to 100, runs each batch in a transaction on the shared
 * writer from DBUpdateUtil, and posts progress counts to a Handler.
 */
package com.daldevel.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.daldevel.util.Utility;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomDatabaseHelper extends SQLiteOpenHelper {

    public static final String ID = "id";

    public static final String TAG = "CustomDatabaseHelper";

    /**
     * Lazily created by the synchronized getter and shared by every DBUpdateUtil reader and
     * writer. It keeps the context from the first call.
     */
    private static CustomDatabaseHelper cdHelper;

    /**
     * Kept so that onUpgrade can pass it to the upgrade helpers, which read asset scripts and log
     * errors through it.
     */
    private final Context context;

	/**
	 * Database Name (Source Database) obtained from where the database needs to
	 * be developed and name of the developed DB
	 */
	private static final String DATABASE_NAME = "testmax2";

	/**
	 * Database Version
	 *
	 * Note: If any upgrade is needed to be run, then the version needs to be
	 * changed in order to trigger the onUpgrade method
	 */
	public static final int DATABASE_VERSION = 22;

	public CustomDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		this.context = context;
		// The copy happens here, before anything calls getReadableDatabase or getWritableDatabase.
		// The helper then opens the copied file, and that file's stored version decides whether
		// onUpgrade runs.
		boolean dbexist = checkDatabase(context);
		if (!dbexist) {
			copyDatabase(context);
		}
	}

	/*
	 * Returns a singleton instance of CustomDatabaseHelper
	 */
	public static synchronized CustomDatabaseHelper getCustomDatabaseHelper(Context context) {
		// Synchronized so that two threads calling at once cannot each build a helper and both run
		// the asset copy.
		if (cdHelper == null) {
			cdHelper = new CustomDatabaseHelper(context);
		}
		return cdHelper;
	}

	/*
	 * Creates a new, non-shared instance; prefer the singleton getter
	 */
	public static CustomDatabaseHelper getCustomDatabaseHelper(Context context, int oldVersion) {
		// oldVersion is ignored. Each call builds a separate helper that is not cached, and it
		// still copies the asset if the file is missing.
		return new CustomDatabaseHelper(context);
	}

	/**
	 * paramsJson lists the JSON keys, which are also the column names, and paramsJson[0] is the
	 * key column. It returns false when "content" is missing or a batch fails. Batches already
	 * committed stay in the table.
	 */
	public static boolean saveContent(JSONObject jsonObject, String[] paramsJson,
			Context context,
			String tableName, Handler mHandler) {

		// INFO Variable declaration section
		// Stores values retrieved from JSON Content
		String[] values = new String[paramsJson.length]; // Values to assign to
												// db corresponding to
												// paramsJson
		// Needed for batch updating and batch inserting
		ArrayList<ContentValues> cvObtainedValues; // All content values queried
										// to be inserted

		// DB Handles
		SQLiteDatabase dbWriter = DBUpdateUtil.getDBWriter(context);

		// Needed to update the content db value corresponding to the paramsJson
		ContentValues cv;

		JSONArray jArray = null;
		try {
			// Without a "content" array nothing touches the database.
			jArray = jsonObject.getJSONArray("content");
		} catch (JSONException e) {
			Log.e("LS+CustomDatabaseHelper","Failed to get the content from " + tableName);
			return false;
		}

		int iCntInsert = 0, iCntUpDate = 0;

		cvObtainedValues = new ArrayList<>(128);
		ArrayList<ContentValues> cvUpdateValues = new ArrayList<>(128);

		JSONObject c = null;
		for (int i = 0; i < jArray.length(); i++) {
			try {
				c = jArray.getJSONObject(i);

			} catch (JSONException e) {
				Log.e("LS+CustomDatabaseHelper","Failed to get the data from content in "
						+ tableName);
			}

			cv = new ContentValues();

			String stringValue = null;
			for (int j = 0; j < paramsJson.length; j++) {

				try {
					// The values array is reused for every row. Resetting to null means a key
					// missing from this row stores null, not the previous row's value.
					stringValue = null;
					if(c.has(paramsJson[j]))
						stringValue = c.getString(paramsJson[j]);
					values[j] = stringValue;
				} catch (JSONException e) {
					Log.e("LS+CustomDatabaseHelper","Failed to get the value from object in "
							+ tableName);
					e.printStackTrace();
				}
			}

			// Complex Query Checks to see if there is a unique id + other
			// condition
			String query = null;
			String[] args = null;
			int count = -1;
			Cursor c1 = null;
			try {
				// Counts existing rows with the same key, bound through "?". For example,
				// paramsJson {"id","name"} and a row with id 5 give "SELECT COUNT(*) FROM t WHERE
				// id = ?" with the args ["5"].
				query = "SELECT COUNT(*) FROM " + tableName + " WHERE " + paramsJson[0]
						+ " = " + "?";
				args = new String[]{values[0] + ""};

				// question_type rows are matched on the first two columns together.
				if(tableName.equalsIgnoreCase("question_type")){
					query = "SELECT COUNT(*) FROM " + tableName + " WHERE " + paramsJson[0]
							+ " = " + "?" + " AND "  + paramsJson[1]+ " = ?";
					args = new String[]{values[0] + "", values[1] + ""};
				}

				// For flashcards when Utility.isBarMax() holds, the second key column is matched
				// against FlashcardsDbUtil.courseIdDonwloading, not against the row's own value.
				if (Utility.isBarMax()) {
					if (tableName.equalsIgnoreCase("flashcards")) {
						query = "SELECT COUNT(*) FROM " + tableName + " WHERE " + paramsJson[0]
								+ " = " + "?" + " AND "  + paramsJson[1]+ " = ?";
						args = new String[]{values[0] + "", FlashcardsDbUtil.courseIdDonwloading + ""};
					}
				}

				c1 = dbWriter.rawQuery(query, args);
				if (c1.moveToFirst()) {
					count = c1.getInt(0);
				}

			} finally {
				if (c1 != null) {
					c1.close();
				}
			}

			// Every paramsJson column is put, so an update also writes null over any column that
			// the JSON row lacked.
			for(int k = 0; k < paramsJson.length; k++){
				cv.put(paramsJson[k], values[k]);
			}

			// Queues up content values to be later used for batching
			if (count == 0) {
				cvObtainedValues.add(cv);
				iCntInsert++;

			} else {
				cvUpdateValues.add(cv);
				iCntUpDate++;
			}

			// Batches are flushed at 100 and cleared only after success. For example, 250 new rows
			// run as 100, 100, then the final 50 after the loop.
			if (iCntInsert >= 100) {
				if (!insertAllupdates(cvObtainedValues, context, tableName, mHandler)) {
					return false;
				}
				cvObtainedValues.clear();
				iCntInsert = 0;
			}

			if(iCntUpDate >= 100){
				if(!updateAllChanges(cvUpdateValues,
						context, tableName, paramsJson, mHandler)){
					return false;
				}
				iCntUpDate = 0;
				cvUpdateValues.clear();
			}
		}
		// Flushes the rows that remain after the loop, which is fewer than 100 per list.
		if (iCntInsert > 0) {
			if (!insertAllupdates(cvObtainedValues, context, tableName, mHandler)) {
				return false;
			}
			cvObtainedValues.clear();
		}

		if(iCntUpDate > 0){
			if(!updateAllChanges(cvUpdateValues,
					context, tableName, paramsJson, mHandler)){
				return false;
			}
            cvUpdateValues.clear();
		}
		return true;
	}

	/**
	 * Runs the whole list in one transaction, using the same key matching as the count query in
	 * saveContent. Any exception skips setTransactionSuccessful, so the whole batch is rolled back
	 * and false is returned.
	 */
	private static boolean updateAllChanges(
			ArrayList<ContentValues> cvUpdateValues,
			Context context, String tableName, String[] paramsJson, Handler mHandler){

		String whereClause = "";
		SQLiteDatabase dbWriter = DBUpdateUtil.getDBWriter(context);
		// Starts non-null so that the catch block can log whereArgs[0] even if no row was reached.
		String whereArgs[] = {"empty"};

		try{
			dbWriter.beginTransaction();
			ContentValues cv;
			int count = 0;
			for(Iterator<ContentValues> iterator = cvUpdateValues.iterator(); iterator.hasNext();){
				cv = iterator.next();
				whereClause = paramsJson[0] + " = ?";
				whereArgs = new String[]{cv.get(paramsJson[0]) + ""};

				if(tableName.equalsIgnoreCase("question_type")){
					whereClause = paramsJson[0] + " = ? AND " + paramsJson[1] + " = ?";
					whereArgs = new String[]{cv.get(paramsJson[0]) + "", cv.get(paramsJson[1]) + ""};
				}

				if (Utility.isBarMax()) {
					if (tableName.equalsIgnoreCase("flashcards")) {
						whereClause = paramsJson[0] + " = ? AND " + paramsJson[1] + " = ?";
						whereArgs = new String[]{cv.get(paramsJson[0]) + "", FlashcardsDbUtil.courseIdDonwloading + ""};
					}
				}

				dbWriter.update(tableName,
								cv, whereClause, whereArgs);

				count++;

				// Posts what=100 after each 100 updates, then the remainder. A full batch of 100
				// from saveContent therefore sends 100 and then 0. mHandler must be non-null.
				if(count % 100 == 0){
					Message msg = Message.obtain();
					msg.what = count;
					mHandler.sendMessage(msg);
					count = 0;
				}
			}

			Message msg = Message.obtain();
			msg.what = count;
			mHandler.sendMessage(msg);

			dbWriter.setTransactionSuccessful();
		}catch(SQLException e){
			e.printStackTrace();
			Log.e("LS+CustomDatabaseHelper","Where clause: " + whereClause);
			Log.e("LS+CustomDatabaseHelper","Where arg0: " + whereArgs[0]);
			if(tableName.equalsIgnoreCase("question_type")){
				Log.e("LS+CustomDatabaseHelper","Where arg1: " + whereArgs[1]);
			}
			Log.e("LS+CustomDatabaseHelper","update SQLException with non-unique id in" + " " + tableName);
			return false;
		}catch(Exception e){
			Log.e("LS+CustomDatabaseHelper","Exception in" + " " + tableName);
			return false;
		}finally{
			// Commits if the transaction was marked successful and rolls back otherwise, on every
			// exit path.
			dbWriter.endTransaction();
		}

		return true;
	}

	/**
	 * Same transaction and progress pattern as updateAllChanges, but each ContentValues is
	 * inserted as a new row.
	 */
	private static boolean insertAllupdates(ArrayList<ContentValues> cvObtainedValues,
			Context context, String tableName,
			Handler mHandler){

		SQLiteDatabase dbWriter = DBUpdateUtil.getDBWriter(context);

		// After population of cv is done, insert into db
		try {

            dbWriter.beginTransaction();
            int count = 0;
            ContentValues cv;
            for (Iterator<ContentValues> iterator = cvObtainedValues
                    .iterator(); iterator.hasNext(); ) {
                cv = iterator.next();
                dbWriter.insert(tableName, null, cv);
                count++;

                if (count % 100 == 0) {
                    Message msg = Message.obtain();
                    msg.what = count;
                    mHandler.sendMessage(msg);
                    count = 0;
                }
            }

            Message msg = Message.obtain();
            msg.what = count;
            mHandler.sendMessage(msg);

            dbWriter.setTransactionSuccessful();

        } catch (SQLException e) {
			Log.e("LS+CustomDatabaseHelper","Insert SQLException with non-unique id in"
					+ " " + tableName);
			return false;
		} catch (Exception e) {
			Log.e("LS+CustomDatabaseHelper","Exception in" + " " + tableName);
			return false;
		} finally {
            dbWriter.endTransaction();
        }
        return true;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled.
	 * 
	 * */
	private void copyDatabase(Context myContext) {

		byte[] buffer = new byte[1024];// 1KB (1024)
		InputStream myInput = null;
		OutputStream myOutput = null;
		File file = null;
		boolean copied = false;

		try {
			// ## Open a stream to read the bundled DB from the assets
			myInput = myContext.getAssets().open(DATABASE_NAME);

			// Uses the same path that checkDatabase checks and that SQLiteOpenHelper opens for
			// DATABASE_NAME.
			String fullPathToDB = new ContextWrapper(myContext.getApplicationContext()).getDatabasePath(DATABASE_NAME).toString();

			file = new File(fullPathToDB);
			// FileOutputStream needs the databases directory to exist. mkdir creates only that
			// last level.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdir();
			}
			myOutput = new FileOutputStream(fullPathToDB);

			// ## Transfer bytes from the input file to the output file
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.close();
			myOutput.flush();
			myInput.close();
			copied = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(myOutput);
			closeQuietly(myInput);
			// Removes a partial copy, so that checkDatabase on the next launch does not take it as
			// complete and skip the copy.
			if (!copied && file != null) {
				file.delete();
			}
		}
	}

	/**
	 * Accepts null and swallows IOException, so cleanup in a finally block cannot throw.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recurses into every asset entry under path. An empty listing ends a branch, and any
	 * IOException makes the whole walk return false.
	 */
	private boolean listAssetFiles(String path,
			AssetManager assetManager) {
		try {
			String [] list = assetManager.list(path);
			if (list.length > 0) {
				// This is a folder
				for (String file : list) {
					if (!listAssetFiles(path + "/" + file, assetManager))
						return false;
				}
			}

		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/*
	 * Check to see if the database exists on the application
	 */
	private boolean checkDatabase(Context myContext) {
		try {
			// ## Gets the DB path using the context's path and the database
			// name given
			String fullPathToDB = new ContextWrapper(myContext.getApplicationContext()).getDatabasePath(DATABASE_NAME).toString();

			return new File(fullPathToDB).exists();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Left empty because the tables come from the copied asset file.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.e(TAG, "#### onUpgrade called oldVersion:"+oldVersion+", newVersion:" + newVersion); // For checking purposes

        // Cases fall through, so each older version runs every later hard-coded step until
        // newVersion matches.
        switch (oldVersion) {
            case 1:
                DatabaseUpgradeHelper.upgradeDatabaseVersionOneToTwo(context, db);

                if (newVersion == 2) break;
			case 2:
			    DatabaseUpgradeHelper.upgradeDatabaseVersionTwoToThree(context, db);

				if (newVersion == 3) break;
			case 3:
                DatabaseUpgradeHelper.upgradeDatabaseVersionThreeToFour(context, db);
                // The script loop below starts from oldVersion, so it is set to 4 here after the
                // 3-to-4 step.
                oldVersion = 4;

                if (newVersion == 4) break;
            default:
                // Applies one asset script per version. For example, going from 4 to 6 runs
                // from_4_to_5.sql and then from_5_to_6.sql, through executeSQLScript.
                for (int version = oldVersion; version < newVersion; ++version) { // Script-based upgrades, one step at a time
                    String fileName = DatabaseUpgradeHelper.SCRIPT_FOLDER_PATH +
                            String.format(Locale.US,"from_%d_to_%d.sql", version, version + 1);
                    DatabaseUpgradeHelper.executeSQLScript(this.context, db, fileName);
                }
        }
	}
}
