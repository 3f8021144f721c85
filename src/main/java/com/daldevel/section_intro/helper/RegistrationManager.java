/*
 * Signs a user up, logs a user in and deactivates an account's device by posting form requests to
 * the back end with OkHttp and reading the JSON replies. Registration and login report through
 * IntroManager; deactivation reports through a DeviceDeactivationDelegate callback. A successful
 * registration or login stores the profile in SharedPreferenceUtility and runs
 * initializeUserSpecs. Login also copies the server's flashcard, multiple-choice, lecture,
 * expired-package and daily-drill state into local storage before it signals success. Any reply
 * that is not marked successful goes to showDeactivationDialog, which chooses between a
 * deactivation prompt and a plain error.
 */
package com.daldevel.section_intro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.section_course_flow.helper.CourseViewHelper;
import com.daldevel.testMaxAPI.API;
import com.daldevel.util.AppsFlyerManager;
import com.daldevel.util.FacebookEventsManager;
import com.daldevel.util.ImageStorageManager;
import com.daldevel.util.IntercomUtils;
import com.daldevel.util.MCrypt;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.TMAXNetworkHelper;
import com.daldevel.util.TimeManager;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DBUpdateUtil;
import com.daldevel.util.database.FlashcardsDbUtil;
import com.daldevel.util.database.MultipleChoiceActivityDbUtil;
import com.daldevel.util.database.StoreDBUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationManager {

    /**
     * Callback for deactivateUserAccount: success is true with an empty message, or false with a
     * message to show the user.
     */
    public interface DeviceDeactivationDelegate {
        void completionBlock(Boolean success, String message);
    }

    /**
     * Sends the registration form asynchronously and returns at once; the outcome reaches
     * IntroManager later from OkHttp's callback thread.
     */
    public static void registerAccount(final Context context, final String email, final String userName, String userPassword) {

        // A new client is built for each call, with a 180 second connect timeout and a 360 second
        // read timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(180, TimeUnit.SECONDS)
                .readTimeout(360, TimeUnit.SECONDS)
                .build();

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        // Device fields are added to the form first, then the user's own fields.
        TMAXNetworkHelper.addDeviceParameters(formBodyBuilder, context.getApplicationContext());

        // The limit of 2 splits only at the first space, so "Mary Ann Smith" gives first name
        // "Mary" and last name "Ann Smith".
        String[] parts = userName.split(" ", 2);

        formBodyBuilder.add("first_name", parts[0]);
        formBodyBuilder.add("last_name", parts[1]);
        formBodyBuilder.add("password", userPassword);
        formBodyBuilder.add("reg_source", "inapp");
        formBodyBuilder.add("email", email);
        formBodyBuilder.add("dd_days_fetched", "");
        formBodyBuilder.add("dd_time", "2016-10-07 01:40:26");
        formBodyBuilder.add("dont_email", String.valueOf(false));
        formBodyBuilder.add("number_required", String.valueOf(0));

        // Only the LSATMax build sends ui_v, set to 1.
        if (Utility.isLSATMaxApp()) {
            formBodyBuilder.add("ui_v", String.valueOf(1));
        }

        FormBody formBody = formBodyBuilder.build();
        Request request = new Request.Builder()
                .url("https://admin.example/YOUR_API_PATH/userinter/registration/userRegistration_6-0ANDROID.php")
                .post(formBody).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any transport failure, such as a timeout or no connection, is reported as the
                // generic network error text.
                IntroManager.sendError(context, API.ErrorType.network.getErrorDescription());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String responseBody = null;
                try {
                    if (response.body() != null) {
                        responseBody = response.body().string();
                    }

                    JSONObject jsonObject = new JSONObject(responseBody);
                    // A reply without a "success" field counts as a failure and goes to the
                    // deactivation check.
                    boolean isRequestSuccess = jsonObject.optBoolean("success", false);

                    if (isRequestSuccess) {
                        // Names and username come from the server reply, while the email saved is
                        // the one the user typed.
                        String firstName = jsonObject.optString("first_name", "");
                        String lastName = jsonObject.optString("last_name", "");

                        SharedPreferenceUtility.setFirstName(context.getApplicationContext(), firstName);
                        SharedPreferenceUtility.setLastName(context.getApplicationContext(), lastName);
                        SharedPreferenceUtility.setUserName(context.getApplicationContext(), jsonObject.optString("username", ""));
                        SharedPreferenceUtility.setUserEmail(context.getApplicationContext(), email);

                        // Saves the server user id and resets Intercom to the new user before
                        // analytics and the success signal.
                        initializeUserSpecs(context.getApplicationContext(), jsonObject);

                        AppsFlyerManager.logCompleteRegistrationEvent(context, "inapp");
                        FacebookEventsManager.logCompleteRegistrationEvent(context, "inapp");

                        // A newly registered LSATMax user always gets the new course UI; login
                        // reads this choice from the server instead.
                        if (Utility.isLSATMaxApp()) {
                            CourseViewHelper.setDisplayNewCourseUI(context, true);
                        }

                        IntroManager.sendSuccess(context);
                    } else {
                        // A refused registration is sorted into a deactivation prompt or an error
                        // by the reply's reason and deactivate fields.
                        showDeactivationDialog(context, jsonObject);
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is reported as the generic error.
                    IntroManager.sendError(context, API.ErrorType.genericError.getErrorDescription());
                }
            }
        });
    }

    /**
     * Chooses one of three outcomes. A non-empty reason that contains the device-association
     * sentence, or a true deactivate flag, triggers the deactivation message. Any other non-empty
     * reason is shown as an error. An empty reason shows the incorrect-password string. For
     * example, reason "Wrong email" with deactivate false becomes a plain error.
     */
    private static void showDeactivationDialog(final Context context, JSONObject jsonObject) {

        String reason = jsonObject.optString("reason", "");
        boolean isDeactivate = jsonObject.optBoolean("deactivate", false);

        if (!TextUtils.isEmpty(reason)) {
            if (reason.contains("This device has already been associated with another account.") || isDeactivate) {
                IntroManager.sendDeactivationMess(context, reason);
            } else {
                IntroManager.sendError(context, reason);
            }
        } else {
            IntroManager.sendError(context, context.getString(R.string.error_incorrect_password));
        }
    }


    /**
     * Logs in asynchronously; the reply is parsed on OkHttp's callback thread and then handled on
     * the UI thread.
     */
    public static void attemptToLogin(final Context context, final String email, String password) {


        MCrypt mcrypt = new MCrypt();

        String encryptedPassword = "";
        try {

            // The password is encrypted with MCrypt and hex-encoded before sending; if encryption
            // throws, an empty password is sent.
            encryptedPassword = MCrypt.bytesToHex(mcrypt.encrypt(password));
        } catch (Exception e) {
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(180, TimeUnit.SECONDS)
                .readTimeout(360, TimeUnit.SECONDS)
                .build();

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        TMAXNetworkHelper.addDeviceParameters(formBodyBuilder, context);

        formBodyBuilder.add("email", email);
        formBodyBuilder.add("password", encryptedPassword);

        // The LSATMax build also sends api_v 2 and ui_v 1.
        if (Utility.isLSATMaxApp()) {
            formBodyBuilder.add("api_v", "2");
            formBodyBuilder.add("ui_v", String.valueOf(1));
        }
        FormBody formBody = formBodyBuilder.build();

        Request request = new Request.Builder()
                .url("https://admin.example/YOUR_API_PATH/userinter/registration/userLogin_6-0.php")
                .post(formBody).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                IntroManager.sendError(context, API.ErrorType.network.getErrorDescription());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = null;

                try {
                    if (response.body() != null) {
                        responseBody = response.body().string();
                    }

                    // Parsing happens here, so only parse errors reach the catch below; the lambda
                    // runs later on the UI thread, outside this try.
                    JSONObject jsonObject = new JSONObject(responseBody);
                    boolean isRequestSuccess = jsonObject.optBoolean("success", false);

                    MyApplication.runOnUiThread(() -> {

                        if (isRequestSuccess) {
                            String firstName = jsonObject.optString("first_name", "");
                            String lastName = jsonObject.optString("last_name", "");
                            boolean subscribed = jsonObject.optBoolean("subscribed", false);
                            String profilePhotoFileName = jsonObject.optString("profile_photo_file_name", "");
                            String userName = jsonObject.optString("username", "");
                            boolean needsPNum = jsonObject.optBoolean("needs_pnum", false);

                            // ui_v defaults to 1, so the new UI is on unless the server sends
                            // another value: ui_v 2 gives false.
                            boolean displayNewUI = jsonObject.optInt("ui_v", 1) == 1;

                            if (Utility.isLSATMaxApp()) {
                                CourseViewHelper.setDisplayNewCourseUI(context, displayNewUI);
                            }

                            // Saves the user id and resets Intercom before the answer sync and
                            // profile writes below.
                            initializeUserSpecs(context.getApplicationContext(), jsonObject);

                            long timeInApp = jsonObject.optLong("time_in_app", 0);
                            // Saves the server's total time in app, or 0 when the field is absent.
                            TimeManager.getManager().save(context.getApplicationContext(), timeInApp);

                            String mc_timestamp;
                            String fc_timestamp;
                            JSONArray fc_answeredArray;
                            JSONObject fc_Object;
                            // These locals are reused across the flashcard, multiple-choice and
                            // lecture sections below.
                            HashMap<Integer, String> mFlashCardAnswer = null;
                            String flashTimestamp;
                            JSONArray jsonArray;
                            JSONObject jsonArrayObject;
                            String lastEmailOpened;

                            // FlashCard answers
                            JSONObject fcObject = jsonObject.optJSONObject("fc_answered");

                            // The flashcard data is an object holding a timestamp and an array
                            // that share the outer key name; a missing object leaves the timestamp
                            // empty and the array null.
                            fc_timestamp = fcObject == null ? "" : fcObject.optString("fc_timestamp", "");
                            fc_answeredArray = fcObject == null ? null : fcObject.optJSONArray("fc_answered");

                            // Empty timestamps and the literal text "null" in any case are
                            // skipped, so no stored timestamp is overwritten with them.
                            if (!TextUtils.isEmpty(fc_timestamp) && !fc_timestamp.equalsIgnoreCase("null")) {
                                SharedPreferenceUtility.setTimeStampFlash(context.getApplicationContext(), fc_timestamp);
                            }

                            if (fc_answeredArray != null) {
                                mFlashCardAnswer = new HashMap<>();
                                HashMap<Integer, String> mFlashCardAnswerTime = new HashMap<Integer, String>();

                                for (int i = 0; i < fc_answeredArray.length(); i++) {
                                    JSONObject jsonObjectnew = fc_answeredArray.optJSONObject(i);
                                    // Entries without fc_id all go under key -1, and for repeated
                                    // ids the last entry in the array wins in both maps.
                                    int fc_id = jsonObjectnew.optInt("fc_id", -1);
                                    String answer = jsonObjectnew.optString("answer", "");
                                    String timeStamp = jsonObjectnew.optString("timestamp", "");

                                    mFlashCardAnswer.put(fc_id, answer);
                                    mFlashCardAnswerTime.put(fc_id, timeStamp);
                                }

                                // The database update is skipped for an empty array, although
                                // empty maps have already been built.
                                if (fc_answeredArray.length() > 0) {
                                    FlashcardsDbUtil.updateAnswer(mFlashCardAnswer, mFlashCardAnswerTime, context.getApplicationContext());
                                }
                            }

                            // MCQ answers
                            fc_Object = jsonObject.optJSONObject("mc_answered");
                            fc_answeredArray = fc_Object == null ? null : fc_Object.optJSONArray("mc_answered");
                            mc_timestamp = fc_Object == null ? "" : fc_Object.optString("mc_timestamp", "");

                            // The server's mc_timestamp only decides whether to save; the value
                            // saved is the current GMT time from Utility.
                            if (!TextUtils.isEmpty(mc_timestamp) && !mc_timestamp.equalsIgnoreCase("null")) {
                                flashTimestamp = Utility.getGMTTimestamp();
                                SharedPreferenceUtility.setTimeStampAnswered(context.getApplicationContext(), flashTimestamp);
                            }
                            if (fc_answeredArray != null) {
                                // The whole multiple-choice array goes to the database helper as
                                // it is.
                                MultipleChoiceActivityDbUtil.insertAllanswersInDb(context.getApplicationContext(), fc_answeredArray);
                            }

                            //Lecture Answered
                            fc_Object = jsonObject.optJSONObject("lecture_answered");

                            // The lecture section runs only when the object has a lecture_items
                            // key, even if that array is empty.
                            if (fc_Object != null && fc_Object.has("lecture_items")) {
                                jsonArray = fc_Object.optJSONArray("lecture_items");
                                lastEmailOpened = fc_Object.optString("lecture_timestamp", "");

                                if (jsonArray != null && jsonArray.length() > 0) {
                                    SQLiteDatabase database = DBUpdateUtil.getDBWriter(context.getApplicationContext());
                                    // Rows are written only when the writable database is open.
                                    if (database.isOpen()) {

                                        for (int k = 0; k < jsonArray.length(); k++) {
                                            jsonArrayObject = jsonArray.optJSONObject(k);
                                            // Any entry missing one of the five required keys is
                                            // skipped without an error.
                                            if (jsonArrayObject != null && jsonArrayObject.has("lecture_name") &&
                                                    jsonArrayObject.has("course_id") && jsonArrayObject.has("duration") &&
                                                    jsonArrayObject.has("progress") && jsonArrayObject.has("updated_ts")) {
                                                ContentValues values = new ContentValues();
                                                values.put("lecture_name", jsonArrayObject.optString("lecture_name"));
                                                values.put("course_id", jsonArrayObject.optString("course_id"));
                                                // Duration and progress are multiplied by 1000
                                                // before they are stored, so 12.5 becomes 12500.0.
                                                values.put("duration", jsonArrayObject.optDouble("duration") * 1000);
                                                values.put("progress", jsonArrayObject.optDouble("progress") * 1000);
                                                values.put("updated_ts", jsonArrayObject.optString("updated_ts"));

                                                // REPLACE semantics: a row that conflicts on a
                                                // unique constraint of lecture_progress is replaced;
                                                // other SQLite errors throw.
                                                database.replaceOrThrow("lecture_progress", null, values);
                                            }
                                        }
                                    }
                                }

                                // The lecture timestamp is saved whenever lecture_items is
                                // present, under the same empty and "null" rule as above.
                                if (!TextUtils.isEmpty(lastEmailOpened) && !lastEmailOpened.equalsIgnoreCase("null")) {
                                    SharedPreferenceUtility.setTimestampLecture(context.getApplicationContext(), lastEmailOpened);
                                }
                            }

                            // The profile fields and the logged-in flag are written after the
                            // answer sync, just before success is signalled.
                            SharedPreferenceUtility.setFirstName(context.getApplicationContext(), firstName);
                            SharedPreferenceUtility.setLastName(context.getApplicationContext(), lastName);
                            SharedPreferenceUtility.setUserName(context.getApplicationContext(), userName);
                            SharedPreferenceUtility.setSubscribedBool(context.getApplicationContext(), subscribed);
                            SharedPreferenceUtility.setLoggedIn(context.getApplicationContext(), true);

                            SharedPreferenceUtility.setUserEmail(context.getApplicationContext(), email);

                            IntroManager.setNeedsPNum(context, needsPNum);

                            // The photo file name is saved and its download is started only when
                            // the server sends a non-empty name.
                            if (!TextUtils.isEmpty(profilePhotoFileName)) {
                                SharedPreferenceUtility.setImageURL(context.getApplicationContext(), profilePhotoFileName);
                                ImageStorageManager.downloadProfileImage(context.getApplicationContext(), profilePhotoFileName);
                            }

                            if (jsonObject.has("expired_packages")) {
                                // The org.json array is turned into text and parsed again as a
                                // Gson JsonArray, the type StoreDBUtil takes; the display setting
                                // is then passed null.
                                String fullExpiredPackages = jsonObject.optJSONArray("expired_packages").toString();
                                JsonArray array = new JsonParser().parse(fullExpiredPackages).getAsJsonArray();
                                StoreDBUtil.saveExpiredPkgsArray(context, array);
                                StoreDBUtil.setDisplayExpiredPackage(context, null);
                            }

                            jsonArray = jsonObject.optJSONArray("dd-days-complete");

                            if (jsonArray != null) {
                                // Each valid entry overwrites the stored daily-drill day, so the
                                // last valid entry wins: days 3, 5, 4 leave 4 stored.
                                for (int position = 0; position < jsonArray.length(); position++) {
                                    jsonArrayObject = jsonArray.optJSONObject(position);
                                    if (jsonArrayObject != null && jsonArrayObject.has("day") && jsonArrayObject.has("date")) {
                                        int dayIndex = jsonArrayObject.optInt("day", 0);
                                        SharedPreferenceUtility.setLastDailyDrills(context, dayIndex);
                                    }
                                }
                            }

                            // Success is signalled only after all the syncing and storage above
                            // has run.
                            IntroManager.sendSuccess(context);
                        } else {
                            // A refused login uses the same reason and deactivate checks as
                            // registration.
                            showDeactivationDialog(context, jsonObject);
                        }
                    });

                } catch (JSONException e) {
                    IntroManager.sendError(context, API.ErrorType.genericError.getErrorDescription());
                }
            }
        });
    }

    /**
     * Asks the server to unlink the current device from the account for the given email; the
     * delegate is called from OkHttp's callback thread.
     */
    public static void deactivateUserAccount(String email, final Context context, final DeviceDeactivationDelegate delegate) {

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(180, TimeUnit.SECONDS)
                .readTimeout(360, TimeUnit.SECONDS)
                .build();

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        // Only the device fields and the email are sent.
        TMAXNetworkHelper.addDeviceParameters(formBodyBuilder, context.getApplicationContext());

        formBodyBuilder.add("email", email);

        FormBody formBody = formBodyBuilder.build();
        Request request = new Request.Builder()
                .url("https://admin.example/YOUR_API_PATH/userinter/accountDeactivation3-0.php")
                .post(formBody).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure gives a fixed network message instead of the API error text.
                delegate.completionBlock(false, "Please check your network connection and try again.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = null;
                try {
                    if (response.body() != null) {
                        responseBody = response.body().string();
                    }

                    JSONObject jsonObject = new JSONObject(responseBody);
                    boolean isRequestSuccess = jsonObject.optBoolean("success", false);

                    if (isRequestSuccess) {

                        delegate.completionBlock(true, "");
                    } else {

                        // The server's reason is used when present; otherwise a fixed support
                        // message is returned.
                        String reason = jsonObject.optString("reason",
                                "There was a problem deactivating your accounts device.  Please contact support@helpdesk.example for assistance.");
                        delegate.completionBlock(false, reason);
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON reports failure with the generic error text.
                    delegate.completionBlock(false, API.ErrorType.genericError.getErrorDescription());
                }
            }
        });
    }

    /**
     * Shared by registration and login after a successful reply.
     */
    private static void initializeUserSpecs(Context context, JSONObject jsonObject) {

        // optInt gives 0 when user_id is absent or not numeric, and that 0 is then stored and sent
        // to AppsFlyer.
        int userID = jsonObject.optInt("user_id");

        SharedPreferenceUtility.setUserId(context, userID);
        AppsFlyerManager.setCustomAppsflyerID(userID);

        // Clears the Intercom install flag and logs out any earlier Intercom identity, then
        // creates and updates the user once the new id is saved.
        SharedPreferenceUtility.setInstallIntercom(context, false);
        IntercomUtils.logout();
        IntercomUtils.createUser(context);
        IntercomUtils.updateUser(context);
    }
}
