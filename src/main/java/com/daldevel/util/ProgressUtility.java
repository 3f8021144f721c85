/*
 * Stores integer progress per key in a private SharedPreferences file and decides whether the user
 * may open a subcategory. Access holds if the subcategory ID is in Constants.freeSubcategories, or
 * if the purchased package IDs from PurchasesDBUtil include the subcategory's package. That
 * package is looked up by title in StoreDBUtil, and a fallback package is also accepted that
 * depends on Utility.isBarMax().
 */
package com.daldevel.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldevel.section_course_flow.model.SubCategory;
import com.daldevel.util.database.PurchasesDBUtil;
import com.daldevel.util.database.StoreDBUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class ProgressUtility {

    public static final int LSATMAX_FULL_COURSE_PACKAGE_ID = 1;
    public static final String PREFS_NAME = "ProgressPrefsFile";
    /**
     * Reassigned on every get or set call, so it holds the handle opened last.
     */
    public static SharedPreferences sp;
    /**
     * When Utility.isBarMax() is false, owning any one of these IDs grants access even without the
     * subcategory's own package.
     */
    private static final HashSet<Integer> LSAT_ACCESS_PACKAGES_IDS = new HashSet<>(
            Arrays.asList(
                    1,
                    5,
                    11,
                    12,
                    13,
                    14,
                    20
            )
    );

    public static void setProgress(Context c, String key, int val) {
        if (c == null) {
            return;
        }
        // Mode 0 is Context.MODE_PRIVATE, the same mode getProgress uses, so both open the same
        // file.
        sp = c.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public static void setProgress(Context c, int key, int val) {
        setProgress(c, String.valueOf(key), val);
    }

    /**
     * Returns 0 for a null context or for a key never written.
     */
    public static int getProgress(Context c, String key) {
        if (c == null) {
            return 0;
        }
        sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    public static int getProgress(Context c, int key) {
        return getProgress(c, String.valueOf(key));
    }

    public static boolean hasAccessToSubcategory(Context context, SubCategory subCategory) {
        // The free-list check runs only when the purchase check fails, so the database reads
        // always happen first.
        return hasAccessToPackageName(context, subCategory.getTitle())
                || Constants.freeSubcategories.contains(subCategory.getID());
    }


    private static boolean hasAccessToPackageName(Context context, String subCategoryPackage) {
        boolean hasPackage;
        HashSet<Integer> packageIds = PurchasesDBUtil.getPurchasedPackages(context);

        // No purchases means no paid access, though the free list in hasAccessToSubcategory can
        // still grant it.
        if (packageIds == null || packageIds.isEmpty()) {
            return false;
        }

        int packageId = StoreDBUtil.getPackageID(context, subCategoryPackage);
        // A title with no package ID (0) is treated as the full course package, ID 1; e.g. an
        // unknown title with purchases {1} grants access.
        packageId = (packageId == 0) ? LSATMAX_FULL_COURSE_PACKAGE_ID : packageId;
        hasPackage = packageIds.contains(packageId);

        // e.g. purchases {850} grant only "Civil Procedure", while purchases {10500} grant every
        // subcategory.
        if (Utility.isBarMax()) {
            if (!hasPackage && subCategoryPackage.equals("Civil Procedure")) {
                hasPackage = packageIds.contains(850);
            }

            if (!hasPackage) {
                hasPackage = packageIds.contains(10500);
            }
        } else {
            if (!hasPackage) {
                // disjoint is false when the sets share an ID, e.g. purchases {7, 12} share 12 and
                // grant access.
                hasPackage = !Collections.disjoint(packageIds, LSAT_ACCESS_PACKAGES_IDS);
            }
        }

        return hasPackage;
    }
}
