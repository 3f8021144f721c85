package com.daldevel.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.daldevel.util.APILogManager;
import com.daldevel.util.Constants;
import com.daldevel.util.Utility;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the purchased package ids in the purchases table, plus an in-memory set that mirrors that
 * table once it has been loaded.
 */
public class PurchasesDBUtil {

    public static final String TAG = "PurchasesDBUtil";
    public static final String TABLE = "purchases";
    static final String COLUMN_PACKAGE_ID = "package_ID";
    /**
     * Cached copy of the package_ID column. Null means it has not been read yet, so the next
     * getPurchasedPackages call reloads it from the table.
     */
    private static HashSet<Integer> purchasedPackages = null;

    /**
     * Reads the table on the first call only. Later calls return the same set instance, so ids
     * added by addPurchases and updateAllRecords show up in it.
     */
    public synchronized static HashSet<Integer> getPurchasedPackages(Context appContext) {
        if (purchasedPackages == null) {
            readPurchasedPackages(appContext);
        }

        return purchasedPackages;
    }

    /**
     * The new set is assigned before the query runs, so the cache is non-null even if the read
     * throws. It is not read again until deleteAllRecord clears it.
     */
    private static void readPurchasedPackages(Context appContext) {
        purchasedPackages = new HashSet<>();

        SQLiteDatabase db = DBUpdateUtil.getDBReader(appContext);

        try {
            Cursor packageIdCursor = db.rawQuery("SELECT " + COLUMN_PACKAGE_ID + " FROM " + TABLE, null);

            while (packageIdCursor.moveToNext()) {
                int packageId = packageIdCursor.getInt(0);
                purchasedPackages.add(packageId);
            }

            packageIdCursor.close();
        } catch (Exception err) {
            // Ignored; the set keeps whatever was read so far
        }
    }

    // Whether any of the full purchase packages 1, 2, 3 or 4 was bought
    public static boolean isFullPurchase(Context appContext) {
        //get db reader
        SQLiteDatabase db = DBUpdateUtil.getDBReader(appContext);
        // Count the purchased rows among the fixed package ids
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE
                + " WHERE " + COLUMN_PACKAGE_ID + " IN (1, 2, 3, 4)", new String[0]);
        // Stays false when the cursor returns no row.
        boolean full = false;
        // Check if any of them was purchased
        if (cursor.moveToFirst()) {
            // save this value to result
            full = cursor.getInt(0) > 0;
        }
        cursor.close();
        return full;
    }

    /**
     * delete everything from Purchases table. Finally, set the purchasedPackages to null.
     */
    public static void deleteAllRecord(Context appContext) {
        // Get the database object
        SQLiteDatabase db = DBUpdateUtil.getDBReader(appContext);
        // Delete all the purchases
        db.execSQL("delete FROM " + TABLE);
        // Drop the cached set so it is read again
        purchasedPackages = null;
    }

    /**
     * Each id is written with replace, so an id already in the table does not fail as a duplicate.
     * An element that is not a number is logged under errorType and skipped, and the rest are
     * still written. The transaction is marked successful even when some ids failed.
     */
    public static void addPurchases(Context appContext, JsonArray ids, APILogManager.ErrorType errorType) {
        // Loads the cache first, so the set is non-null and already holds the stored ids before
        // this batch is added.
        purchasedPackages = getPurchasedPackages(appContext);

        // Open the database
        SQLiteDatabase db = DBUpdateUtil.getDBWriter(appContext);
        // Start the transaction
        db.beginTransaction();
        // Create the values object to put values in
        ContentValues values = new ContentValues();
        // Loop through all the ids
        for (JsonElement id : ids) {
            try {
                // Get the id
                int packageID = id.getAsInt();
                // Add them to the values object
                values.put(PurchasesDBUtil.COLUMN_PACKAGE_ID, packageID);
                // Execute the insertion
                db.replace(PurchasesDBUtil.TABLE, null, values);

                // Keeps the cache in step with the row just written.
                purchasedPackages.add(packageID);
            } catch (Exception e) {
                APILogManager.getManager().logError(appContext, errorType,
                        "Error adding purchase: " + id);
            }
        }
        // Notify we're successful
        db.setTransactionSuccessful();
        // Commit all the insertions immediately
        db.endTransaction();
    }


    /**
     * Inserts only ids that are not already in the table.
     */
    public static void updateAllRecords(JSONArray array, Context context) {
        // Update PurchaseUtil.purchasedPackages
        PurchasesDBUtil.purchasedPackages = getPurchasedPackages(context);
        // Get a writer object to the SQLite database
        SQLiteDatabase db = DBUpdateUtil.getDBWriter(context);

        try {
            // Start the transaction
            db.beginTransaction();
            //loop through the array of package ids
            for (int i = 0; i < array.length(); i++) {
                // Create a container to store values into
                ContentValues packageID = new ContentValues();
                // The id getting inserted
                int id;
                try {
                    // Gets the i-th value as an Int
                    id = array.getInt(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Stops at the first element that is not an integer. Later elements are not
                    // read, but inserts made before it still commit, because the loop ends
                    // normally.
                    break;
                }

                // Check for id uniqueness
                boolean allUnique = valueIsUnique(context, id);
                if (allUnique) {
                    // Prepares a row of insertion

                    packageID.put(COLUMN_PACKAGE_ID, id);
                    // Insert a row of data
                    db.insert(TABLE, null, packageID);
                    purchasedPackages.add(id);
                }
            }
            // Reached only when nothing threw. Otherwise endTransaction in finally rolls back
            // every insert made by this call.
            db.setTransactionSuccessful();
        } catch (SQLException err) {
            Log.e("LS+PurchasesDBUtil", "SQLException with non-unique id " + COLUMN_PACKAGE_ID );
        } catch (Exception err) {
            Log.e("LS+PurchasesDBUtil", "Exception with  " + COLUMN_PACKAGE_ID );
        } finally {
            // Commit all the data!!
            db.endTransaction();
        }
    }

    /**
     * True when no row holds this package id, so inserting it will not create a second row for the
     * same id.
     */
    private static boolean valueIsUnique(Context context, int id) {
        int count = 0;
        // Get a writer object
        SQLiteDatabase db = DBUpdateUtil.getDBWriter(context);
        Cursor cursor = null;
        try {
            // Make the query
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + COLUMN_PACKAGE_ID + " = ?",
                    new String[]{String.valueOf(id)});
            // If got at least one result
            if (cursor.moveToFirst()) {
                // Get the value
                count = cursor.getInt(0);
            }
        } finally {
            // Close the cursor
            if (cursor != null) {
                cursor.close();
            }
        }

        return count == 0; // if count = 0, then they are unique
    }

    /**
     * Always returns true, whatever updateAllRecords managed to store.
     */
    public static boolean savePackage(JSONArray array, Context context) {
        updateAllRecords(array, context);
        return true;
    }

    /**
     * True when at least one stored package id is in Constants.paidPackageIds. With isBarMax and
     * includeAccessories, package 10500 also counts.
     */
    public static boolean isFullCourseStudent (Context context, boolean includeAccessories) {
        // Get a reader object
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        // See the list of the paid packages as a comma separated string
        String fullCoursePackageList = TextUtils.join(",", Constants.paidPackageIds);

        String query;
        if (Utility.isBarMax() && includeAccessories) {
            // Appended to the comma-joined list, so paid ids 1 and 2 give "1,2, 10500".
            fullCoursePackageList += ", 10500";

            query = "SELECT count(*) FROM %s WHERE %s in (%s)";
            // Query the package id
            query = String.format(query, TABLE, COLUMN_PACKAGE_ID, fullCoursePackageList);
        } else {
            // Prepare the query
            query = "SELECT count(*) FROM %s WHERE %s in (%s)";
            // Query the package id
            query = String.format(query, TABLE, COLUMN_PACKAGE_ID, fullCoursePackageList);
        }

        // Run the count query
        Cursor cursor = db.rawQuery(query, null);

        // If something is returned, then user was full course student
        if (cursor.moveToFirst()) {
            // get the value from query
            int count = cursor.getInt(0);
            // check if something was returned and close the cursor
            if (count > 0) {
                // Closed here because the return skips the close below.
                cursor.close();
                return true;
            }
        }
        cursor.close();

        return false;
    }

}
