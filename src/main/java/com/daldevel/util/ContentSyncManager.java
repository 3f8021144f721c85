/*
 * Keeps a user's study progress in step between the local SQLite tables, SharedPreferences and the
 * server. pushUserContent sends local changes gathered by McqServerSyncUtility and stores the
 * timestamps the server returns. getUserContent asks for everything newer than the latest saved
 * sync timestamp, and the static sIsCurrentlySyncing flag blocks a second request while one is
 * open. Small responses are written at once by saveServerResponse. A response whose updateSize
 * exceeds 250 is parked in the static sServerResponse and announced by broadcast, and an Activity
 * later calls checkForDelayedSaving to write it on a background thread behind a progress view.
 * Progress resets, starred flags and manual completion are separate one-shot server calls.
 */
package com.daldevel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.daldevel.R;
import com.daldevel.analytics.IntercomAnalytics;
import com.daldevel.api.RetrofitProvider;
import com.daldevel.notifications.NotificationsManager;
import com.daldevel.section_course_flow.helper.CourseViewHelper;
import com.daldevel.section_lecture.helper.LectureProgressDBUtil;
import com.daldevel.section_mcq_lsac.helper.McqServerSyncUtility;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.database.ActionActivityDbUtil;
import com.daldevel.util.database.DBUpdateUtil;
import com.daldevel.util.database.FlashcardsDbUtil;
import com.daldevel.util.database.PurchasesDBUtil;
import com.daldevel.util.database.StoreDBUtil;
import com.daldevel.view.CustomDownloadView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;

public class ContentSyncManager {
    /**
     * Broadcast action sent by getUserContent when a large response is parked in sServerResponse
     * instead of being saved.
     */
    public static final String KEY_DELAYED_CONTENT_SYNC = "com.daldevel.section_course_flow.view.MainActivity.KEY_DELAYED_CONTENT_SYNC";
    /**
     * Compared with the response's updateSize using a strict greater-than, so 251 delays saving
     * and 250 saves at once.
     */
    private static final int CONTENT_SYNC_DELAY_THRESHOLD = 250;

    /**
     * Broadcast action sent after a response has been saved, only in the LSATMax app build.
     */
    public static final String KEY_COURSE_UI_REFRESH = "com.daldevel.section_course_flow.view.MainActivity.KEY_COURSE_UI_REFRESH";
    /**
     * Broadcast action posted to the main looper when a server feature flag changes the stored
     * course UI choice.
     */
    public static final String KEY_FF_COURSE_UI_CHANGE = "com.daldevel.section_course_flow.view.MainActivity.KEY_FF_COURSE_UI_CHANGE";
    /**
     * Broadcast action sent one second after the server reports a newly expired package.
     */
    public static final String KEY_OPEN_STORE = "com.daldevel.section_course_flow.view.MainActivity.KEY_OPEN_STORE";

    public static final String ID_PUSH_FLASH_TS = "flash_timestamp";
    public static final String ID_PUSH_ANSWER_TS = "answer_timestamp";
    public static final String ID_PUSH_LECTURE_TS = "lecture_timestamp";
    public static final String ID_PUSH_HL_TS = "hl_timestamp";
    public static final String ID_PUSH_FLAG_TS = "flag_timestamp";
    public static final String ID_PUSH_MC_TIME_TS = "mc_timestamp";

    /**
     * Preference keys of the per-category sync timestamps. getMaxTimestamp takes the latest of
     * these and the global one, and saveContentUpdateTs overwrites them all with the server's
     * value.
     */
    private static final String[] sIndividualSyncTsKeys = new String[] {
            "TIMESTAMP_FLASH",
            "TIMESTAMP_ANSWERED",
            "TIMESTAMP_LECTURE",
            "TIMESTAMP_MC_HIGHLIGHTS",
            "TIMESTAMP_HIGHLIGHTS_BRIDGE",
            "TIMESTAMP_FLAGGED",
            "TIMESTAMP_ANSWERED_TIME"
    };

    /**
     * Fallback for any timestamp key that was never saved. It uses the same "yyyy MM dd HH:mm:ss"
     * pattern that getMaxTimestamp parses.
     */
    public static final String DEFAULT_SYNC_TIMESTAMP = "1970 01 01 01:01:01";
    /**
     * Preference key of the global sync timestamp. The server sends its new value in the field
     * named by the next constant.
     */
    private static final String KEY_ANSWER_SYNC_GET_TS_SAVE = "KEY_ANSWER_SYNC_GET_TS";
    private static final String KEY_ANSWER_SYNC_GET_TS_API = "user_content_ts";

    /**
     * Names of the arrays in a get response, each routed to its own save routine in
     * saveServerResponse.
     */
    public static final String ID_GET_FLASHCARD_ARRAY = "fc_answered";
    public static final String ID_GET_ANSWERED_ARRAY = "mc_answered";
    public static final String ID_GET_FLAGGED_Q = "flagged_q";
    public static final String ID_GET_MC_HIGHLIGHTS = "mc_highlights";
    public static final String ID_GET_MC_HIGHLIGHTS_BRIDGE = "mc_highlights_bridge";
    public static final String ID_GET_MC_TIMES = "mc_times";
    public static final String ID_GET_LECTURES = "lecture_items";

    public static final String ID_GET_REFERRAL_LINK = "referral_link";

    private static final String ID_GET_DD_DAYS_COMPLETE = "dd_complete";
    private static final String ID_GET_ACTION_COMPLETE = "action_complete";
    public static final String ID_GET_EXPIRED_PACKAGES = "expired_packages";
    private static final String ID_GET_ACTIVE_MESSAGES = "active_messages";
    private static final String ID_GET_EXPIRATION_TIMESTAMP = "expiration_timestamp";
    public static final String ID_GET_FEATURE_FLAGS = "featureFlags";
    private final static String KEY_FF_NEW_COURSE_UI = "new_course_ui";
    /**
     * Set by getUserContent and cleared only by finishResponseSaving, so it stays true through a
     * delayed save as well.
     */
    public static boolean sIsCurrentlySyncing = false;
    /**
     * A non-null value means a large response is waiting for checkForDelayedSaving.
     * startDelayedSaving sets it back to null.
     */
    private static JsonObject sServerResponse;
    /**
     * Start time of the current get request. The feature-flag check uses it so that a local
     * preference changed after this moment is not overwritten.
     */
    private static Date sSyncGetStartTime;

    /**
     * Keys of the map returned by readSyncData, each passed to the server under the matching
     * parameter in pushUserContent.
     */
    public static final String ID_PARAM_FLASHCARD_ARRAY = "flashcard_array";
    public static final String ID_PARAM_ANSWERED_ARRAY = "answered_array";
    public static final String ID_PARAM_UPDATED_LECTURES = "updated_lectures";
    public static final String ID_PARAM_UPDATED_MC_HIGHLIGHTS = "updated_mchighlights";
    public static final String ID_PARAM_MC_TIME = "mc_time";
    public static final String ID_PARAM_FLAGGED_Q = "flagged_q";

    /**
     * Response field giving the size of the update, compared with CONTENT_SYNC_DELAY_THRESHOLD.
     */
    private static final String KEY_UPDATE_SIZE = "updateSize";
    private static final String ID_GET_REG_TS = "reg_ts";
    private static final String ID_GET_PROFILE_PHOTO_FILE = "profile_photo_file_name";

    /**
     * Sends one question's starred state as 1 or 0 through processSilently, with no response
     * callback.
     */
    public static void updateStarredStatus(Context c, int qID, boolean isStarred) {
        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter(Parameter.ID.type, "QUESTION"));
        params.add(new Parameter(Parameter.ID.qID, qID));
        params.add(new Parameter(Parameter.ID.starred, isStarred ? 1 : 0));
        APIRequest request = new APIRequest(c, API.Action.UpdateStarred, params);
        API.getManager().processSilently(c, request);
    }

    /**
     * Each reset kind pairs the numeric ID sent to the server with the local table and the column
     * whose maximum value bounds the reset.
     */
    public enum ResetType {
        ANSWERED(10,"answered","timestamp"),
        FLASHCARD(11,"flashcard_answered","timestamp"),
        LECTURE(12,"lecture_progress","updated_ts");

        int mResetTypeID;
        String mTableName;
        String mTimestampColumn;
        ResetType(int resetTypeID, String tableName, String timestampColumn) {
            mResetTypeID = resetTypeID;
            mTableName = tableName;
            mTimestampColumn = timestampColumn;
        }
    }
    /**
     * Finds the newest timestamp in the table and asks the server to reset progress up to it. The
     * local rows are deleted only in the success callback. An empty table makes MAX return NULL,
     * so only the success toast is shown and no request is made. If the cursor is null or empty,
     * the initial empty string is not null, so the request is sent with an empty timestamp.
     */
    public static void resetProgressHistory(final Context c, final ResetType resetType) {
        String maxTimestampStr = "";
        try {
            // The table and column names come only from the enum constants, never from outside
            // input.
            Cursor cur = DBUpdateUtil.getDBReader(c).rawQuery(String.format(Locale.getDefault(),"SELECT MAX(%s) as max FROM %s;",resetType.mTimestampColumn,resetType.mTableName),null);
            if(cur != null) {
                if(cur.moveToFirst()) {
                    int colIndex = cur.getColumnIndex("max");
                    maxTimestampStr = cur.getString(colIndex);
                }
                cur.close();
            }
            if(maxTimestampStr != null) {
                resetProgressOnAPI(c,resetType,maxTimestampStr);
            } else {
                Toast.makeText(c,"Progress cleared successfully!",Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the reset type ID and the bound timestamp. On success it deletes every row of the
     * reset type's table, not only the rows up to that timestamp.
     */
    private static void resetProgressOnAPI(final Context c, final ResetType resetType, final String maxTimestamp) {
        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter(Parameter.ID.resetType, resetType.mResetTypeID));
        params.add(new Parameter(Parameter.ID.resetTs, maxTimestamp));
        APIRequest request = new APIRequest(c, API.Action.ResetProgress, params);
        API.getManager().process(c, request, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult result) {
                try {
                    // decodeResult may throw TestMaxException, which is routed to onError, so the
                    // delete runs only after it returns normally.
                    result.decodeResult(String.class);
                    SQLiteDatabase db = DBUpdateUtil.getDBReader(c);
                    db.execSQL(String.format(Locale.getDefault(),"delete from %s;",
                            resetType.mTableName));
                    Toast.makeText(c,"Progress cleared successfully!",Toast.LENGTH_LONG).show();
                }
                catch (API.TestMaxException e) {
                    onError(e.getErrorType());
                }
                catch (Exception e) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
                // Network errors show their own description, and every other type falls back to
                // the generic message.
                if(errorType == API.ErrorType.network) {
                    Toast.makeText(c,errorType.getErrorDescription(),Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(c,API.ErrorType.genericError.getErrorDescription(),Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    /**
     * Reads the pending local changes once and sends each of the six categories under its own
     * parameter. On success the server's map of new timestamps goes back to serverSyncUtility for
     * saving. onError is empty, so a failed push shows no message.
     */
    public static void pushUserContent(final Context c, final McqServerSyncUtility serverSyncUtility) {
        HashMap<String,JsonElement> data = serverSyncUtility.readSyncData();

        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter(Parameter.ID.answered_array,data.get(ID_PARAM_ANSWERED_ARRAY)));
        params.add(new Parameter(Parameter.ID.flashcard_array,data.get(ID_PARAM_FLASHCARD_ARRAY)));
        params.add(new Parameter(Parameter.ID.updated_lectures,data.get(ID_PARAM_UPDATED_LECTURES)));
        params.add(new Parameter(Parameter.ID.updated_mchighlights,data.get(ID_PARAM_UPDATED_MC_HIGHLIGHTS)));
        params.add(new Parameter(Parameter.ID.mc_time,data.get(ID_PARAM_MC_TIME)));
        params.add(new Parameter(Parameter.ID.flagged_q,data.get(ID_PARAM_FLAGGED_Q)));

        APIRequest request = new APIRequest(c, API.Action.ContentSyncPush, params);
        API.getManager().process(c, request, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult result) {
                try {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    LinkedTreeMap tsMap = result.decodeResult(LinkedTreeMap.class);
                    serverSyncUtility.saveNewSyncTimestamps(c, tsMap);
                }
                catch (API.TestMaxException e) {
                    onError(e.getErrorType());
                }
                catch (Exception e) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
            }
        });
    }

    /**
     * Returns the latest of the global timestamp and each individual one. When one individual key
     * holds a later moment than the global value, that later moment is returned, reformatted in
     * the same pattern. An unparseable individual value is logged and skipped. If the global value
     * itself cannot be parsed, every comparison throws and it is returned unchanged.
     */
    private static String getMaxTimestamp(Context c) {
        SharedPreferences sp = SharedPreferenceUtility.getSP(c);
        String maxTS = sp.getString(KEY_ANSWER_SYNC_GET_TS_SAVE,DEFAULT_SYNC_TIMESTAMP);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss", Locale.getDefault());
        for (String tsKey: sIndividualSyncTsKeys) {
            String individualTS = sp.getString(tsKey,DEFAULT_SYNC_TIMESTAMP);
            try {
                Date maxDate = sdf.parse(maxTS);
                Date individualDate = sdf.parse(individualTS);
                // Only a strictly later date replaces the current maximum, so equal timestamps
                // keep the earlier key's value.
                if(individualDate.compareTo(maxDate) > 0) {
                    maxTS = sdf.format(individualDate);
                }
            } catch (Exception e) {
                logError(c, "Max ts parse for " + tsKey + " : " + individualTS + " e: " + e.toString());
            }
        }

        return maxTS;
    }

    /**
     * A null or empty server value is ignored, so a missing field leaves the saved timestamps as
     * they were. Otherwise the same value goes to the global key and to every individual key, so
     * the next getMaxTimestamp returns it. apply() writes asynchronously.
     */
    private static void saveContentUpdateTs(Context c, String contentUpdateTs) {
        if(TextUtils.isEmpty(contentUpdateTs))
            return;
        SharedPreferences.Editor spEditor = SharedPreferenceUtility.getSPEditor(c);
        spEditor.putString(KEY_ANSWER_SYNC_GET_TS_SAVE,contentUpdateTs);
        for (String individualSyncTScKey: sIndividualSyncTsKeys) {
            spEditor.putString(individualSyncTScKey,contentUpdateTs);
        }
        spEditor.apply();
    }

    /**
     * Writes each section of a get response to local storage in a fixed order. Most absent
     * sections leave local data untouched. Purchases are always cleared, notification settings are
     * always saved (as an empty array when absent), and in LsatMax builds expired packages are
     * always saved too. Afterwards the sync flag is cleared and, in the LSATMax app, a UI refresh
     * is broadcast.
     */
    private static void saveServerResponse(final Context c, final McqServerSyncUtility serverSyncUtility, final JsonObject serverResponse) {
        // A null response, as when startDelayedSaving runs with nothing parked, only clears the
        // sync state.
        if (serverResponse == null) {
            finishResponseSaving();
            return;
        }

        if(serverResponse.has(KEY_ANSWER_SYNC_GET_TS_API)) {
            JsonElement contentTSJson = serverResponse.get(KEY_ANSWER_SYNC_GET_TS_API);
            String contentUpdateTs = contentTSJson.getAsString();
            saveContentUpdateTs(c,contentUpdateTs);
        }

        // Purchases are replaced wholesale: existing rows are cleared even when the response
        // carries no purchases array.
        PurchasesDBUtil.deleteAllRecord(c);
        if(serverResponse.has("purchases")) {
            JsonArray purchasesArray = serverResponse.getAsJsonArray("purchases");
            PurchasesDBUtil.addPurchases(c,purchasesArray, APILogManager.ErrorType.ContentSyncGet);
        }

        // One writer handle is shared by all the database saves below.
        SQLiteDatabase dbWriter = DBUpdateUtil.getDBWriter(c);

        if(serverResponse.has(ID_GET_FLAGGED_Q)) {
            JsonArray flaggedSync = serverResponse.getAsJsonArray(ID_GET_FLAGGED_Q);
            serverSyncUtility.saveFlaggedIntoDB(flaggedSync, dbWriter, c);
        }

        if(serverResponse.has(ID_GET_MC_HIGHLIGHTS)) {
            JsonArray highlightsSync = serverResponse.getAsJsonArray(ID_GET_MC_HIGHLIGHTS);
            serverSyncUtility.saveMCHighlightsIntoDB(highlightsSync, dbWriter, c);
        }

        if(serverResponse.has(ID_GET_MC_HIGHLIGHTS_BRIDGE)) {
            JsonArray highlightsBridgeSync = serverResponse.getAsJsonArray(ID_GET_MC_HIGHLIGHTS_BRIDGE);
            serverSyncUtility.saveHighlightsBridgeIntoDB(highlightsBridgeSync, dbWriter, c);
        }

        if(serverResponse.has(ID_GET_MC_TIMES)) {
            JsonArray answeredTimeSync = serverResponse.getAsJsonArray(ID_GET_MC_TIMES);
            serverSyncUtility.saveAnsweredTimeIntoDB(answeredTimeSync, dbWriter, c);
        }

        if(serverResponse.has(ID_GET_ANSWERED_ARRAY)) {
            JsonArray answeredSync = serverResponse.getAsJsonArray(ID_GET_ANSWERED_ARRAY);
            serverSyncUtility.saveAnswered(answeredSync, dbWriter, c);
        }

        if(serverResponse.has(ID_GET_FLASHCARD_ARRAY)) {
            JsonArray flashcardSync = serverResponse.getAsJsonArray(ID_GET_FLASHCARD_ARRAY);
            FlashcardsDbUtil.saveFCAnswered(flashcardSync, dbWriter, c);
        }

        if(serverResponse.has(ID_GET_LECTURES)) {
            JsonArray lectureSync = serverResponse.getAsJsonArray(ID_GET_LECTURES);
            LectureProgressDBUtil.saveLectures(lectureSync, dbWriter, c);
        }

        // Starts empty so that saveNotifSettingsFromServer is still called when the field is
        // missing. Failures are logged, not rethrown.
        JsonArray notifSettings = new JsonArray();
        try {
            if(serverResponse.has("notif_settings")) {
                notifSettings = serverResponse.getAsJsonArray("notif_settings");
            }
            NotificationsManager.saveNotifSettingsFromServer(c,notifSettings);
        } catch (Exception e) {
            logError(c,"Error saving notif settings from server: " + notifSettings.toString());
        }

        // The signup timestamp goes to analytics only when it is non-empty and getUserId returns
        // something other than -1.
        if(serverResponse.has(ID_GET_REG_TS)) {
            String timestamp = readStringFromResponse(serverResponse, ID_GET_REG_TS);
            if(!TextUtils.isEmpty(timestamp)) {
                if(SharedPreferenceUtility.getUserId(c) != -1) {
                    IntercomAnalytics.trackSignedUpAt(timestamp);
                }
            }
        }
        if(serverResponse.has(ID_GET_PROFILE_PHOTO_FILE)) {
            String imageURL = readStringFromResponse(serverResponse,ID_GET_PROFILE_PHOTO_FILE);
            if(!TextUtils.isEmpty(imageURL)) {
                SharedPreferenceUtility.setImageURL(c,imageURL);
            }
        }

        if(serverResponse.has(ID_GET_ACTIVE_MESSAGES)) {
            try {
                // getAsInt throws for a value that is not numeric. That case is logged and the
                // saved count is left as it was.
                int activeMessage = serverResponse.get(ID_GET_ACTIVE_MESSAGES).getAsInt();
                SharedPreferenceUtility.saveNumActiveMessages(c,activeMessage);
            }
            catch (Exception e) {
                logError(c,"Error reading active messages : " + serverResponse.get(ID_GET_ACTIVE_MESSAGES).toString());
            }
        }

        // Each entry that has both "day" and "date" sets the last daily drill, so the last such
        // entry wins. For example, entries with day 3 then day 5 leave 5 saved. An unreadable day
        // is logged and saved as 0.
        if(serverResponse.has(ID_GET_DD_DAYS_COMPLETE)) {
            try {
                JsonArray resultArray = serverResponse.getAsJsonArray(ID_GET_DD_DAYS_COMPLETE);
                for (int i = 0 ; i < resultArray.size(); i++) {
                    JsonObject individualResult = resultArray.get(i).getAsJsonObject();
                    if(individualResult != null && individualResult.has("day")
                            && individualResult.has("date")) {
                        int day = 0;
                        try {
                            day = individualResult.get("day").getAsInt();
                        } catch (Exception e ) {
                            logError(c, "Error reading day from: " + individualResult.toString());
                        }
                        SharedPreferenceUtility.setLastDailyDrills(c,day);
                    }
                }
            } catch (Exception e) {
                logError(c, "dd days complete: " + e.toString());
            }
        }

        // optInt returns 0 for an entry that is not a number. BarMax builds record each ID as 100%
        // progress, and other builds mark it complete through ActionActivityDbUtil.
        if(serverResponse.has(ID_GET_ACTION_COMPLETE)) {
            try {
                JSONArray resultArray = ContentUpdateManager.readArrayFromResponse(serverResponse,ID_GET_ACTION_COMPLETE);
                for (int i = 0 ; i < resultArray.length(); i++) {
                    int activityID = resultArray.optInt(i);
                    if(Utility.isBarMax()) {
                        ProgressUtility.setProgress(c,activityID,100);
                    } else {
                        ActionActivityDbUtil.markLectureComplete(c,activityID);
                    }
                }
            }
            catch (Exception e) {
                logError(c,"Action complete: " + e.toString());
            }
        }

        if (serverResponse.has(ID_GET_REFERRAL_LINK)) {
            // getAsString throws if the referral link is not a primitive. That exception is not
            // caught here.
            CourseViewHelper.setReferralLink(c, serverResponse.get(ID_GET_REFERRAL_LINK).getAsString());
        }

        if (serverResponse.has(ID_GET_FEATURE_FLAGS) && Utility.isLSATMaxApp()) {
            JsonObject featureFlagsObj = serverResponse.getAsJsonObject(ID_GET_FEATURE_FLAGS);
            // The server flag is ignored if the local preference changed after this sync started,
            // so the user's newer choice wins. A differing value is stored, then the broadcast is
            // posted to the main looper.
            if (!CourseViewHelper.newUIPrefChangedAfterSyncStart(c, sSyncGetStartTime)) {
                boolean prevDisplayNewCourseUI = CourseViewHelper.getDisplayNewCourseUI(c);
                boolean displayNewCourseUI = prevDisplayNewCourseUI;
                if (featureFlagsObj.has(KEY_FF_NEW_COURSE_UI)) {
                    // A flag value of 1 turns the new UI on, and any other integer turns it off. A
                    // missing key keeps the current choice, so nothing changes.
                    displayNewCourseUI = featureFlagsObj.get(KEY_FF_NEW_COURSE_UI).getAsInt() == 1;
                }
                if (prevDisplayNewCourseUI != displayNewCourseUI) {
                    CourseViewHelper.setDisplayNewCourseUI(c, displayNewCourseUI);
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> c.sendBroadcast(new Intent(KEY_FF_COURSE_UI_CHANGE)));
                }
            }
        }
        // An absent expired-packages field is saved as an empty array. saveExpiredPkgsFromServer
        // reports whether any package newly expired.
        if(Utility.isLsatMax()) {
            JsonArray expPkgsArray = new JsonArray();
            if(serverResponse.has(ID_GET_EXPIRED_PACKAGES)) {
                expPkgsArray = serverResponse.getAsJsonArray(ID_GET_EXPIRED_PACKAGES);
            }
            boolean newPkgsExpired = StoreDBUtil.saveExpiredPkgsFromServer(c, expPkgsArray, APILogManager.ErrorType.ContentSyncGet);

            // Open the store if a new package expired
            if(newPkgsExpired) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Posted to the main looper with a 1000 ms delay.
                mainHandler.postDelayed(() -> c.sendBroadcast(new Intent(KEY_OPEN_STORE)), 1000L);
            }

            if(serverResponse.has(ID_GET_EXPIRATION_TIMESTAMP)) {
                String expiredTs = readStringFromResponse(serverResponse,ID_GET_EXPIRATION_TIMESTAMP);
                // The user's Intercom profile is updated only when saveMaxAccessExpiredTs reports
                // a new expiration.
                boolean newExpiration = StoreDBUtil.saveMaxAccessExpiredTs(c, expiredTs);
                if(newExpiration) {
                    IntercomUtils.updateUser(c);
                }
            }
        }
        // The sync state is cleared before the refresh broadcast goes out.
        finishResponseSaving();
        if(Utility.isLSATMaxApp())
            c.sendBroadcast(new Intent(KEY_COURSE_UI_REFRESH));
    }

    /**
     * Prefixes the message with "CS Get: " and logs it under the ContentSyncGet error type.
     */
    public static void logError(Context c, String errorMsg) {
        APILogManager apiLogManagerObj = APILogManager.getManager();
        errorMsg = "CS Get: " + errorMsg;
        apiLogManagerObj.logError(c,
                APILogManager.ErrorType.ContentSyncGet,
                errorMsg);
    }

    private static boolean isUpdateDelayed() {
        return sServerResponse != null;
    }

    /**
     * Saves whatever response is parked, clears it, then notifies the listener. It runs on the
     * caller's thread, and checkForDelayedSaving calls it on a new thread. With nothing parked,
     * saveServerResponse receives null and only clears the sync state.
     */
    public static void startDelayedSaving(final Context c, final ContentSyncListener listener) {
        McqServerSyncUtility serverSyncUtility = new McqServerSyncUtility(c);
        saveServerResponse(c, serverSyncUtility, sServerResponse);
        sServerResponse = null;
        if(listener != null) {
            listener.onComplete();
        }
    }

    private static void finishResponseSaving() {
        sIsCurrentlySyncing = false;
        sSyncGetStartTime = null;
    }

    /**
     * Returns at once if a get is already running. Otherwise it records the start time and sends
     * API version 2 with the latest saved timestamp, adding dd_last_taken in the LSATMax app. A
     * failed request clears the sync state through onError.
     */
    public static void getUserContent(final Context c, final McqServerSyncUtility serverSyncUtility) {
        if(sIsCurrentlySyncing)
            return;
        sIsCurrentlySyncing = true;
        sSyncGetStartTime = new Date();
        String timestamp = getMaxTimestamp(c);
        ArrayList<Parameter> params = new ArrayList<>();
        final int API_VERSION = 2;
        params.add(new Parameter(Parameter.ID.apiVersion, API_VERSION));
        params.add(new Parameter(Parameter.ID.update_ts, timestamp));
        if(Utility.isLSATMaxApp()) {
            params.add(new Parameter(Parameter.ID.dd_last_taken));
        }
        APIRequest request = new APIRequest(c, API.Action.ContentSyncGet, params);
        API.getManager().process(c, request, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult result) {
                try {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    JsonObject serverResponse = new Gson().toJsonTree(result.decodeResult(LinkedTreeMap.class)).getAsJsonObject();
                    boolean delaySaving = false;
                    // For example, an updateSize of 300 exceeds 250, so the response is parked and
                    // KEY_DELAYED_CONTENT_SYNC is broadcast. sIsCurrentlySyncing stays true until
                    // the delayed save finishes, which blocks further gets.
                    if(serverResponse.has(KEY_UPDATE_SIZE)) {
                        int updateSize = serverResponse.get(KEY_UPDATE_SIZE).getAsInt();
                        if(updateSize > CONTENT_SYNC_DELAY_THRESHOLD)
                            delaySaving = true;
                    }
                    if(delaySaving) {
                        sServerResponse = serverResponse;
                        Intent broadcast = new Intent(KEY_DELAYED_CONTENT_SYNC);
                        c.sendBroadcast(broadcast);
                    } else {
                        saveServerResponse(c, serverSyncUtility, serverResponse);
                    }
                }
                catch (API.TestMaxException e) {
                    onError(e.getErrorType());
                }
                catch (Exception e) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
                // Clears the flag and start time so the next getUserContent call can run.
                finishResponseSaving();
            }
        });
    }

    /**
     * Returns an empty string when the field is missing or not a string, since get returns null
     * for a missing field and the resulting exception is caught.
     */
    private static String readStringFromResponse(JsonObject serverResponse, String tag){
        try{
            return serverResponse.get(tag).getAsString();
        } catch (Exception e){
            return "";
        }
    }

    public interface ContentSyncListener {
        void onComplete();
    }

    /**
     * With nothing parked, the listener is called immediately on the caller's thread. Otherwise,
     * on the UI thread it shows a progress view and, after 250 ms, starts a background thread that
     * saves the parked response. Completion hops back to the main looper, waits another 250 ms,
     * then dismisses the view and calls the caller's listener.
     */
    public static void checkForDelayedSaving(final Activity c, final ContentSyncListener delayedListener) {
        if(!isUpdateDelayed()) {
            delayedListener.onComplete();
            return;
        }

        c.runOnUiThread(() -> {
            final CustomDownloadView downloadView = new CustomDownloadView(c);
            downloadView.create();
            downloadView.updateTitle(R.string.sync_progress);
            downloadView.show();

            final ContentSyncListener listener = () -> {
                Handler thisHandler = new Handler(Looper.getMainLooper());
                thisHandler.post(() -> {
                    // This runs inside a main-looper post, so the no-argument Handler binds to the
                    // main looper.
                    final Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        downloadView.dismiss();
                        delayedListener.onComplete();
                    }, 250);
                });
            };

            // Created on the UI thread inside runOnUiThread, so this Handler also uses the main
            // looper.
            final Handler handler = new Handler();
            handler.postDelayed(() -> new Thread(() -> startDelayedSaving(c, listener)).start(), 250);
        });
    }


    /**
     * Sends a sub-category's completion flag as "1" or "0" through Retrofit, along with the device
     * ID, device type and user email. The request runs on the io scheduler and results are
     * observed on the main thread. The response, any error and any exception thrown while building
     * the call are all ignored.
     */
    public static void manuallyMarkComplete(Context c, int subCatID, boolean complete) {
        try{
            String androidID =  Settings.Secure.getString(c.getContentResolver(),Settings.Secure.ANDROID_ID);
            String deviceType = Utility.getDeviceType(c);

            RetrofitProvider.init().markAsComplete(
                    androidID,
                    deviceType,
                    "lsatmax",
                    SharedPreferenceUtility.getUserEmail(c),
                    "0.0.1",
                    "0.0.1",
                    subCatID,
                    complete ? "1": "0"
            ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new DisposableObserver<ResponseBody>() {
                                @Override
                                public void onNext(ResponseBody responseBody){

                                }

                                @Override
                                public void onError(Throwable e) {

                                }


                                @Override
                                public void onComplete() {

                                }
                            }
                    );
        }  catch (Exception e){

        }

    }
}
