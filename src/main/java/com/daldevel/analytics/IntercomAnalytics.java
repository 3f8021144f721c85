/*
 * Sends analytics events through the Intercom SDK client. Every event carries a base attribute
 * map, built fresh per call by getBaseAttr, with the current local time under "datetime". Most
 * methods add one extra attribute whose key equals the event name and log it under that name.
 * tackLogFirstTimeEvent instead checks a shared-preference flag per event type, so a given event
 * is sent at most once while that flag stays set.
 */
package com.daldevel.analytics;

import android.content.Context;

import com.daldevel.util.SharedPreferenceUtility;

import io.intercom.android.sdk.Intercom;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class IntercomAnalytics {

    public static String DAILY_DRILLS = "daily-drill-first-intrcm";
    public static String INTRO_TO_LR = "intotolr-first-open-intrcm";
    public static String SEQUENCING_GAMES = "sequencinggames-open-intrcm";
    public static String JUNE_2007 = "free-lsat-first-open-intrcm";

    private static String REGISTRATION = "user-registered-intercom";
    private static String APP_OPEN = "app_opened";
    private static String EXAM_DATE_CHOSEN = "exam_date_chosen";
    private static String SIGNED_UP_AT = "signed_up_at";
    private static String SELECTED_EXAM_DATE_AT = "selected_exam_date_at";
    private static String SCHOOL = "school";
    private static String GRAD_YEAR = "graduation_year";
    private static String EXAM_STATE = "exam_state";
    private static String DAILY_DRILL = "daily_drill";

    //GLOBAL
    private static String TIMESTAMP = "datetime";


    /**
     * The event name doubles as the attribute key, which holds the caller's string unchanged.
     */
    public static void trackSignedUpAt(String timeStamp) {
        Map<String, String> baseAttr = getBaseAttr();
        baseAttr.put(SIGNED_UP_AT, timeStamp);
        Intercom.client().logEvent(SIGNED_UP_AT, baseAttr);
    }

    public static void trackExamDate(String timeStamp) {
        Map<String, String> baseAttr = getBaseAttr();
        baseAttr.put(EXAM_DATE_CHOSEN, timeStamp);
        Intercom.client().logEvent(EXAM_DATE_CHOSEN, baseAttr);
    }

    public static void trackSelectedExamDateAt() {
        Map<String, String> baseAttr = getBaseAttr();
        // Epoch seconds, truncated by integer division: 5999 ms gives 5.
        baseAttr.put(SELECTED_EXAM_DATE_AT, String.valueOf(System.currentTimeMillis() / 1000L));
        Intercom.client().logEvent(SELECTED_EXAM_DATE_AT, baseAttr);
    }

    public static void tackSchool(String school){
        Map<String, String> baseAttr = getBaseAttr();
        baseAttr.put(SCHOOL, school);
        Intercom.client().logEvent(SCHOOL, baseAttr);
    }
    public static void tackGraduationYear(String gradYear){
        Map<String, String> baseAttr = getBaseAttr();
        baseAttr.put(GRAD_YEAR, gradYear);
        Intercom.client().logEvent(GRAD_YEAR, baseAttr);
    }
    public static void tackState(String state){
        // This is the only tracking method that catches failures from the client; the others let
        // exceptions reach the caller.
        try {
            Map<String, String> baseAttr = getBaseAttr();
            baseAttr.put(EXAM_STATE, state);
            Intercom.client().logEvent(EXAM_STATE, baseAttr);
        }catch (Exception ignored){
            ignored.printStackTrace();
        }
    }
    public static void tackDailyDrillCompleted(int completeProgress){
        Map<String, String> baseAttr = getBaseAttr();
        baseAttr.put(DAILY_DRILL, String.valueOf(completeProgress));
        Intercom.client().logEvent(DAILY_DRILL, baseAttr);
    }
    public static void tackAppOpened(){
        Map<String, String> baseAttr = getBaseAttr();
        Intercom.client().logEvent(APP_OPEN, baseAttr);
    }

    public static void tackUserRegistered(){
        Map<String, String> baseAttr = getBaseAttr();
        Intercom.client().logEvent(REGISTRATION, baseAttr);
    }

    /**
     * The flag is checked first and set only after logEvent has run for a known user. A call made
     * while the user id is -1 logs nothing and leaves the flag unset, so a later call can still
     * send the event.
     */
    public static void tackLogFirstTimeEvent(Context context, String typeEvent){
        if(!SharedPreferenceUtility.isTrackFirstTimeEvent(context, typeEvent)){
            if(SharedPreferenceUtility.getUserId(context) != -1) {
                Map<String, String> baseAttr = getBaseAttr();
                Intercom.client().logEvent(typeEvent, baseAttr);
                SharedPreferenceUtility.setTrackFirstTimeEvent(context, typeEvent, true);
            }
        }
    }

    /**
     * Formats with the device's default time zone and locale as year/month/day hour:minute:second
     * in 24-hour form. If formatting throws, the literal text "null" is sent instead.
     */
    private static String getCurrentDate() {
        String structure = "yyyy/MM/dd HH:mm:ss";
        String date = "null";
        try {

            SimpleDateFormat format = new SimpleDateFormat(structure);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            date = format.format(calendar.getTime());
        } catch (Exception ignored) {

        }
        return date;
    }

    /**
     * A new map per call, so attributes added by one event never leak into another.
     */
    private static Map<String, String> getBaseAttr(){
        Map<String, String> baseAttr = new HashMap<>();
        baseAttr.put(TIMESTAMP, getCurrentDate());
        return baseAttr;
    }
}
