package com.daldevel.util;

import android.content.Context;

import java.util.Date;

/**
 * Time measurements: the seconds spent on a screen, and the user's total time in the app as the
 * server last reported it at sign-in.
 */
public class TimeManager {

    private static final String KEY_TIME_IN_APP = "KEY_TIME_IN_APP";

    private static TimeManager manager = null;

    public static synchronized TimeManager getManager() {
        if (manager == null) {
            manager = new TimeManager();
        }
        return manager;
    }

    /**
     * Whole seconds from the start until now.
     */
    public static long getTimeDiff(Date start) {
        return (System.currentTimeMillis() - start.getTime()) / 1000;
    }

    /**
     * Stores the time in the app, in seconds.
     */
    public void save(Context context, long timeInApp) {
        SharedPreferenceUtility.getSPEditor(context).putLong(KEY_TIME_IN_APP, timeInApp).apply();
    }
}
