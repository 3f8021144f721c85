package com.daldevel.util.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.daldevel.util.SharedPreferenceUtility;

/**
 * Static accessors that all go through the shared helper singleton.
 */
public class DBUpdateUtil {

	private static final String TAG = "DB UPDATE UTIL";

	/*
	 * Returns a DB reader
	 */
	public static SQLiteDatabase getDBReader(Context context){

		return CustomDatabaseHelper.getCustomDatabaseHelper(context).getReadableDatabase();
	}

	/*
	 * Returns a DB writer
	 */
	public static SQLiteDatabase getDBWriter(Context context){

		return CustomDatabaseHelper.getCustomDatabaseHelper(context).getWritableDatabase();
	}

	/*
	 * Sql query to run
	 */
	public static void runSQLQueries(Context context, String[] sqlQueries){
		// A failing statement is logged and skipped. The transaction is still marked successful,
		// so the other statements commit.
		SQLiteDatabase db = getDBReader(context);

		db.beginTransaction();
		for(String query : sqlQueries){
			try{
				db.execSQL(query);
			}catch(SQLException e){
				Log.e(TAG, "Error running sql queries");
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

    /**
     *
     * @param context Contexts from which the shared pref comes from
     * @param sharedPrefID ID of the shared preference to be set
     */
    public static void setBooleanSharedPref(Context context, String sharedPrefID){
        SharedPreferences.Editor spEditor = SharedPreferenceUtility.getSPEditor(context);
        spEditor.putBoolean(sharedPrefID, true);
        // apply() queues the write to disk asynchronously and returns at once.
        spEditor.apply();
    }


    /**
     *
     * @return True or false based on whether or not the entries count matches
     * the parameter expected count
     */
    public static boolean checkEntryCount(Context context,
                                          String sqlStatement, int entryCountExpected){

        Cursor cursorQuery = null;

        try{
            cursorQuery = DBUpdateUtil.getDBReader(context)
                .rawQuery(sqlStatement, null);
        }catch(Exception e){
            Log.e(TAG, "Error running query: " + sqlStatement);
        }

        // A query that throws counts as -1. So the result is true only when the query ran and its
        // row count matches, or when -1 was expected.
        int count = cursorQuery == null ? -1 : cursorQuery.getCount();
        if(cursorQuery != null){
            cursorQuery.close();
        }

        return count == entryCountExpected;
    }
}
