/*
 * Reads store package data from the SQLite menus, packages and purchases tables through the reader
 * from DBUpdateUtil, and shapes the rows into a JSONArray, a HashMap or a SparseArray for callers.
 * getPackageDetails turns a menu key into its parent section, then calls runPackageQuery, which
 * passes matching rows to addObject. These three methods pass values through static fields, so one
 * call's values stay there until a later call overwrites them. Package is a Gson-mapped row that
 * writes itself back with replace. The lower half keeps expired-package IDs, the expired package
 * to display and the max-access expiry string in SharedPreferences; saveExpiredPkgsFromServer
 * merges server results into the saved ID set.
 */
package com.daldevel.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.daldevel.model.ExpiredPackage;
import com.daldevel.util.APILogManager;
import com.daldevel.util.Constants;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDBUtil {
    public static final String TAG = "StoreDBUtil";

    /**
     * Table and column names are concatenated into the raw SQL below; the id, name, description
     * and price names also serve as JSON keys in addObject and getTokenPackages.
     */
    public static final String
            TABLE_MENUS = "menus",
            TABLE_PACKAGES = "packages",
            TABLE_PURCHASES = "purchases",
            COLUMN_ID = "id",
            COLUMN_NAME = "name",
            COLUMN_MENUTEXT = "menutext",
            COLUMN_SECTION = "section",
            COLUMN_PARENTMENU = "parentmenu",
            COLUMN_DESCRIPTION = "description",
            COLUMN_PRICE = "price";

    /**
     * package_id is read from the purchases table in doesPackageExists; type is the packages
     * column filtered by the values 'exam', 'support', 'course' and 'question_set' in the queries
     * below.
     */
    private static final String
            COLUMN_PACKAGE_ID = "package_id",
            COLUMN_PACKAGE_TYPE = "type";

    public static final String
            MENUTEXT_PRICE = "menutext_price",
            MENUTEXT_ID = "menutext_id",
            MENUTEXT_DESCRIPTION = "menutext_description",
            MENUTEXT_TITLE = "menutext_title",
            SECTION_PRICE = "section_price",
            SECTION_ID = "section_id",
            SECTION_DESCRIPTION = "section_description",
            SECTION_TITLE = "section_title";

    /**
     * Scratch values for getPackageDetails: section and menutextField come from the parent menu
     * row and feed the two runPackageQuery calls. They are only assigned when that row exists.
     */
    private static String menutextField, section;
    private static String parentMenu;

    /**
     * Scratch values written by addObject for each row, just before they are copied into a
     * JSONObject.
     */
    private static String price;
    private static String description;
    private static String id;
    private static String name;

    /**
     * For a non-exam key, finds the menu rows whose menutext equals key, takes the first
     * parentmenu other than "0", then queries packages for that parent's section and menutext, so
     * at most two objects are returned. For an exam key, returns every 'exam' package whose name
     * starts with the key. Returns null when every matching menu row has parentmenu "0".
     */
    public static JSONArray getPackageDetails(Context context, String key, boolean isExam) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        JSONArray jsonArr = new JSONArray();
        Cursor cursor = null; // this is the result of query that contain the ID of the parent section
        // Reset so that the null check after the loop means "no menu row matched" rather than a
        // value left over from an earlier call.
        parentMenu = null;

        if (!isExam) { // if not a module test

            // read the menus table to get the parentmenu value that is part of the key
            Cursor cursorMenus = db.rawQuery("SELECT parentmenu FROM " + TABLE_MENUS + " WHERE " +
                    COLUMN_MENUTEXT + " =?", new String[]{key});

            // get the parent menu and keep looping 'till you find ID != 0
            while (cursorMenus.moveToNext()) {
                // The loop stops at the first non-"0" value. With rows "0" then "12", parentMenu
                // ends as "12". With rows "0" and "0", it ends as "0" and the method returns null
                // below.
                parentMenu = cursorMenus.getString(cursorMenus.getColumnIndex(COLUMN_PARENTMENU));
                // Get the last valid ID of parent
                if(!parentMenu.equals("0"))
                    break;
            }

            // With no menu row, the key itself is treated as a package name and matched directly.
            if (parentMenu == null) { // no menu entry found for the key
                runPackageQuery(db, key, jsonArr);
                return jsonArr; // we do not need to run the below query if nothing is found
            } else if( parentMenu.equals("0")) { // 0 by default means it has no parent
                Log.e("LS+" + TAG, "THE PARENT MENU IS 0");
                return null; // we do not want to search for 0,  this package has no subgroups
            }

            // get the parent section (gets corresponding section of parentMenu found above)
            cursor = db.rawQuery("SELECT section,menutext,parentmenu FROM " + TABLE_MENUS +
                    " WHERE id =?", new String[]{parentMenu});

            // If no menu row has that id, section and menutextField keep whatever an earlier call
            // stored, and those values are queried below.
            if (cursor.moveToFirst()) {// if a record is found, get the section and menutext data of cursor
                // parentMenu now holds the grandparent id; this method does not read it again.
                parentMenu = cursor.getString(cursor.getColumnIndex(COLUMN_PARENTMENU));
                section = cursor.getString(cursor.getColumnIndex(COLUMN_SECTION));
                menutextField = cursor.getString(cursor.getColumnIndex(COLUMN_MENUTEXT));
            }

            // Both queries append to the same array, section first and then menutext. Each adds at
            // most one object, because runPackageQuery uses only the first row.
            runPackageQuery(db, section, jsonArr);
            runPackageQuery(db, menutextField, jsonArr);

        } else { // this is a module test, where key is not same as name.

            // keep the name only up to and including "LSAT" for section keys
            if (key.contains("Section"))
                key = key.substring(0, key.indexOf("LSAT") + 4);


            // For keys containing "Section", the substring above keeps everything through "LSAT",
            // so "X LSAT Section 2" becomes "X LSAT". If "LSAT" is absent, indexOf gives -1 and
            // the first three characters are kept. The appended % makes LIKE a prefix match,
            // case-insensitive for ASCII in SQLite.
            cursor = db.rawQuery("SELECT * FROM " + TABLE_PACKAGES + " WHERE " + COLUMN_NAME + " like ?"
                    + " AND " + COLUMN_PACKAGE_TYPE + " = 'exam' " , new String[]{key + "%"});

            // Every matching exam row is added, in the order the query returns them. SELECT *
            // supplies the four columns that addObject reads.
            while (cursor.moveToNext()){
                addObject(cursor, jsonArr);
            }
        }
        // Both branches that reach this line have assigned cursor, so it is non-null here.
        cursor.close();
        return jsonArr;
    }

    /**
     * Does nothing for a null key. Otherwise it maps two menu labels to package names and appends
     * the first packages row whose name matches. LIKE is used without a wildcard, so this is a
     * whole-name match that ignores ASCII case, unless the key itself contains % or _.
     */
    private static void runPackageQuery(SQLiteDatabase db,String key, JSONArray jsonArr) {

        if (key != null) {

            Cursor cursor;

            // For example, "Reading Comp" becomes "Reading Comprehension", and "Main Point
            // Questions" becomes "Main Point".
            if ( key.equals("Reading Comp") ) {
                key = "Reading Comprehension";
            }
            else if (key.equals("Main Point Questions") || key.equals("Argument Structure Questions")) {
                key = key.replace(" Questions", "");
            }

            cursor = db.rawQuery("SELECT " + COLUMN_PRICE + "," + COLUMN_DESCRIPTION + ","
                    + COLUMN_ID + "," + COLUMN_NAME +
                    " FROM " + TABLE_PACKAGES + " WHERE " + COLUMN_NAME + " like ?" , new String[]{key});

            if (cursor.moveToFirst()) {
                addObject(cursor, jsonArr);
            }
        }
    }

    // Used to keep track of the price and package ID and whether student has paid
    public static class PackageInfo {

        /**
         * Package id, price and purchase flag, as filled in by getPriceByIds.
         */
        private Integer mID;
        private double mPrice;
        private boolean mIsPurchased;

        public PackageInfo(Integer id, double price, boolean isPurchased) {
            mID = id;
            mPrice = price;
            mIsPurchased = isPurchased;
        }

        public double getPrice()  { return mPrice; }

        public Integer getID()  { return mID; }

        public boolean isPurchased() {
            return mIsPurchased;
        }
        /*
         * To keep it more clear, separate out downloadable from purchased for now even though it
         * does the same thing
         */
        public boolean isDownloadable() {
            // True when the package is purchased or when its price is exactly 0. A price of 0.01
            // is downloadable only if purchased.
            return mIsPurchased || mPrice == 0;
        }
    }

    /**
     * Ids is pasted as text into IN (...), so it must be a comma-separated list of numbers, e.g.
     * "3,7" becomes IN (3,7). IDs with no packages row are simply absent from the map. The method
     * is synchronized on the StoreDBUtil class.
     */
    public static synchronized HashMap<Integer, PackageInfo> getPriceByIds(Context context, String
            Ids) {

        HashMap<Integer, PackageInfo> packageHashMap = new HashMap<>();
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        Cursor c = db.rawQuery("SELECT "
                + COLUMN_PRICE + ", " + COLUMN_ID +
                " FROM " + TABLE_PACKAGES + " WHERE " + COLUMN_ID + " IN (" + Ids + ")", null);

        while (c.moveToNext()) {

            int packageID = c.getInt(c.getColumnIndex(COLUMN_ID));
            try {
                // The purchased set is fetched again for every row. If building an entry throws,
                // the error is logged and that id is left out of the map, while the loop goes on.
                boolean purchased = PurchasesDBUtil.getPurchasedPackages(context).contains
                        (packageID);
                PackageInfo packageInfo = new PackageInfo(packageID, c.getDouble(c.getColumnIndex
                        (COLUMN_PRICE)), purchased);
                packageHashMap.put(packageID, packageInfo);
            } catch (Exception e) {
                Log.e("LS+" + TAG, "Failed to getPriceByIds for id: " + packageID);
            }
        }
        c.close();
        return packageHashMap;
    }

    /**
     * Copies id, name, description and price from the cursor's current row into a new JSONObject
     * and appends it. The cursor must contain all four columns, and every value is stored as a
     * string, price included.
     */
    private static void addObject(Cursor cursor, JSONArray jsonArr) {

        price = cursor.getString(cursor.getColumnIndex(COLUMN_PRICE));
        description = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
        id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
        name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(COLUMN_ID, id);
            jsonObj.put(COLUMN_NAME, name);
            jsonObj.put(COLUMN_DESCRIPTION, description);
            jsonObj.put(COLUMN_PRICE, price);
        } catch (JSONException e) {
            Log.e("LS+" + TAG,"Failed to put data into json");
            e.printStackTrace();
        }
        // The object is appended even when a put failed, so it may be missing later keys.
        jsonArr.put(jsonObj);
    }

    // Check whether a package is already downloaded or not
    public static boolean doesPackageExists(Context context, int packageID) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        // Counts rows in the purchases table with this package_id; any count above zero returns
        // true. Without a first row, count stays 0.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_PURCHASES + " WHERE " +
                COLUMN_PACKAGE_ID + " =?", new String[]{packageID + ""});
        int count = 0;
        if (cursor.moveToFirst())
            count = cursor.getInt(0);

        cursor.close();

        return count != 0;
    }

    /**
     * Returns every 'support' package ordered by id as JSON objects with string values. If any put
     * fails, the method returns null and the entries built so far are discarded.
     */
    public static JSONArray getTokenPackages(Context context) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        JSONArray res = new JSONArray();

        // find all the packages that are of 'support' type
        String q = "SELECT * FROM " + TABLE_PACKAGES + " WHERE " + COLUMN_PACKAGE_TYPE + " =? " + "ORDER BY " + COLUMN_ID;
        Cursor c = db.rawQuery(q, new String[]{"support"});

        while (c.moveToNext()) {
            JSONObject obj = new JSONObject();

            String
                    packageID = c.getString(c.getColumnIndex(COLUMN_ID)),
                    packageName = c.getString(c.getColumnIndex(COLUMN_NAME)),
                    desc = c.getString(c.getColumnIndex(COLUMN_DESCRIPTION)),
                    price = c.getString(c.getColumnIndex(COLUMN_PRICE));

            try {
                obj.put(COLUMN_ID, packageID);
                obj.put(COLUMN_NAME, packageName);
                obj.put(COLUMN_DESCRIPTION, desc);
                obj.put(COLUMN_PRICE, price);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            res.put(obj);
        }
        return res;
    }

    /**
     * Builds a SparseArray with key 1 holding the 'course' packages and key 2 holding the
     * 'question_set' packages. Both lists are added even when empty. Only course entries get an
     * "image" key.
     */
    public static SparseArray<List<HashMap<String, Object>>> getBarMaxStorePackageData(Context context) {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        SparseArray<List<HashMap<String, Object>>> barMaxPackageList = new SparseArray<>(3);

        //If a user is in BarMax find all the packages that are of 'course' type
        String q = "SELECT * FROM " + TABLE_PACKAGES + " WHERE " + COLUMN_PACKAGE_TYPE + " " +
                " = 'course'";
        Cursor c = db.rawQuery(q, null);
        List<HashMap<String, Object>> barMaxList = new ArrayList<>();
        while (c.moveToNext()) {
            HashMap<String, Object> map = new HashMap<>();
            // get the package's id, name, price and description
            int packageID = c.getInt(c.getColumnIndex(COLUMN_ID));
            String packageName = c.getString(c.getColumnIndex(COLUMN_NAME));
            String packagePrice = c.getString(c.getColumnIndex(COLUMN_PRICE));
            String desc = c.getString(c.getColumnIndex(COLUMN_DESCRIPTION));

            // Add package info to the map
            map.put("package_id", packageID);
            // showDownLoad is true when a purchases row exists for this id; this runs one extra
            // query per package.
            map.put("showDownLoad", doesPackageExists(context, packageID));
            map.put("text", packageName);
            map.put("image", Constants.getDefaultImagebyPckgId(packageID + ""));
            map.put("price", packagePrice);
            map.put("description", desc);
            // Add the map to the list containing all course packages
            barMaxList.add(map);
        }
        // Keys are appended in increasing order (1, then 2), which is the order SparseArray.append
        // expects in order to stay sorted.
        barMaxPackageList.append(1, barMaxList);

        //Find all the packages that are of 'question_set' type
        q = "SELECT * FROM " + TABLE_PACKAGES + " WHERE " + COLUMN_PACKAGE_TYPE + " " +
                " = 'question_set'";

        c = db.rawQuery(q, null);
        List<HashMap<String, Object>> barMaxList2 = new ArrayList<>();
        while (c.moveToNext()) {
            HashMap<String, Object> map = new HashMap<>();
            // get the package's id, name, price and description
            int packageID = c.getInt(c.getColumnIndex(COLUMN_ID));
            String packageName = c.getString(c.getColumnIndex(COLUMN_NAME));
            String packagePrice = c.getString(c.getColumnIndex(COLUMN_PRICE));
            String desc = c.getString(c.getColumnIndex(COLUMN_DESCRIPTION));

            // Add package info to the map
            map.put("package_id", packageID);
            map.put("showDownLoad", doesPackageExists(context, packageID));
            map.put("text", packageName);
            map.put("price", packagePrice);
            map.put("description", desc);
            // Add the map to the list containing all question set packages
            barMaxList2.add(map);
        }
        barMaxPackageList.append(2, barMaxList2);

        return barMaxPackageList;
    }

    public static class Package extends ContentUpdateManager.DBEntryObject {

        @Expose
        @SerializedName(COLUMN_ID)
        Integer id;
        @Expose
        @SerializedName(COLUMN_NAME)
        String name;
        @Expose
        @SerializedName(COLUMN_PACKAGE_TYPE)
        String type;
        @Expose
        @SerializedName(COLUMN_DESCRIPTION)
        String desc;

        @Expose
        @SerializedName(COLUMN_PRICE)
        Double price;

        /**
         * The primitive price is boxed into the Double field.
         */
        public Package(int packageID, String name, String type, String desc, double price) {
            id = packageID;
            this.name = name;
            this.type = type;
            this.desc = desc;
            this.price = price;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getDesc() {
            return desc;
        }

        public Double getPrice() {
            return price;
        }

        @Override
        public String getDescription() {
            return "Package";
        }

        /**
         * Uses SQLiteDatabase.replace, which behaves as INSERT OR REPLACE on the packages table.
         * It returns the new row id, or -1 on error.
         */
        @Override
        public long replace(SQLiteDatabase dbHandler) throws RuntimeException {
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, id);
            values.put(COLUMN_NAME, name);
            values.put(COLUMN_PACKAGE_TYPE, type);
            values.put(COLUMN_DESCRIPTION, desc);
            values.put(COLUMN_PRICE, price);
            return dbHandler.replace(TABLE_PACKAGES, null, values);
        }
    }

    /**
     * Matches name with exact, case-sensitive equality. In BarMax mode packageName is ignored, and
     * the row is found by the id mapped from the selected course. If the course has no mapping,
     * get yields null, unboxing it throws, and the catch logs the error. Returns null when no row
     * is found or an error occurs.
     */
    public static Package getPackageByName(Context context, String packageName) {
        Package thePackage = null;

        try {
            String columnValue = COLUMN_NAME;
            String[] selectionArgs = {packageName};
            if(Utility.isBarMax()) {
                columnValue = COLUMN_ID;
                int course = SharedPreferenceUtility.getCourseSelected(context);
                // Look up the BarMax package id for the selected course.
                int packageID = Utility.packageIDbyCourseID.get(course);
                selectionArgs[0] = String.valueOf(packageID);
            }
            // The table and column are filled in by format; the value itself is bound through the
            // ? argument.
            String whereClause = String.format(Locale.getDefault(), "SELECT * FROM %s WHERE %s = ?",
                    TABLE_PACKAGES, columnValue);

            Cursor cursor = DBUpdateUtil.getDBReader(context)
                    .rawQuery(whereClause, selectionArgs);

            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                double price = cursor.getDouble(cursor.getColumnIndex(COLUMN_PRICE));
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                String type = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_TYPE));
                String desc = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
                thePackage = new Package(id, name, type, desc, price);
                cursor.close();
            }
        } catch (Exception e) {
            APILogManager.getManager().logError(context, APILogManager.ErrorType.GenericError,
                    "Error reading packages table when package name = " + packageName
                            + " with error: " + e.toString());
        }
        return  thePackage;
    }

    /**
     * Returns 0 when the selected BarMax course is -1, when no row matches or when the query
     * throws. In BarMax mode the course mapping is used without touching the database, and that
     * lookup sits outside the try, so an exception from it reaches the caller. Otherwise the name
     * is matched with LIKE, ignoring ASCII case.
     */
    public static Integer getPackageID(Context context, String packageName)  {
        Integer packageID = 0;

        if(Utility.isBarMax()) {
            int course = SharedPreferenceUtility.getCourseSelected(context);
            if(course == -1) {
                return 0;
            }
            // Look up the BarMax package id for the selected course.
            packageID = Utility.packageIDbyCourseID.get(course).intValue();
        } else {
            try {
                Cursor cursor = DBUpdateUtil.getDBReader(context)
                        .rawQuery("SELECT " + COLUMN_ID + " FROM " + TABLE_PACKAGES + " WHERE " +
                                " " + COLUMN_NAME + " like ?", new String[]{String.valueOf(packageName)});

                if (cursor != null && cursor.moveToFirst()) {
                    packageID = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                    cursor.close();
                }
            } catch (Exception e) {
                APILogManager.getManager().logError(context, APILogManager.ErrorType.GenericError,
                        "Error reading packages table when package name = " + packageName
                        + " with error: " + e.toString());
            }
        }
        return packageID;
    }

    /**
     * Collects every id in the packages table, not the purchases table, and hands the full list to
     * SharedPreferenceUtility to store.
     */
    public static void updatePackageIDDownloaded(Context context) {
        Cursor cur = DBUpdateUtil.getDBReader(context).rawQuery("SELECT * FROM "+
                StoreDBUtil.TABLE_PACKAGES +" ;", null);
        List<Integer> purchasedPackages = new ArrayList<>();

        while (cur.moveToNext())
            purchasedPackages.add(cur.getInt(cur.getColumnIndex(StoreDBUtil.COLUMN_ID)));

        // Update the package ids in sharedPreferences
        SharedPreferenceUtility.updatePackageIDDownloaded(context, purchasedPackages);
    }

    /*****************************************
     * Expired pkgs: messagizing notification
     *****************************************/

    public static final String EXPIRED_PKG_TS_PARSE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // shared pref.
    // json obj: (single)
    private final static String KEY_DISPLAY_EXPIRED_PACKAGE = "KEY_DISPLAY_EXPIRED_PACKAGE";
    // set of expired package ids, converted to a json string
    private final static String KEY_EXPIRED_PACKAGES = "KEY_EXPIRED_PACKAGES";
    // when the newest max access expires
    private final static String KEY_MAX_ACCESS_EXPIRATION_TS = "KEY_MAX_ACCESS_EXPIRATION_TS";

    /**
     * Saves the package as a JSON string. commit writes synchronously, and its boolean result is
     * ignored.
     */
    public static void setDisplayExpiredPackage(Context context, ExpiredPackage displayExpiredPackage) {
        SharedPreferences.Editor spEditor = SharedPreferenceUtility.getSPEditor(context);
        spEditor.putString(KEY_DISPLAY_EXPIRED_PACKAGE, Utility.getJsonString(
                displayExpiredPackage)).commit();
    }

    /**
     * Returns null when nothing has been saved, since Gson returns null for null input, or when
     * the stored JSON fails to parse.
     */
    public static ExpiredPackage getDisplayExpiredPackage(Context c) {
        SharedPreferences sp = SharedPreferenceUtility.getSP(c);
        String json = sp.getString(KEY_DISPLAY_EXPIRED_PACKAGE, null);
        Type type = new TypeToken<ExpiredPackage>(){}.getType();
        ExpiredPackage pkg = null;
        try {
            pkg = new Gson().fromJson(json, type);
        } catch (Exception e) {}
        return pkg;
    }

    /**
     * Expects an array of plain integers, and getAsInt throws for any other element. Duplicates
     * collapse in the set. The saved set is replaced rather than merged.
     */
    public static void saveExpiredPkgsArray(Context c, JsonArray pkgsArray) {
        HashSet<Integer> pkgIDs = new HashSet<>();
        for (int i = 0; i < pkgsArray.size(); i++) {
            pkgIDs.add(pkgsArray.get(i).getAsInt());
        }
        saveExpiredPackages(c, pkgIDs);
    }

    /**
     * apply writes the JSON of the set in the background, so a read right after it still sees the
     * new value through the same SharedPreferences.
     */
    private static void saveExpiredPackages(Context c, HashSet<Integer> pkgIDs) {
        SharedPreferences.Editor spEditor = SharedPreferenceUtility.getSPEditor(c);
        spEditor.putString(KEY_EXPIRED_PACKAGES, Utility.getJsonString(pkgIDs));
        spEditor.apply();
    }

    /**
     * Retrieves all expired packages that have already been saved
     * @param c Context
     * @return HashSet of Integer containing the IDs of all expired packages (never returns null)
     */
    private static HashSet<Integer> getExpiredPackages(Context c) {
        // A missing key or unparseable JSON both give an empty set.
        SharedPreferences sp = SharedPreferenceUtility.getSP(c);
        String json = sp.getString(KEY_EXPIRED_PACKAGES, null);
        Type type = new TypeToken<HashSet<Integer>>(){}.getType();
        HashSet<Integer> pkgIDs = null;
        try {
            pkgIDs = new Gson().fromJson(json, type);
        } catch (Exception e) {
        }
        return pkgIDs == null ? new HashSet<Integer>() : pkgIDs;
    }

    /**
     * Incoming response json array from a request
     * @param expiredPkgsArr array of {@link ExpiredPackage}
     * @return Hash Map object with key = pkg id, val = {@link ExpiredPackage}
     */
    private static HashMap<Integer, ExpiredPackage> parseExpiredPkgs(JsonArray expiredPkgsArr)
            throws JsonSyntaxException {
        // Each element must be a JSON object. If two elements share a package id, the later one
        // replaces the earlier one in the map.
        Gson gson = new Gson();
        HashMap<Integer, ExpiredPackage> expiredPkgs = new HashMap<>();
        for (int i = 0; i < expiredPkgsArr.size(); i++) {
            ExpiredPackage ep = gson.fromJson(expiredPkgsArr.get(i)
                    .getAsJsonObject().toString(),
                    ExpiredPackage.class);
            expiredPkgs.put(ep.getPkgID(), ep);
        }
        return expiredPkgs;
    }

    /**
     * Saves the expired packages received from the server
     * @return True if there are new expired packages and the student is not a full course student.
     * False otherwise.
     */
    public static boolean saveExpiredPkgsFromServer(Context context,
                                                    JsonArray expiredPkgErrorArr,
                                                    APILogManager.ErrorType errType) {
        // Example: saved IDs {4} and incoming 4 and 9. Then 9 is new, the saved set becomes {4,9},
        // 9 becomes the display package, and the method returns true unless the student is a
        // full-course student. If several IDs are new, HashMap order decides which one is stored
        // for display last. A parse error is logged with errType, the set is not resaved and the
        // method returns false.
        boolean hasNew = false;
        try {
            HashSet<Integer> pkgIDs = getExpiredPackages(context);
            HashMap<Integer, ExpiredPackage> mainResponseMap = parseExpiredPkgs(expiredPkgErrorArr);

            // compare incoming expired pkgs with previous saved expired pkgs;
            // new ones are added to the saved ids and stored for display
            if (mainResponseMap.size() > 0) {
                for (Map.Entry<Integer, ExpiredPackage> e : mainResponseMap.entrySet()) {
                    ExpiredPackage ep = e.getValue();
                    if (!pkgIDs.contains(ep.getPkgID())) {
                        hasNew = true;
                        pkgIDs.add(ep.getPkgID());
                        setDisplayExpiredPackage(context, ep);
                    }
                }
            }
            saveExpiredPackages(context, pkgIDs);
        } catch (Exception e) {
            APILogManager.getManager().logError(context, errType,
                    "Err expired package: " + e.getMessage());
        }
        return hasNew && !PurchasesDBUtil.isFullCourseStudent(context, false);
    }

    /**
     * @param context Context
     * @param expireTS Input String must in the format of {@link #EXPIRED_PKG_TS_PARSE_FORMAT}
     * @return true if the maxTS value is different from the value currently saved for the
     * maxAccess package
     */
    public static boolean saveMaxAccessExpiredTs(Context context, String expireTS) {

        // Returns false only when a non-empty saved value equals expireTS. The first save always
        // returns true. Passing null stores null, which SharedPreferences treats as removing the
        // key.
        String maxAccessExpiredTs = getMaxAccessExpiredTs(context);

        if (!TextUtils.isEmpty(maxAccessExpiredTs) && maxAccessExpiredTs.equals(expireTS))
            return false;

        SharedPreferences.Editor spEditor = SharedPreferenceUtility.getSPEditor(context);
        spEditor.putString(KEY_MAX_ACCESS_EXPIRATION_TS, expireTS).apply();
        return true;
    }

    /**
     * Returns the raw stored string, or null if none is saved or context is null.
     */
    private static String getMaxAccessExpiredTs(Context context) {
        if (context == null)
            return null;

        SharedPreferences sp = SharedPreferenceUtility.getSP(context);
        String maxTS = sp.getString(KEY_MAX_ACCESS_EXPIRATION_TS, null);
        return maxTS;
    }

    /**
     * Parses the stored string with the default locale and time zone and returns seconds since the
     * epoch. It returns null for a null context, a missing or empty value, or text that does not
     * fit the format.
     */
    public static Long getMaxAccessExpiredTsUnix(Context context) {
        if (context == null)
            return null;

        String maxTS = getMaxAccessExpiredTs(context);
        if (TextUtils.isEmpty(maxTS))
            return null;

        SimpleDateFormat s;
        s = new SimpleDateFormat(EXPIRED_PKG_TS_PARSE_FORMAT, Locale.getDefault());
        Date d = null;
        try {
            d = s.parse(maxTS);
            // Integer division drops the milliseconds, so 1,234,567 ms gives 1,234.
            return d.getTime() / 1000;
        } catch (ParseException e) {
            return null;
        }
    }
}
