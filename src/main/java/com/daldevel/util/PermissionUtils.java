/*
 * Static helpers that check whether every permission in a list is granted, and that request
 * permissions through the compat library. The context variant checks on all API levels through
 * ContextCompat; the activity variant checks only on API 23 and above and reports granted below
 * that.
 */
package com.daldevel.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    /**
     * Check Permissions
     * @param context
     * @param permissions
     * @return
     */
    public static boolean checkPermissionFromContext(Context context, String... permissions) {
        try {
            // Stops at the first permission that is not granted; an empty list returns true.
            for (String permission : permissions) {
                int result = ContextCompat.checkSelfPermission(context, permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } catch (NullPointerException ex) {
            Log.e("err", "checkPermissionFromContext: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Request Permission
     * @param activity
     * @param permission
     * @param requestCode
     */
    public static void requestPermission(Activity activity, String[] permission, int requestCode)
    {
        // The outcome is delivered later to the activity's permission result callback with this
        // same requestCode.
        ActivityCompat.requestPermissions(activity, permission, requestCode);
    }

    /**
     * Check permission from activity
     * @param activity
     * @param permissions
     * @return
     */
    public static boolean checkPermissionFromActivity(Activity activity, String... permissions) {
        // Below API 23 (M) no runtime check is made and true is returned.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                int result = activity.checkSelfPermission(permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
