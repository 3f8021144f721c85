/*
 * Runs schema and data upgrades for CustomDatabaseHelper.onUpgrade, either from SQL strings held
 * in code or from asset scripts under sql_upgrade/. Each group of statements runs in its own
 * transaction through runSQLQueries. An SQLException rolls back only that group and is logged
 * through APILogManager, not thrown. executeSQLScript splits a script into such groups at lines
 * starting with "--T". The numbered upgrade methods pick a source according to Utility.isBarMax()
 * or Utility.isLsatMax().
 */
package com.daldevel.util.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.daldevel.util.APILogManager;
import com.daldevel.util.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

class DatabaseUpgradeHelper
{
    /**
     * Also used by CustomDatabaseHelper to build script names such as
     * "sql_upgrade/from_4_to_5.sql".
     */
    final static String SCRIPT_FOLDER_PATH = "sql_upgrade/";

	private static final String TAG = "DATABASE_UPGRADE_HELPER";

	/*
	 * Executes the sql queries
	 */
	private static void runSQLQueries(Context context, SQLiteDatabase db,
	                                  ArrayList<String> sqlQueries, String updateName){

		// The first failing statement stops the loop. Because setTransactionSuccessful is then
		// skipped, endTransaction undoes every statement of this group.
		db.beginTransaction();

		try{
			for(String query : sqlQueries){
				db.execSQL(query);
			}

			db.setTransactionSuccessful();
		}
		catch (SQLException e){
			APILogManager.getManager().logError(context,APILogManager.ErrorType.DBUpgradeHelper, updateName +" Error : "+ e.toString());
		}

		db.endTransaction();
	}

	private static void runSQLQueries(Context context, SQLiteDatabase db,
	                                  String[] sqlQueries, String updateName){

		runSQLQueries(context, db, new ArrayList<>(Arrays.asList(sqlQueries)),updateName);
	}

	static void executeSQLScript(Context context, SQLiteDatabase db, String fileName)
    {
		if (TextUtils.isEmpty(fileName)) {
            APILogManager.getManager().logError(context,APILogManager.ErrorType.DBUpgradeHelper,"Filename for sql upgrade is empty");
            return;
        }

        // Strips the folder so that errors are logged under names like "from_4_to_5.sql".
        String upgradeName = fileName.replace(SCRIPT_FOLDER_PATH, "");
        BufferedReader in = null;

		try
        {
            AssetManager assetManager = context.getAssets();
            in = new BufferedReader(new InputStreamReader(assetManager.open(fileName)));

            // do reading, usually loop until end of file reading
            String line;
            StringBuilder sqlBuffer = new StringBuilder();

            ArrayList<ArrayList<String>> commitsList = new ArrayList<>();
            ArrayList<String> transaction = new ArrayList<>();

            while ((line = in.readLine()) != null)
            {
                if (line.trim().isEmpty())
                    continue;

                // A "--T" line closes the current group and starts a new one. A "--T" before any
                // statement adds an empty group, which runs with nothing to do.
                if (line.startsWith("--T")) // New transition
                {
                    commitsList.add(transaction);
                    transaction = new ArrayList<>();
                }
                else // reconstruct command line by line
                {
                    // Statements may span lines. Lines are joined until one ends with ";". For
                    // example, "CREATE TABLE a(" followed by "x);" becomes one statement.
                    sqlBuffer.append(line).append("\n");

                    if (line.endsWith(";")) // after end of every SQL command
                    {
                        transaction.add(sqlBuffer.toString());
                        sqlBuffer = new StringBuilder();
                    }
                }
            }

            //add the last one
            commitsList.add(transaction);

            // Groups run in file order, each committed separately, so groups before a failing one
            // stay applied.
            for (ArrayList<String> commitTransaction : commitsList)
            {
                runSQLQueries(context, db, commitTransaction, upgradeName);
            }

        }
        catch (IOException e)
        {
            // Also reached for any other read error, not only a missing asset.
            APILogManager.getManager().logError(context,APILogManager.ErrorType.DBUpgradeHelper,"Resource file: " + fileName + " for sql upgrade not found");
        }
        catch(Exception e)
        {
            APILogManager.getManager().logError(context,APILogManager.ErrorType.DBUpgradeHelper,"Error in sql upgrade: " + e.toString());
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
	}

	/*
 	 * Upgrade code: Add SQL below
	 */

    static void upgradeDatabaseVersionOneToTwo(Context context, SQLiteDatabase db) {
        // Does nothing unless Utility.isBarMax() holds.
        if (Utility.isBarMax()) {
            runSQLQueries(context, db, SQLScriptHelper.getScriptForOfficeHrsTablesCreate(), "1_to_2");
        }
    }

    static void upgradeDatabaseVersionTwoToThree(Context context, SQLiteDatabase db) {
        if (Utility.isBarMax()) {
            executeSQLScript(context, db, SCRIPT_FOLDER_PATH +"from_2_to_3.sql");
        }
    }


    static void upgradeDatabaseVersionThreeToFour(Context context, SQLiteDatabase db) {
        // Each flavour takes its own path: SQL held in code for isLsatMax, and an asset script for
        // isBarMax.
        if (Utility.isLsatMax()) {
            runSQLQueries(context, db, getSQLQueriesVersionThreeToFourLSATMax(), "3_to_4");
        } else if (Utility.isBarMax()) {
            executeSQLScript(context, db, SCRIPT_FOLDER_PATH +"from_3_to_4.sql");
        }
    }

    /**
     * The result is a single multi-row INSERT statement, so runSQLQueries treats all five rows as
     * one statement in one transaction.
     */
    private static String[] getSQLQueriesVersionThreeToFourLSATMax() {
        return new String[]{
                "INSERT INTO 'packages' ('id', 'name', 'type', 'description', 'price') VALUES "
                        + "('77100', '10 Prep Tests', 'Prep Tests 78-87', 'Save $10', '89.0'),"
                        + "('77101', '17 Prep Tests', 'Prep Tests 71-87', 'Save $20', '150.0'),"
                        + "('77102', '27 Prep Tests', 'Prep Tests 61-87', 'Save $45', '225.0'),"
                        + "('77103', '37 Prep Tests', 'Prep Tests 51-87', 'Save $70', '300.0'),"
                        + "('77104', 'All 87 Prep Tests', 'Prep Tests 1-87', 'Save $420', '450.0');"
        };
    }

}
