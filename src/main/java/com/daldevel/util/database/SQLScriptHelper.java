package com.daldevel.util.database;

/**
 * SQL statements for schema changes made in code rather than by an asset script. Each array runs
 * statement by statement, so none of the strings may hold more than one statement.
 */
public class SQLScriptHelper {

    /**
     * Creates the three office hours tables. Used by the 1-to-2 upgrade; tables that already exist
     * are kept.
     */
    public static String[] getScriptForOfficeHrsTablesCreate() {
        return new String[]{
                "CREATE TABLE IF NOT EXISTS office_hours_session (" +
                        "oh_session_id INTEGER PRIMARY KEY, " +
                        "oh_name TEXT, " +
                        "oh_url TEXT, " +
                        "is_free INTEGER, " +
                        "oh_session_date TEXT, " +
                        "oh_created_at TEXT, " +
                        "thumbnail_url TEXT, " +
                        "duration REAL, " +
                        "view_count INTEGER, " +
                        "up_votes INTEGER, " +
                        "dn_votes INTEGER, " +
                        "oh_session_active INTEGER, " +
                        "oh_session_deleted INTEGER DEFAULT 0, " +
                        "oh_session_time TEXT)",
                "CREATE TABLE IF NOT EXISTS oh_session_tag (" +
                        "oh_session_id INTEGER NOT NULL, " +
                        "oh_tag TEXT NOT NULL, " +
                        "oh_active INTEGER, " +
                        "oh_tag_ts TEXT, " +
                        "PRIMARY KEY (oh_session_id, oh_tag))",
                "CREATE TABLE IF NOT EXISTS oh_course (" +
                        "oh_session_id INTEGER NOT NULL, " +
                        "course_id INTEGER NOT NULL, " +
                        "ohc_active INTEGER, " +
                        "ohc_ts TEXT, " +
                        "PRIMARY KEY (oh_session_id, course_id))"
        };
    }

    /**
     * Rebuilds testdates with its seven columns. The rows of an older table are carried over by
     * the columns it had from the start; when there is no older table that copy fails on its own
     * and the new table starts empty.
     */
    public static String[] getScriptForTestDatesTableUpdate() {
        return new String[]{
                "DROP TABLE IF EXISTS testdates_new",
                "CREATE TABLE testdates_new (" +
                        "id INTEGER PRIMARY KEY, " +
                        "testdate TEXT, " +
                        "details TEXT, " +
                        "notes TEXT, " +
                        "course_id INTEGER, " +
                        "testdate_active INTEGER DEFAULT 1, " +
                        "testdate_ts TEXT)",
                "INSERT INTO testdates_new (id, testdate, details, notes, course_id) " +
                        "SELECT id, testdate, details, notes, course_id FROM testdates",
                "DROP TABLE IF EXISTS testdates",
                "ALTER TABLE testdates_new RENAME TO testdates"
        };
    }
}
