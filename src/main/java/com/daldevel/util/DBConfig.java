/*
 * Holds the name and schema version of the app's SQLite database.
 */
package com.daldevel.util;

public final class DBConfig
{
    public static final int DATABASE_VERSION = 22;

    public static final String DATABASE_NAME = "testmax2";
}
