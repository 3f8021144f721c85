/*
 * Fetches new course UI content (promos, alerts and texts) from the API and replaces the matching
 * local SQLite tables with it. startUpdate checks three guards in turn: the app check, the static
 * in-flight flag and a 30-minute throttle read from shared preferences. It then sends the
 * NewCourseUI request; on success it turns the response into a JsonObject and hands it to a
 * background thread. That thread rewrites each table whose key is present through
 * deleteOldAndAddNewEntries, stamps the update time and calls finishResponseSaving. The error path
 * also ends in finishResponseSaving but leaves the timestamp alone, so a failed attempt does not
 * throttle the next one.
 */
package com.daldevel.section_course_flow.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.daldevel.section_course_flow.model.AlertType;
import com.daldevel.section_course_flow.model.CoursePromo;
import com.daldevel.section_course_flow.model.InCourseAlert;
import com.daldevel.section_course_flow.model.InCourseText;
import com.daldevel.section_course_flow.model.PromoAction;
import com.daldevel.section_course_flow.model.PromoTheme;
import com.daldevel.section_course_flow.model.StudentType;
import com.daldevel.section_course_flow.model.TextStyle;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.APILogManager;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DBUpdateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the new course UI content (promos, alerts, texts) and stores it in the local database.
 * Only runs for the LSATMax app and at most once every 30 minutes.
 */
public class NewUIContentUpdater {

    /**
     * Called when an update attempt ends, after saving or after an error; startUpdate returns
     * without calling it when a guard stops the run. After a successful fetch it runs on the
     * background processing thread.
     */
    public interface NewUIContentListener{
        void onComplete();
    }
    /**
     * Shared-preferences key holding the time of the last completed update, as text in
     * DESIRED_DATE_SAVE_FORMAT.
     */
    public static final String KEY_NEW_COURSE_UI_CONTENT_UPDATE = "KEY_NEW_COURSE_UI_CONTENT_UPDATE";
    /**
     * Used both to write and to parse the stored timestamp, so the two stay in step; a stored
     * value that no longer parses makes didUpdateInLast30 return false.
     */
    public static final String DESIRED_DATE_SAVE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Response keys for the three content arrays; each is paired in startUpdate with its model
     * class and target table.
     */
    public static final String KEY_COURSE_PROMO_ARRAY = "course_promos";
    public static final String KEY_COURSE_ALERT_ARRAY = "in_course_alerts";
    public static final String KEY_COURSE_TEXT_ARRAY = "in_course_texts";

    /**
     * Set before the request goes out and cleared only in finishResponseSaving, so a second
     * startUpdate call during a run returns at once.
     */
    public static boolean sIsCurrentlyUpdating;

    private static String getCourseContentUpdateTs(Context c){
        return SharedPreferenceUtility.getSP(c).getString(KEY_NEW_COURSE_UI_CONTENT_UPDATE, null);
    }

    /**
     * Called only after the processing thread has written its tables, so a failed fetch never
     * records a time.
     */
    private static void setCourseContentUpdateTs(Context c){
        SimpleDateFormat sdfSave = new SimpleDateFormat(DESIRED_DATE_SAVE_FORMAT, Locale.getDefault());
        SharedPreferences.Editor spEditor = SharedPreferenceUtility.getSPEditor(c);
        String currentDate = sdfSave.format(new Date());
        spEditor.putString(KEY_NEW_COURSE_UI_CONTENT_UPDATE, currentDate);
        spEditor.apply();
    }

    /**
     * toMinutes truncates: saved 10:00:00 and now 10:29:59 gives 29, so true and the update is
     * skipped; at 10:30:00 it gives 30, so false. A missing, empty or unparsable value gives false
     * and allows the update. A saved time later than now gives a negative difference, which is
     * below 30.
     */
    private static boolean didUpdateInLast30(Context c){
        String prevUpdateTsStr = getCourseContentUpdateTs(c);
        if(TextUtils.isEmpty(prevUpdateTsStr))
            return false;

        try{
            SimpleDateFormat sdfSave = new SimpleDateFormat(DESIRED_DATE_SAVE_FORMAT, Locale.getDefault());
            Date currentDate = new Date();
            Date prevDate = sdfSave.parse(prevUpdateTsStr);
            long duration  = currentDate.getTime() - prevDate.getTime();
            long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            return diffInMinutes < 30;
        } catch (ParseException ignored) {
            return false;
        }
    }

    /**
     * Guard order matters: the in-flight check runs before the time check, and both run before the
     * flag is set.
     */
    public static void startUpdate(Context c, NewUIContentListener listener) {
        if(!Utility.isLSATMaxApp())
            return;
        if(sIsCurrentlyUpdating)
            return;
        if(didUpdateInLast30(c))
            return;
        sIsCurrentlyUpdating = true;
        API.getManager().process(c, new APIRequest(c, API.Action.NewCourseUI), new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult result) {
                try {
                    // The result is decoded to a generic map and turned back into a Gson tree so
                    // each array key can be probed with has().
                    LinkedTreeMap responseMap = result.decodeResult(LinkedTreeMap.class);
                    Gson gson = new Gson();
                    JsonObject jsonObject = gson.toJsonTree(responseMap).getAsJsonObject();
                    // Each array is handled on its own: a missing key leaves that table untouched,
                    // and each call runs its own transaction.
                    final Thread processingThread = new Thread(() -> {
                        if(jsonObject.has(KEY_COURSE_PROMO_ARRAY)){
                            deleteOldAndAddNewEntries(c, jsonObject.getAsJsonArray(KEY_COURSE_PROMO_ARRAY), CoursePromo.class, CoursePromo.PROMO_TABLE);
                        }
                        if(jsonObject.has(KEY_COURSE_ALERT_ARRAY)){
                            deleteOldAndAddNewEntries(c, jsonObject.getAsJsonArray(KEY_COURSE_ALERT_ARRAY), InCourseAlert.class, "in_course_alert");
                        }
                        if(jsonObject.has(KEY_COURSE_TEXT_ARRAY)){
                            deleteOldAndAddNewEntries(c, jsonObject.getAsJsonArray(KEY_COURSE_TEXT_ARRAY), InCourseText.class, "incourse_texts");
                        }
                        // Written after all three sections finish, whether or not single rows
                        // failed and were logged.
                        setCourseContentUpdateTs(c);
                        finishResponseSaving(listener);
                    });
                    processingThread.start();
                } catch (API.TestMaxException tme) {
                    // Decoding failures go through onError, which still clears the in-flight flag
                    // and notifies the listener.
                    onError(tme.getErrorType());
                } catch (Exception e) {
                    onError(API.ErrorType.genericError);
                }
            }

            // Leaves the tables and the timestamp unchanged, so the next startUpdate is not held
            // back by the 30-minute window.
            @Override
            public void onError(API.ErrorType errorType) {
                // do nothing to the content
                finishResponseSaving(listener);
            }
        });

    }

    /**
     * @param courseArray Json Array corresponding to table name
     * @param jsonClassDef The Class definition of the json
     * @param tableName SQLite table name whose rows are replaced
     * @param <T> Object of migrating from json String
     */
    public static <T extends ContentUpdateManager.DBEntryObject> void deleteOldAndAddNewEntries(Context context, JsonArray courseArray, Class<T> jsonClassDef, String tableName){

        // Deserializers for the enum-like field types in the items; AlertType's, for example, maps
        // a string key through findByKey.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(TextStyle.class, new TextStyle.TextStyleDeserializer());
        builder.registerTypeAdapter(AlertType.class, new AlertType.AlertTypeDeserializer());
        builder.registerTypeAdapter(StudentType.class, new StudentType.StudentTypeDeserializer());
        builder.registerTypeAdapter(PromoTheme.class, new PromoTheme.PromoThemeDeserializer());
        builder.registerTypeAdapter(PromoAction.class, new PromoAction.PromoActionDeserializer());

        Gson gson = builder.create();

        // The delete and all inserts share one transaction, so the table is replaced in a single
        // commit.
        SQLiteDatabase database = DBUpdateUtil.getDBWriter(context);
        database.beginTransaction();
        try{
            // delete old items from table
            String deletePrevRows = String.format(Locale.getDefault(), "DELETE FROM %s", tableName);
            // Removes every existing row first; an empty array therefore leaves the table empty.
            database.execSQL(deletePrevRows);

            // iterate through the array and add the new entries
            for(int i = 0; i < courseArray.size(); i++){
                // getAsJsonObject throws for a non-object element; the catch below then logs it
                // and the remaining items are skipped. Rows replaced before that point stay,
                // because the transaction is still marked successful.
                JsonObject itemJson = courseArray.get(i).getAsJsonObject();
                T newObject = gson.fromJson(itemJson.toString(), jsonClassDef);
                long retValue = newObject.replace(database);
                // A return of -1 marks a failed row write; it is logged with the item's JSON and
                // the loop goes on.
                if(retValue == -1){
                    APILogManager.getManager().logError(context, APILogManager.ErrorType.NewCourseUI,
                            "Error replacing " + newObject.getDescription() + " with json: " + itemJson.toString());
                }
            }
        } catch (Exception e){
            APILogManager.getManager().logError(context, APILogManager.ErrorType.NewCourseUI, e.toString());
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    private static void finishResponseSaving(NewUIContentListener listener){
        // The flag is cleared before the listener runs, so a listener that calls startUpdate again
        // is not stopped by the in-flight check.
        sIsCurrentlyUpdating = false;
        if(listener != null){
            listener.onComplete();
        }
    }

    /**
     * Records through the API log whether the user is on the new UI.
     */
    public static void logUserUIVersionChange(Context context, boolean isNewUI){
        APILogManager.getManager().log(context, APILogManager.Action.userUIVersion, new APILogManager.UserUIVersion(isNewUI));
    }
}
