/*
 * Sends analytics log entries to the backend as Log requests through the shared API manager.
 * Public helpers wrap a payload object and turn it into JSON with a Gson instance whose adapters
 * write the Error, Time and Event enums as their codes or keys. They then pass the action code and
 * that JSON to processLog. Replies are decoded only as a check, and failures are dropped. Push
 * tokens are sent only when the token or the UTC offset differs from what SharedPreferences holds,
 * and both values are stored after a successful send. The nested classes are the JSON payloads,
 * with SerializedName giving their short keys.
 */
package com.daldevel.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class APILogManager {
    private static APILogManager manager;
    private Gson gson;
    private static final String PUSH_UTC_OFFSET_FORMAT = "ZZZZZ";
    /**
     * Static, but assigned in the constructor, so PushTokenObject can only format the offset after
     * getManager has created the instance.
     */
    private static DateFormat pushTimezoneFormat;
    private static final String KEY_PUSH_TOKEN = "KEY_PUSH_TOKEN";
    private static final String KEY_TIMEZONE = "KEY_PUSH_TZ_OFFSET";

    /**
     * Private so that instances come only from getManager; the adapters make ErrorType, TimeType
     * and EventType fields serialize as codes or keys, not enum names.
     */
    private APILogManager() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ErrorType.class, new ErrorTypeSerializer());
        builder.registerTypeAdapter(TimeType.class, new TimeTypeSerializer());
        builder.registerTypeAdapter(EventType.class, new EventTypeSerializer());
        gson = builder.create();
        // Rebuilt with the default locale each time the manager is constructed; the pattern
        // produces the device's current UTC offset text.
        pushTimezoneFormat = new SimpleDateFormat(PUSH_UTC_OFFSET_FORMAT, Locale.getDefault());
    }

    /**
     * Lazy singleton; synchronized so concurrent first calls cannot build two managers.
     */
    public static synchronized APILogManager getManager() {
        if (manager == null) manager = new APILogManager();
        return manager;
    }

    /**
     * Builds the request parameters: the action's numeric code always, plus the JSON payload under
     * obj when one is given.
     */
    private void processLog(Context c, Action action, String objectString, LogListener logListener) {
        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter(Parameter.ID.action, action.getActionCode()));
        // Only the payload-less log overload passes an empty string. gson.toJson never returns
        // empty text, so the other overloads always add obj.
        if(!objectString.isEmpty()) params.add(new Parameter(Parameter.ID.obj, objectString));

        // Runs asynchronously through the API manager; this method returns before the server
        // replies.
        API.getManager().process(c, new APIRequest(c, API.Action.Log, params), new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult result) {
                try {
                    //NOTE: Since this is only logging, we don't do anything with the result data
                    result.decodeResult(String.class);
                    if (logListener != null) logListener.onSuccess(result);
                } catch (API.TestMaxException e) {
                    onError(e.getErrorType());
                } catch (Exception e2) {
                    onError(API.ErrorType.genericError);
                }
            }

            // Both server errors and decode failures from onSuccess arrive here and produce no
            // further action.
            @Override
            public void onError(API.ErrorType errorType) {

            }
        });
    }

    public void log(Context c, Action action) {
        processLog(c, action, "", null);
    }

    /**
     * props is serialized with the configured Gson, so enum fields use the registered serializers;
     * for example an ErrorObject for ContentDownload writes er as -7.
     */
    public <T> void log(Context c, Action action, T props, LogListener listener) {
        processLog(c, action, getJsonString(props), listener);
    }

    public <T> void log(Context c, Action action, T props) {
        processLog(c, action, getJsonString(props), null);
    }

    public void logError(Context c, ErrorType errorType, String html) {
        log(c, Action.error, new ErrorObject(errorType, html));
    }

    public void logError(Context c, ErrorType errorType) {
        logError(c, errorType, "");
    }

    /**
     * The long time is stored as a double in TimeObject, and its type is written as "app_wide" or
     * "video".
     */
    public void logTime(Context c, long time, TimeType timeType) {
        log(c, Action.time, new TimeObject(time, timeType));
    }

    public void logEvent(Context c, EventType eventType, String desc) { log(c, Action.appEvent, new EventObject(eventType, desc)); }

    public void logEvent(Context c, EventType eventType) { logEvent(c, eventType, ""); }

    /**
     * The offset is captured once in the payload and reused for both the comparison and the stored
     * value, so what is saved matches what was sent.
     */
    public void logPushToken(Context c, String newToken) {
        PushTokenObject pushTokenObject = new PushTokenObject(newToken);
        if (shouldLogToken(c, newToken, pushTokenObject.mLocalTimezone)) {
            // Token and offset are saved only after a successful send, so a failed send leaves the
            // stored values unchanged and the next call retries.
            log(c, Action.pushEvent, pushTokenObject, (result) -> {
                SharedPreferences.Editor spEditor = SharedPreferenceUtility.getSPEditor(c);
                spEditor.putString(KEY_PUSH_TOKEN, newToken);
                spEditor.putString(KEY_TIMEZONE, pushTokenObject.mLocalTimezone);
                spEditor.apply();
            });
        }
    }

    /**
     * Fetches the Firebase instance token asynchronously and passes it to the instance method. An
     * unsuccessful task or any exception ends the attempt silently.
     */
    public static void logPushToken(Context c) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    try {
                        String instanceId = task.getResult().getToken();
                        APILogManager.getManager().logPushToken(c, instanceId);
                    } catch (Exception e){}
                });
    }

    private <T> String getJsonString(T object) {
        return gson.toJson(object);
    }

    /**
     * True when either value differs from the stored one. For example, an unchanged token with a
     * new offset after a daylight-saving change still triggers a send.
     */
    private boolean shouldLogToken(Context c, String newToken, String tmz) {
        String existingToken = SharedPreferenceUtility.getSP(c).getString(KEY_PUSH_TOKEN, "");
        String existingTmz = SharedPreferenceUtility.getSP(c).getString(KEY_TIMEZONE, "");
        return !newToken.equals(existingToken) || !tmz.equals(existingTmz);
    }

    /**
     * Each constant's code is what processLog sends as the action parameter.
     */
    public enum Action{
        blockSeen(2),
        error(3),
        time(4),
        appEvent(5),
        mbThreadRead(6),
        pushEvent(10),
        accomodationTime(11),
        notifClick(12),
        ptComplete(13),
        userUIVersion(14),
        lastActiveEvent(15);

        private int code;

        public int getActionCode() {
            return code;
        }

        Action(int code) {
            this.code = code;
        }
    }

    public enum EventType {
        RatingNo(20),
        RatingYes(21);

          private int key;

        public int getEventCode() {
            return key;
        }

        EventType(int key) {
            this.key = key;
        }
    }

    public enum TimeType{
        app("app_wide"),
        video("video");

        String key;

        TimeType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Serialized by ErrorTypeSerializer as the number, for example NewCourseUI as -8.
     */
    public enum ErrorType{
        GenericError(99),
        DBUpgradeHelper(-1),
        OfficeHrs(-2),
        JSONFileParse(-3),
        PushNotif(-4),
        ContentUpdate(-5),
        ContentSyncGet(-6),
        ContentDownload(-7),
        NewCourseUI(-8);

        private int key;

        public int getErrorCode() {
            return key;
        }

        ErrorType(int key) {
            this.key = key;
        }
    }

    /**
     * Not serialized directly; LastActiveEventObj copies the event ID into an int field.
     */
    public enum LastActiveEvent {
        MULTIPLE_CHOICE(1),
        FLASHCARDS(2),
        LECTURE(3),
        PURCHASE(4),
        OFFICE_HRS(5),
        TUTORING(6),
        MSG_BOARD(7);

        private final int mEventID;

        public int getEventID() {
            return mEventID;
        }

        LastActiveEvent(int eventID) {
            mEventID = eventID;
        }
    }

    /**
     * Keys to, ti and tz carry the token, the UTC offset text and the default time-zone ID.
     */
    public static class PushTokenObject {
        @SerializedName("to")
        String mPushToken;
        @SerializedName("ti")
        String mLocalTimezone;
        @SerializedName("tz")
        String mTimezoneDBName;

        PushTokenObject(String pashToken) {
            mPushToken = pashToken;
            // Uses the static formatter, so this constructor depends on the manager having been
            // created.
            mLocalTimezone = pushTimezoneFormat.format(new Date());
            mTimezoneDBName = TimeZone.getDefault().getID();
        }
    }

    /**
     * Has no SerializedName annotations, so its JSON keys are the field names time and type.
     */
    public static class TimeObject {
        double time;
        TimeType type;

        TimeObject(double time, TimeType type) {
            this.time = time;
            this.type = type;
        }
    }

    public static class EventObject {
        @SerializedName("ev")
        EventType eventType;

        @SerializedName("r")
        String errorDesc;

        EventObject(EventType eventType) {
            this.eventType = eventType;
            this.errorDesc = "";
        }

        EventObject(EventType eventType, String desc) {
            this.eventType = eventType;
            this.errorDesc = desc;
        }
    }
    public static class ErrorObject {
        @SerializedName("er")
        ErrorType errorType;

        @SerializedName("r")
        String errorDesc;

        ErrorObject(ErrorType errorType) {
            this.errorType = errorType;
            this.errorDesc = "";
        }

        ErrorObject(ErrorType errorType, String desc) {
            this.errorType = errorType;
            this.errorDesc = desc;
        }
    }

    public static class PrepTestCompleteObj {
        @SerializedName("pt_num")
        String mPrepTestNum;
        @SerializedName("scaled_score")
        int mScaledScore;
        @SerializedName("session_id")
        int mSessionId;
        @SerializedName("raw_score")
        int mRawScore;

        /**
         * mPrepTestNum becomes "d" plus the third space-separated word of a diagnostic name, "fpt"
         * when ptNum is -1, or else the number as text.
         */
        public PrepTestCompleteObj(String testName, int ptNum, int sessionid, int scaledScore, int rawScre) {
            if (testName.contains("Diagnostic")) {
                String[] split = testName.split(" ");
                // Needs at least three words: "Diagnostic Test 2" gives split[2] "2" and then
                // "d2". A shorter name throws ArrayIndexOutOfBoundsException.
                this.mPrepTestNum = String.format(java.util.Locale.getDefault(),"d%s", split[2]);
            } else {
                    // For example, ptNum 45 gives "45".
                    this.mPrepTestNum = ptNum == -1 ? "fpt" : "" + ptNum;
            }
            this.mScaledScore = scaledScore;
            this.mSessionId = sessionid;
            this.mRawScore = rawScre;
        }
    }

    public static class UserUIVersion {
        @SerializedName("ui_version")
        int mNewUISelected;

        public UserUIVersion(boolean newUISelected) {
            // Sent as 1 or 0 instead of a JSON boolean.
            this.mNewUISelected = newUISelected ? 1 : 0;
        }
    }

    /**
     * The Integer fields can stay null. This Gson is built without serializeNulls, so null
     * action_id or menu_id keys are left out of the JSON.
     */
    public static class LastActiveEventObj {
        @SerializedName("event_id")
        int mEventID;

        @SerializedName("action_id")
        Integer mActionID;
        @SerializedName("menu_id")
        Integer mMenuID;

        public LastActiveEventObj(LastActiveEvent event, Integer actionId, Integer menuId) {
            this.mEventID = event.getEventID();
            this.mActionID = actionId;
            this.mMenuID = menuId;
        }

        public void setActionID(Integer id) {
            mActionID = id;
        }

        public void setMenuID(Integer id) {
            mMenuID = id;
        }

        public LastActiveEventObj(LastActiveEvent event, Integer actionId) {
            this(event, actionId, null);
        }

        public LastActiveEventObj(LastActiveEvent event) {
            this(event, null, null);
        }
    }

    ////// All Serializers
    private static class ErrorTypeSerializer implements JsonSerializer<ErrorType> {
        @Override
        public JsonElement serialize(ErrorType src, Type typeOfSrc, JsonSerializationContext context) {
            // Replaces the enum name with its numeric error code.
            return context.serialize(src.getErrorCode());
        }
    }

    private static class TimeTypeSerializer implements JsonSerializer<TimeType> {
        @Override
        public JsonElement serialize(TimeType src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes the string key, for example video becomes "video".
            return context.serialize(src.getKey());
        }
    }

    private static class EventTypeSerializer implements JsonSerializer<EventType> {
        @Override
        public JsonElement serialize(EventType src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes the numeric event code, for example RatingYes becomes 21.
            return context.serialize(src.getEventCode());
        }
    }

    /**
     * The callback processLog invokes after a reply that decodes; logPushToken uses it to persist
     * the sent values.
     */
    private interface LogListener { void onSuccess(APIResult result); }
}
