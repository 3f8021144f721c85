/*
 * Reads course content from the local database and turns it into display models for the course
 * screens. getCourseDays and getTestData take ordered menu IDs from a CourseContentManager filter
 * and query the menus through DBUpdateUtil's reader. They wrap each row in a SubCategory with a
 * section color, grouping days by day index and putting tests into the order of the diagnostics
 * packets. getCourseAlerts and getCoursePromos copy each row's columns into a Gson JsonObject and
 * let registered enum deserializers build the models. Database and parsing exceptions are caught
 * and logged through one private helper, and each method returns whatever it built up to that
 * point.
 */
package com.daldevel.section_course_flow.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.daldevel.section_course_flow.model.AlertType;
import com.daldevel.section_course_flow.model.AssignmentSectionPacket;
import com.daldevel.section_course_flow.model.CourseDisplayItem;
import com.daldevel.section_course_flow.model.CoursePromo;
import com.daldevel.section_course_flow.model.FilterOption;
import com.daldevel.section_course_flow.model.InCourseAlert;
import com.daldevel.section_course_flow.model.InCourseText;
import com.daldevel.section_course_flow.model.PromoAction;
import com.daldevel.section_course_flow.model.PromoTheme;
import com.daldevel.section_course_flow.model.StudentType;
import com.daldevel.section_course_flow.model.SubCategory;
import com.daldevel.section_course_flow.model.TextStyle;
import com.daldevel.util.APILogManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DBUpdateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds only static members and keeps no state between calls, so each method opens its own cursors
 * and builds fresh results.
 */
public class CourseDisplayBridge {

    /**
     * Column name for the day a menu belongs to; getCourseDays reads it and also sorts by it.
     */
    public static final String DAY_INDEX = "day_index";
    public static final String ETA_COL = "eta";
    public static final int ID_JUNE_2007_LSAT = 500;

    /**
     * Builds one CourseDisplayItem per distinct day_index, each holding that day's menus as
     * SubCategory entries. The query sorts by day_index and then menu_order, so items come out in
     * ascending day order with menus in menu order. For example, rows (day 1, A), (day 1, B), (day
     * 2, C) give two items: day 1 with A and B, then day 2 with C.
     */
    public static ArrayList<CourseDisplayItem> getCourseDays(Activity activity, CourseContentManager courseContentManager){
        ArrayList<CourseDisplayItem> courseDays = new ArrayList<>();
        // Lets a later row for an already seen day find that day's item without scanning the list.
        HashMap<Integer, Integer> dayIndexToCourseDayIndex = new HashMap<>(); // Map from the dayIndex to the index in courseDays where the day is stored

        // Only menus passing the full course filter are queried; their IDs become the IN list of
        // the query below.
        ArrayList<String> idsInOrder = new ArrayList<>(courseContentManager.getIdsForFilter(FilterOption.FULL_COURSE));

        // The join keeps only menus that have a day_menus row, and a menu linked to several days
        // appears once under each of those days.
        String sql = "SELECT * FROM day_menus as d JOIN menus as m on d.menu_id = m.id WHERE menu_id IN ("
                    + CourseContentManager.getCommaSeparatedString(idsInOrder) + ") ORDER BY "
                    + DAY_INDEX + ", menu_order";
        // try-with-resources closes the cursor even on failure; an exception ends the whole loop,
        // and the days built so far are still returned.
        try (Cursor catCursor = DBUpdateUtil.getDBReader(activity).rawQuery(sql, null)) {
            while (catCursor != null && catCursor.moveToNext()) {

                int dayIndex = catCursor.getInt(catCursor.getColumnIndex(DAY_INDEX));

                int eta = catCursor.getInt(catCursor.getColumnIndex(ETA_COL));
                String name = catCursor.getString(catCursor.getColumnIndex("menutext"));
                int id = catCursor.getInt(catCursor.getColumnIndex("id"));
                String section = catCursor.getString(catCursor.getColumnIndex("section"));

                SubCategory subCategory = new SubCategory(name, id, section);
                subCategory.setEta(eta);
                // The color depends only on the menu's section string.
                subCategory.setSectionColor(Utility.getSectionTypeColor(activity, subCategory.getSection()));

                // Add category to the corresponding day display item
                // If the day index is not in the map, add the day item
                if(!dayIndexToCourseDayIndex.containsKey(dayIndex)) {
                    // The position is recorded before the add, so it equals the index the new day
                    // item will occupy.
                    dayIndexToCourseDayIndex.put(dayIndex, courseDays.size());
                    courseDays.add(new CourseDisplayItem(dayIndex));
                }
                courseDays.get(dayIndexToCourseDayIndex.get(dayIndex)).addSubCategory(subCategory);
            }
        } catch (Exception e) {
            logError(activity, " Error parsing all course day data: " + e.getMessage());
        }

        return courseDays;
    }

    /**
     * Returns the diagnostic tests numbered from 1 in packet order. It first maps menu IDs to prep
     * test numbers, then loads the diagnostic menus keyed by ID, and finally walks each packet's
     * assignments to emit them in order.
     */
    public static ArrayList<CourseDisplayItem> getTestData(Activity activity, CourseContentManager courseContentManager) {

        // Obtain the prep test numbers for all menu items
        HashMap<Integer, Integer> menuJIDToPrepTestNumber = new HashMap<>();
        // Loads the whole table; if a menu_id appears twice, the later row's prep test number
        // overwrites the earlier one.
        String sql = "SELECT * from menu_prep_test";
        try (Cursor catCursor = DBUpdateUtil.getDBReader(activity).rawQuery(sql, null)) {
            while (catCursor != null && catCursor.moveToNext()) {
                int menuJID = catCursor.getInt(catCursor.getColumnIndex("menu_id"));
                int prepTestNumber = catCursor.getInt(catCursor.getColumnIndex("prep_test"));
                menuJIDToPrepTestNumber.put(menuJID, prepTestNumber);
            }
        } catch (Exception e) {
            logError(activity, " Error parsing all menu prep test data: " + e.getMessage());
        }

        // Get the menu items
        ArrayList<String> setIDsInOrder = new ArrayList<>(courseContentManager.getIdsForFilter(FilterOption.DIAGNOSTICS));

        // No ORDER BY is needed because the final order comes from the packets, not from this
        // query.
        sql = "SELECT * FROM menus WHERE id IN ("
                + CourseContentManager.getCommaSeparatedString(setIDsInOrder) + ")";

        // Save a hash map of ID to test
        HashMap<Integer, SubCategory> allTestList = new HashMap<>();
        try (Cursor catCursor = DBUpdateUtil.getDBReader(activity).rawQuery(sql, null)) {
            while (catCursor != null && catCursor.moveToNext()) {

                String name = catCursor.getString(catCursor.getColumnIndex("menutext"));
                int id = catCursor.getInt(catCursor.getColumnIndex("id"));
                String section = catCursor.getString(catCursor.getColumnIndex("section"));

                SubCategory subCategory = new SubCategory(name, id, section);
                subCategory.setEta(90); // ETA is fixed at 90 for tests
                subCategory.setSectionColor(Utility.getSectionTypeColor(activity, subCategory.getSection()));

                // Keyed by menu ID so the packet walk below can look each assignment up directly.
                allTestList.put(subCategory.getID(), subCategory);

                // Menus with no prep test row keep SubCategory's own default icon number.
                if (menuJIDToPrepTestNumber.containsKey(subCategory.getID())) {
                    subCategory.setIconPrepTestNum(menuJIDToPrepTestNumber.get(subCategory.getID()));
                }
            }
        } catch (Exception e) {
            logError(activity, " Error parsing all test data: " + e.getMessage());
        }

        // Put the tests in order and return them
        ArrayList<AssignmentSectionPacket> sections = new ArrayList<>(courseContentManager.getPacketsInOrder(FilterOption.DIAGNOSTICS));
        ArrayList<CourseDisplayItem> orderedTestList = new ArrayList<>();

        // Add them in order
        int index = 1;
        // The index advances only when an assignment matches a loaded test, so numbering has no
        // gaps. For example, assignments [7, 9, 12] with 9 not loaded give test 1 for menu 7 and
        // test 2 for menu 12. An ID listed in two packets is added twice with two numbers.
        for(AssignmentSectionPacket section : sections) {
            // Null packets are skipped so one missing packet does not stop the others.
            if(section == null) {
                continue;
            }
            ArrayList<Integer> assignments = section.getAssignments();
            for (Integer setID : assignments) {
                if (allTestList.containsKey(setID)) {
                    SubCategory category = allTestList.get(setID);
                    orderedTestList.add(new CourseDisplayItem(index, category));
                    index++;
                }
            }
        }

        return orderedTestList;
    }

    /**
     * Returns this segment's alerts keyed by day_position. Alerts are read first and their text
     * rows are attached by alert_id in a second pass, so the alert map must be complete before
     * texts are read.
     */
    public static HashMap<Integer, InCourseAlert> getCourseAlerts(Activity activity, int segmentID) {
        GsonBuilder gsonBuilder= new GsonBuilder();
        // These deserializers turn the raw column strings stored below into the enum fields of the
        // models.
        gsonBuilder.registerTypeAdapter(TextStyle.class, new TextStyle.TextStyleDeserializer());
        gsonBuilder.registerTypeAdapter(AlertType.class, new AlertType.AlertTypeDeserializer());
        gsonBuilder.registerTypeAdapter(StudentType.class, new StudentType.StudentTypeDeserializer());
        Gson gson = gsonBuilder.create();

        // The alerts for the given course segment
        String sql = String.format(Locale.US, "SELECT * FROM in_course_alert WHERE segment_id = %d", segmentID);
        // Save a hash of ID to Alert
        HashMap<Integer, InCourseAlert> allAlertList = new HashMap<>();
        try (Cursor catCursor = DBUpdateUtil.getDBReader(activity).rawQuery(sql, null)) {
            while (catCursor != null && catCursor.moveToNext()) {
                // The per-row try means a bad row only drops that alert; the outer catch handles
                // query or cursor failures.
                try {
                    JsonObject element = new JsonObject();
                    element.addProperty("alert_id", catCursor.getInt(catCursor.getColumnIndex("alert_id")));
                    element.addProperty("segment_id", catCursor.getInt(catCursor.getColumnIndex("segment_id")));
                    // Store the raw string for now so the retrieval method (getString/Int/etc) can vary as needed on the model
                    // The deserializer handles reading the string in the fromJson call
                    element.addProperty("alert_type", catCursor.getString(catCursor.getColumnIndex("alert_type")));
                    element.addProperty("dismissable", catCursor.getInt(catCursor.getColumnIndex("dismissable")));
                    element.addProperty("student_type", catCursor.getString(catCursor.getColumnIndex("student_type")));
                    element.addProperty("day_position", catCursor.getInt(catCursor.getColumnIndex("day_position")));

                    InCourseAlert alert = gson.fromJson(element, InCourseAlert.class);

                    // Account for upgrade alert logic
                    AlertType type = alert.getType();
                    try {
                        if (type == AlertType.UPGRADE) {
                            // Upgrade alerts get their view prepared here, before they are stored;
                            // if that throws, the alert is logged and left out of the results.
                            CourseViewHelper.generateUpgradeCourseView(activity, alert);
                        }
                        // Keyed by alert ID, so a later row with the same ID replaces the earlier
                        // one.
                        allAlertList.put(alert.getID(), alert);
                    } catch (Exception e) {
                        // alert_id is read again from the cursor because the parsed alert may not
                        // exist when this catch runs.
                        int alertID = catCursor.getInt(catCursor.getColumnIndex("alert_id"));
                        logError(activity, " Error parsing course alert data from row with id: " + alertID + " " + e.getMessage());
                    }
                } catch (Exception e) {
                    int alertID = catCursor.getInt(catCursor.getColumnIndex("alert_id"));
                    logError(activity, " Error parsing course alert data from row with id: " + alertID + " " + e.getMessage());
                }
            }
        } catch (Exception e) {
            logError(activity, " Error parsing all course alert data: " + e.getMessage());
        }

        // The text entities for each of the fetched alerts
        sql = "SELECT * FROM incourse_texts ORDER BY alert_id ASC, text_order ASC";
        try (Cursor catCursor = DBUpdateUtil.getDBReader(activity).rawQuery(sql, null)) {
            while (catCursor != null && catCursor.moveToNext()) {
                try {
                    JsonObject element = new JsonObject();
                    element.addProperty("alert_id", catCursor.getInt(catCursor.getColumnIndex("alert_id")));
                    // Store the raw string for now so the retrieval method (getString/Int/etc) can vary as needed on the model
                    // The deserializer handles reading the string in the fromJson call
                    element.addProperty("style", catCursor.getString(catCursor.getColumnIndex("style")));
                    element.addProperty("text_order", catCursor.getString(catCursor.getColumnIndex("text_order")));

                    // If the text greets generically, replace the default name "there" with the first name of the current user
                    String alertText = catCursor.getString(catCursor.getColumnIndex("alert_text"));
                    // A null alert_text throws here, and the row-level catch skips that text.
                    if (alertText.contains("Hey there")) {
                        String userName = SharedPreferenceUtility.getFirstName(activity);
                        if (!TextUtils.isEmpty(userName)) {
                            // Every occurrence is replaced, so "Hey there, welcome" with first
                            // name X becomes "Hey X, welcome"; with no stored first name the text
                            // is kept as is.
                            alertText = alertText.replace("Hey there", "Hey " + userName);
                        } // else leave default value
                    }

                    element.addProperty("alert_text", alertText);

                    InCourseText alertText2 = gson.fromJson(element, InCourseText.class);
                    // Texts whose alert is not in this segment, or whose alert failed to parse,
                    // are dropped.
                    if (allAlertList.containsKey(alertText2.getAlertID())) {
                        allAlertList.get(alertText2.getAlertID()).addInCourseText(alertText2);
                    }
                } catch (Exception e) {
                    int alertID = catCursor.getInt(catCursor.getColumnIndex("alert_id"));
                    logError(activity, " Error parsing incourse text data from row with id: " + alertID + " " + e.getMessage());
                }
            }
        } catch (Exception e) {
            logError(activity, " Error parsing all incourse text data: " + e.getMessage());
        }

        // Finally, return the results keyed by their day_position for the fetched segment
        HashMap<Integer, InCourseAlert> results = new HashMap<>();
        // If two kept alerts share a day_position, the one stored last wins, which depends on
        // HashMap iteration order.
        for (InCourseAlert alert : allAlertList.values()) {
            // Upgrade alerts are kept without text, since their content comes from the upgrade
            // view built above.
            if (alert.getInCourseTexts().size() == 0 && alert.getType() != AlertType.UPGRADE) {
                // Skip alerts without text unless they are upgrade alerts
                continue;
            } else {
                results.put(alert.getDayPos(), alert);
            }
        }

        return results;
    }

    /**
     * Returns every promo, highest priority first, with ties ordered by higher promo_id first. No
     * filtering by student type happens here; the type is only carried onto each CoursePromo.
     */
    public static ArrayList<CoursePromo> getCoursePromos(Context c) {
        ArrayList<CoursePromo> results = new ArrayList<>();

        // Registers deserializers for these enums with the model
        GsonBuilder gsonBuilder= new GsonBuilder();
        gsonBuilder.registerTypeAdapter(PromoTheme.class, new PromoTheme.PromoThemeDeserializer());
        gsonBuilder.registerTypeAdapter(PromoAction.class, new PromoAction.PromoActionDeserializer());
        gsonBuilder.registerTypeAdapter(StudentType.class, new StudentType.StudentTypeDeserializer());
        Gson gson = gsonBuilder.create();

        // Stores the promos in order of decreasing priority so they start on top
        String sql = "SELECT * FROM course_promo ORDER BY priority DESC, promo_id DESC";
        try (Cursor catCursor = DBUpdateUtil.getDBReader(c).rawQuery(sql, null)) {
            while (catCursor != null && catCursor.moveToNext()) {
                try {
                    JsonObject element = new JsonObject();
                    element.addProperty("promo_id", catCursor.getInt(catCursor.getColumnIndex("promo_id")));
                    element.addProperty("title", catCursor.getString(catCursor.getColumnIndex("title")));
                    element.addProperty("subtitle", catCursor.getString(catCursor.getColumnIndex("subtitle")));
                    element.addProperty("priority", catCursor.getInt(catCursor.getColumnIndex("priority")));
                    // Store the raw string for now so the retrieval method (getString/Int/etc) can vary as needed on the model
                    // The deserializer handles reading the string in the fromJson call
                    element.addProperty("student_type", catCursor.getString(catCursor.getColumnIndex("student_type")));
                    // Theme and action are stored as integers and mapped to their enums by the
                    // deserializers registered above.
                    element.addProperty("theme", catCursor.getInt(catCursor.getColumnIndex("theme")));
                    element.addProperty("promo_action", catCursor.getInt(catCursor.getColumnIndex("promo_action")));
                    element.addProperty("action_url", catCursor.getString(catCursor.getColumnIndex("action_url")));
                    element.addProperty("img", catCursor.getString(catCursor.getColumnIndex("img")));

                    CoursePromo alert = gson.fromJson(element, CoursePromo.class);
                    // Rows are appended in query order, so the list keeps the priority ordering.
                    results.add(alert);
                } catch (Exception e) {
                    // A failing row is logged by its promo_id and skipped, and the remaining
                    // promos are still read.
                    int alertID = catCursor.getInt(catCursor.getColumnIndex("promo_id"));
                    logError(c, " Error parsing promo data from row with id: " + alertID + " " + e.getMessage());
                }
            }
        } catch (Exception e) {
            logError(c, " Error parsing all promo data: " + e.getMessage());
        }

        return results;
    }

    /**
     * Tags every error from these readers with the NewCourseUI error type, so they can be told
     * apart in the API log.
     */
    private static void logError(Context c, String message) {
        APILogManager.getManager().logError(c, APILogManager.ErrorType.NewCourseUI, message);
    }

}
