/*
 * Fetches content changes from the server and writes them into the local SQLite tables and shared
 * preferences. startUpdate sends the stored timestamp and the IDs of stored questions, readings
 * and flashcards. The response is either saved at once on a new thread or, when it is large and no
 * listener was given, held in sServerResponse and announced by broadcast. checkForDelayedSaving
 * later shows a progress view and saves the held response through startDelayedSaving.
 * saveServerResponse writes each section that is present and stores the new timestamp only if
 * every write that reports a result succeeded. finishResponseSaving then clears
 * sIsCurrentlyUpdating and notifies the listener.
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
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.daldevel.R;
import com.daldevel.section_office_hrs.helper.OfficeHoursUpdateManager;
import com.daldevel.section_study_cal.model.StudyCalender;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.database.AnswersDbUtil;
import com.daldevel.util.database.DBUpdateUtil;
import com.daldevel.util.database.ExplanationDBUtil;
import com.daldevel.util.database.FlashcardsDbUtil;
import com.daldevel.util.database.MediaDBUtil;
import com.daldevel.util.database.PassagesDBUtil;
import com.daldevel.util.database.QuestionsDbUtil;
import com.daldevel.util.database.StoreDBUtil;
import com.daldevel.util.database.TestDatesDbUtil;
import com.daldevel.view.CustomDownloadView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class ContentUpdateManager {
    /**
     * Preference key for the last stored server timestamp, which is sent back with each request.
     */
    private static final String CONTENT_UPDATE_TS = "CONTENT_UPDATE_TS";

    /**
     * Used until a timestamp has been saved, so the first request asks for changes since this
     * time.
     */
    private static final String DEFAULT_UPDATE_TS = "2020-11-19 00:30:40";

    private static final String KEY_FINAL_UPDATE_TS = "final_update_ts";
    private static final String KEY_NEW_TESTDATES = "new_testdates";
    private static final String KEY_LECTURE_FILES = "lecture_files";
    private static final String KEY_STUDY_CAL = "study_cal";
    private static final String KEY_MEDIA_DESC = "mediaDesc";
    private static final String KEY_MEDIA_TOC = "mediaTOC";
    private static final String KEY_EXPLANATIONS = "explanations";
    private static final String KEY_UPDATE_SIZE = "updateSize";

    /**
     * Used twice: as the update size above which an update with no listener is held back, and as a
     * delay in milliseconds in checkForDelayedSaving.
     */
    private static final int CONTENT_UPDATE_DELAY_THRESHOLD = 250;

    /**
     * Broadcast action sent when a large response is held in sServerResponse instead of being
     * saved.
     */
    public static final String KEY_DELAYED_CONTENT_UPDATE =
            "com.daldevel.section_course_flow.view.MainActivity.KEY_DELAYED_CONTENT_UPDATE";

    /**
     * A response held for delayed saving; non-null means a delayed update is pending. Being
     * static, it is shared by all callers.
     */
    private static JsonObject sServerResponse = null;

    /**
     * Set in startUpdate and cleared only by finishResponseSaving, so any path that never reaches
     * that method blocks all later updates.
     */
    public static boolean sIsCurrentlyUpdating = false;

    /**
     * Falls back to DEFAULT_UPDATE_TS when no timestamp has been stored.
     */
    public static String getUpdateTs(Context context) {
        SharedPreferences prefs = SharedPreferenceUtility.getSP(context);
        return prefs.getString(CONTENT_UPDATE_TS, DEFAULT_UPDATE_TS);
    }

    private static void setUpdateTs(Context context, String ts) {
        SharedPreferences.Editor editor = SharedPreferenceUtility.getSPEditor(context);
        editor.putString(CONTENT_UPDATE_TS, ts);
        editor.apply();
    }

    public static void startUpdate(Context context) {
        ContentUpdateManager.startUpdate(context, null);
    }

    private static boolean isUpdateDelayed() {
        return sServerResponse != null;
    }

    /**
     * Returns at once, without calling the listener, if an update is already running. The listener
     * may be null.
     */
    public static void startUpdate(Context context, ContentUpdateListener listener) {
        if (sIsCurrentlyUpdating)
            return;

        sIsCurrentlyUpdating = true;
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter(Parameter.ID.apiVersion, 1));
        parameters.add(new Parameter(Parameter.ID.update_ts, getUpdateTs(context)));
        // readStoredIDs returns an empty or partial list when the table read fails, so the server
        // then sees fewer stored IDs.
        parameters.add(new Parameter(Parameter.ID.questionIDs, readStoredIDs(context, "questions", "id")));
        parameters.add(new Parameter(Parameter.ID.readingIDs, readStoredIDs(context, "reading", "id")));
        parameters.add(new Parameter(Parameter.ID.flashcardIDs, readStoredIDs(context, "flashcards", "id")));
        // The selectedCourse parameter is given no value here and is added only when
        // Utility.isBarMax() is true.
        if (Utility.isBarMax())
            parameters.add(new Parameter(Parameter.ID.selectedCourse));
        APIRequest request = new APIRequest(context, API.Action.ContentUpdate, parameters);
        API.getManager().process(context, request, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult result) {
                try {
                    // The decoded map is turned into a Gson tree so that each section can be read
                    // as a JsonArray.
                    LinkedTreeMap obj = result.decodeResult(LinkedTreeMap.class);
                    Gson gson = new Gson();
                    JsonElement serverResponse = gson.toJsonTree(obj);
                    JsonObject serverResponseObject = serverResponse.getAsJsonObject();

                    // Saving runs on a new thread, so the listener is called on that thread, not
                    // on the main thread.
                    new Thread(() -> {
                        if (serverResponseObject.has(KEY_UPDATE_SIZE)) {
                            int stuffToDownload = serverResponseObject.get(KEY_UPDATE_SIZE).getAsInt();
                            // Example: with no listener, an updateSize of 300 exceeds 250, so the
                            // response is held and broadcast. An updateSize of 250, or any size
                            // with a listener, is saved now. A response without updateSize is
                            // always saved now.
                            if (listener != null || stuffToDownload <= CONTENT_UPDATE_DELAY_THRESHOLD)
                                saveServerResponse(context, serverResponseObject, listener);
                            else {
                                // sIsCurrentlyUpdating stays true while a response is held, so
                                // further startUpdate calls return early until startDelayedSaving
                                // finishes.
                                sServerResponse = serverResponseObject;
                                context.sendBroadcast(new Intent(KEY_DELAYED_CONTENT_UPDATE));
                            }
                        }
                        else
                            saveServerResponse(context, serverResponseObject, listener);
                    }).start();

                } catch (API.TestMaxException exp) {
                    onError(exp.getErrorType());
                } catch (Exception e) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
                // A failure ends the update without changing stored content or the timestamp.
                finishResponseSaving(listener);
            }
        });
    }

    /**
     * Must run once for each started update, or sIsCurrentlyUpdating stays set.
     */
    private static void finishResponseSaving(ContentUpdateListener listener) {
        sIsCurrentlyUpdating = false;
        if (listener != null)
            listener.onComplete();
    }

    /**
     * The held response is cleared after saving. With nothing held, saveServerResponse only
     * finishes the update and calls the listener.
     */
    public static void startDelayedSaving(Context context, ContentUpdateListener listener) {
        saveServerResponse(context, sServerResponse, listener);
        sServerResponse = null;
    }

    /**
     * Writes each section only if its key is present, and passes missing office hour arrays as
     * empty arrays.
     */
    private static void saveServerResponse(Context context, JsonObject serverResponseObject, ContentUpdateListener listener) {
        if (serverResponseObject == null) {
            finishResponseSaving(listener);
            return;
        }

        boolean saved = true;

        JsonArray officeHours = serverResponseObject.has("office_hours") ?
                serverResponseObject.getAsJsonArray("office_hours") : new JsonArray();
        JsonArray officeHourTags = serverResponseObject.has("oh_tags") ?
                serverResponseObject.getAsJsonArray("oh_tags") : new JsonArray();
        JsonArray officeHourCourses = serverResponseObject.has("oh_course") ?
                serverResponseObject.getAsJsonArray("oh_course") : new JsonArray();

        // Office hours are updated on every save, even with empty arrays, and their outcome does
        // not affect saved.
        OfficeHoursUpdateManager.update(context, officeHours, officeHourTags, officeHourCourses);

        if (serverResponseObject.has(KEY_NEW_TESTDATES)) {
            // Test dates are reloaded after the table write.
            saved &= ContentUpdateManager.replaceDBEntries(context, serverResponseObject.getAsJsonArray(KEY_NEW_TESTDATES), TestDatesDbUtil.TestDateObj.class);
            TestDatesDbUtil.readTestDates(context);
        }

        if (serverResponseObject.has("packages"))
            saved &= ContentUpdateManager.replaceDBEntries(context, serverResponseObject.getAsJsonArray("packages"), StoreDBUtil.Package.class);

        if (serverResponseObject.has("questions"))
            saved &= ContentUpdateManager.replaceDBEntries(context, serverResponseObject.getAsJsonArray("questions"), QuestionsDbUtil.Question.class);

        if (serverResponseObject.has("answers"))
            saved &= ContentUpdateManager.replaceDBEntries(context, serverResponseObject.getAsJsonArray("answers"), AnswersDbUtil.Answer.class);

        if (serverResponseObject.has("reading"))
            saved &= ContentUpdateManager.replaceDBEntries(context, serverResponseObject.getAsJsonArray("reading"), PassagesDBUtil.Reading.class);

        if (serverResponseObject.has("flashcards"))
            saved &= ContentUpdateManager.replaceDBEntries(context, serverResponseObject.getAsJsonArray("flashcards"), FlashcardsDbUtil.FlashcardObj.class);

        if (serverResponseObject.has(KEY_MEDIA_DESC))
            saved &= ContentUpdateManager.replaceDBEntries(context, serverResponseObject.getAsJsonArray(KEY_MEDIA_DESC), MediaDBUtil.MediaDesc.class);

        if (serverResponseObject.has(KEY_MEDIA_TOC))
            saved &= ContentUpdateManager.replaceDBEntries(context, serverResponseObject.getAsJsonArray(KEY_MEDIA_TOC), MediaDBUtil.MediaTOC.class);

        if (serverResponseObject.has(KEY_EXPLANATIONS))
            saved &= ContentUpdateManager.replaceDBEntries(context, serverResponseObject.getAsJsonArray(KEY_EXPLANATIONS), ExplanationDBUtil.Explanation.class);
        // Lecture files go to preferences rather than a table and do not affect saved. A value
        // that fails to parse is stored as an empty array.
        if (serverResponseObject.has(KEY_LECTURE_FILES))
            SharedPreferenceUtility.setLectureFiles(context, ContentUpdateManager.readArrayFromResponse(serverResponseObject, KEY_LECTURE_FILES));
        // The study calendar is the one section whose table is emptied first, so rows missing from
        // the response are removed.
        if (serverResponseObject.has(KEY_STUDY_CAL))
            saved &= deleteOldAndAddNewEntries(context, serverResponseObject.getAsJsonArray(KEY_STUDY_CAL), StudyCalender.class, KEY_STUDY_CAL);

        // The timestamp is stored only once every table is written, so content that was not saved
        // is asked for again. An empty value keeps the previous timestamp.
        if (saved && serverResponseObject.has(KEY_FINAL_UPDATE_TS)) {
            String tsString = serverResponseObject.get(KEY_FINAL_UPDATE_TS).getAsString();

            if (!TextUtils.isEmpty(tsString))
                setUpdateTs(context, tsString);
        }

        finishResponseSaving(listener);
    }

    /**
     * Writes all rows in one transaction. A row whose replace returns -1 is logged and skipped. An
     * exception stops the loop and rolls the transaction back, so the table keeps its earlier
     * rows; the result is then false.
     */
    public static <T extends DBEntryObject> boolean replaceDBEntries(Context context, JsonArray jsonArray, Class<T> type) {
        SQLiteDatabase db = DBUpdateUtil.getDBWriter(context);

        db.beginTransaction();
        try {
            for (int index = 0; index < jsonArray.size(); index++) {
                JsonObject jsonObject = jsonArray.get(index).getAsJsonObject();
                // A new Gson parses each row into the entry type, and that type's replace writes
                // it.
                T object = new Gson().fromJson(jsonObject.toString(), type);
                if (object.replace(db) == -1)
                    logError(context, "Error replacing " + object.getDescription() + " with json: " + jsonObject.toString());
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception exp) {
            logError(context, exp.toString());
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces a whole table. The result is true only when the transaction commits; rows whose
     * replace returns -1 are logged but still leave the result true.
     */
    public static <T extends DBEntryObject> boolean deleteOldAndAddNewEntries(Context context, JsonArray jsonArray, Class<T> type, String tableName) {
        SQLiteDatabase db = DBUpdateUtil.getDBWriter(context);

        db.beginTransaction();
        try {
            // tableName goes into the SQL text as given. The delete and the inserts share one
            // transaction, so a failure restores the old rows instead of leaving the table empty.
            db.execSQL(String.format(Locale.getDefault(), "DELETE FROM %s", tableName));
            for (int index = 0; index < jsonArray.size(); index++) {
                JsonObject jsonObject = jsonArray.get(index).getAsJsonObject();
                T object = new Gson().fromJson(jsonObject.toString(), type);
                if (object.replace(db) == -1)
                    logError(context, "Error replacing " + object.getDescription() + " with json: " + jsonObject.toString());
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception exp) {
            logError(context, exp.toString());
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private static void logError(Context context, String errorMessage) {
        // Every content update error is logged under the ContentUpdate type with a "CU: " prefix.
        APILogManager.getManager().logError(context, APILogManager.ErrorType.ContentUpdate, "CU: " + errorMessage);
    }

    /**
     * Converts a Gson element to an org.json array. Any failure, including a value that is not an
     * array, gives an empty array.
     */
    public static JSONArray readArrayFromResponse(JsonObject serverResponseObject, String key) {
        try {
            return new JSONArray(serverResponseObject.get(key).toString());
        } catch (Exception exp) {
            return new JSONArray();
        }
    }

    /**
     * Reads every value of one column as an int. Any exception, such as a missing table, returns
     * whatever was collected before it.
     */
    private static ArrayList<Integer> readStoredIDs(Context context, String tableName, String columnName) {
        ArrayList<Integer> selectedIndexes = new ArrayList<>();

        try {
            SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
            Cursor cursor = db.rawQuery(String.format(Locale.getDefault(), "SELECT %s FROM %s", columnName, tableName), null);
            while (cursor.moveToNext())
                selectedIndexes.add(cursor.getInt(cursor.getColumnIndex(columnName)));
            cursor.close();
        } catch (Exception exp) {
        }

        return selectedIndexes;
    }

    /**
     * When nothing is held, delayedListener runs at once on the calling thread. Otherwise a
     * download view is shown on the UI thread and saving starts on a new thread after 250 ms. Once
     * saving ends, the view is dismissed and delayedListener is called 250 ms later on the main
     * thread.
     */
    public static void checkForDelayedSaving(Activity activity, ContentUpdateListener delayedListener) {
        if (!isUpdateDelayed())
            delayedListener.onComplete();
        else {
            activity.runOnUiThread(() -> {
                CustomDownloadView downloadView = new CustomDownloadView(activity);
                downloadView.create();
                downloadView.updateTitle(R.string.update_course);
                downloadView.show();

                // This listener runs on the saving thread, so it first posts to the main looper.
                // The inner new Handler() is created there and so also uses the main looper.
                ContentUpdateListener actualListener = () -> new Handler(Looper.getMainLooper()).post(() -> new Handler().postDelayed(() -> {
                    downloadView.dismiss();
                    delayedListener.onComplete();
                }, CONTENT_UPDATE_DELAY_THRESHOLD));
                // This Handler is created inside runOnUiThread, so the delay runs on the main
                // looper before the save moves to a new thread.
                new Handler().postDelayed(() -> new Thread(() -> startDelayedSaving(activity, actualListener)).start(), CONTENT_UPDATE_DELAY_THRESHOLD);
            });
        }
    }

    /**
     * Called by finishResponseSaving when an update ends, after success or failure. It is not
     * called when startUpdate returns early.
     */
    public interface ContentUpdateListener {
        void onComplete();
    }

    /**
     * Row type that Gson parses from the response. The callers treat a return of -1 from replace
     * as a failed row write.
     */
    public abstract static class DBEntryObject {
        public abstract String getDescription();

        public abstract long replace(SQLiteDatabase db);
    }
}
