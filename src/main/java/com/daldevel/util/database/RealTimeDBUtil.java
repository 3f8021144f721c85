/*
 * Builds a full real-time video address by putting a fixed URL prefix in front of a stored suffix.
 */
package com.daldevel.util.database;

public class RealTimeDBUtil {
    public static final String TABLE = "real_time";
    public static final String COLUMN_ID = "reading_id";
    public static final String COLUMN_URL_END = "url_end";
    public static final String KEY_REAL_TIME_VID_URL = "KEY_REAL_TIME_VID_URL";

    private static final String URL_PREFIX = "https://media.example/lectures/realtime/";

    /**
     * A null suffix yields null rather than the bare prefix. Any other suffix is appended as-is,
     * with no separator added.
     */
    public static String getFullRealTimeURL(String realTimeVideoURLSuffix) {
        if (realTimeVideoURLSuffix == null)
            return null;

        return URL_PREFIX + realTimeVideoURLSuffix;
    }
}
