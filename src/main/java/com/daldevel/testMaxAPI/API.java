/*
 * Sends JSON requests to the app's backend through one shared Volley queue and reports each
 * outcome to a ProcessAPIResponse delegate. An APIRequest takes a fresh ID from getNewRequestID
 * and its parameters from addParams, which puts a fixed set of device and user values ahead of the
 * caller's own. process serializes the request with Action written as its integer code, records it
 * in activeRequestsByID and posts it. When Volley answers, onProcessCompletion releases the ID and
 * the body is parsed into an APIResult, with numeric error codes mapped to ErrorType. The
 * singleton from getManager owns the queue and both ID sets, and APIRequest draws its IDs from it.
 */
package com.daldevel.testMaxAPI;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.daldevel.model.tutoring_model.TutorSession;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/**
 * The main API class for TestMax.
 */
@SuppressWarnings("unused")
public class API {
    private static final String DEV_URL = "http://api-host.example:3001/api";
    private static final String PROD_URL = "https://api-host.example/api";
    private static final String TAG = "TestMaxAPI";

    /**
     * Picked once, when the class loads.
     */
    private static final String BASE_URL = Utility.isDebug() ? DEV_URL : PROD_URL;
    /**
     * Static fields are initialized in declaration order, so this line must stay below BASE_URL;
     * placed above it, BASE_URL would still be null and the URL would start with "null". The query
     * carries the UpdateUserProfileImage code, 20.
     */
    private static final String IMAGE_UPLOAD_URL = BASE_URL + "?action=" + Action.UpdateUserProfileImage.getValue();

    /**
     * These IDs are computed for every request built by APIRequest, ahead of the caller's
     * parameters. Since platform is not in the list, it is sent only when a caller adds it.
     */
    private static final ArrayList<Parameter.ID> defaultParamIDs = new ArrayList<>(Arrays.asList(
            Parameter.ID.debug,
            Parameter.ID.bundleID,
            Parameter.ID.deviceType,
            Parameter.ID.udid,
            Parameter.ID.subapp,
            Parameter.ID.osVersion,
            Parameter.ID.deviceModel,
            Parameter.ID.systemVersion,
            Parameter.ID.systemBuild,
            Parameter.ID.email,
            Parameter.ID.appsflyerID,
            Parameter.ID.appsflyerCampaignID,
            Parameter.ID.userID));

    /**
     * Holds all of the active requests, and maps the APIRequest objects by an ID.
     */
    private HashMap<Integer, APIRequest> activeRequestsByID = new HashMap<>();

    /**
     * Contains all of the created request IDs, in order to reduce the chance of duplicates.
     */
    private Set<Integer> createdRequestIDs = new HashSet<>();

    /**
     * Created lazily on the first call to getRequestQueue and reused by every later request, image
     * uploads included.
     */
    private RequestQueue mRequestQueue;

    private static API manager = null;

    /**
     * Lazily creates the one shared instance; synchronized so two threads calling at once cannot
     * each construct one.
     */
    public static synchronized API getManager() {
        if (manager == null) {
            manager = new API();
        }
        return manager;
    }

    /**
     * Only the context of the first call is used to build the queue; later contexts are ignored
     * once it exists.
     */
    private RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        return mRequestQueue;
    }

    /**
     * Gets a new, unique random id to identify that request to the APIRequest object.
     *
     * @return An ID to identify the new request.
     */
    Integer getNewRequestID() {
        Random random = new Random();
        int newInt;
        do {
            // nextInt(MAX_VALUE - 100) gives 0 to MAX_VALUE - 101, so adding 100 yields IDs from
            // 100 to MAX_VALUE - 1 and nothing below 100. Drawing repeats until the number is
            // neither already issued nor in flight, and then it is reserved.
            newInt = random.nextInt(Integer.MAX_VALUE - 100) + 100;
        } while (createdRequestIDs.contains(newInt) || activeRequestsByID.containsKey(newInt));

        createdRequestIDs.add(newInt);
        return newInt;
    }


    /**
     * Adds the parameters to the param object, that have already been created through the Parameter class.
     */
    static void addParams(Context context, Map<String, Object> paramsContainer, List<Parameter> newParams) {
        // Defaults go in first and the caller's parameters after, so when both use the same key,
        // the later put wins and the caller's value replaces the default. Each value is computed
        // by Parameter.getValue here, when the request is built, not when it is sent.
        ArrayList<Parameter> params = new ArrayList<>();
        for (final Parameter.ID paramID : defaultParamIDs)
            params.add(new Parameter(paramID));
        params.addAll(newParams);

        for (Parameter p : params) {
            // May be null, for example udid with a null context; the key is still stored, with a
            // null value.
            Object paramValue = p.getValue(context);
            paramsContainer.put(p.getParamID(), paramValue);
        }
    }

    /**
     * Processes a request, and notifies the delegate of success or failure.
     *
     * @param request    The API request that is being processed.
     * @param processAPIResponse The delegate object that will be triggered upon success/failure.
     */
    public void process(final Context context, final APIRequest request, final ProcessAPIResponse processAPIResponse) {
        // Without a delegate nothing is sent at all, not even silently.
        if (processAPIResponse == null) {
            return;
        }
        // A null request is also reported as alreadyRequested. Rejecting an ID still in
        // activeRequestsByID stops the same APIRequest object from being posted a second time
        // before its first reply arrives.
        if (request == null || activeRequestsByID.containsKey(request.getRequestID())) {
            processAPIResponse.onError(API.ErrorType.alreadyRequested);
            return;
        }

        try {
            GsonBuilder builder = new GsonBuilder();
            // Makes the action field go out as its integer code rather than the enum name;
            // ContentUpdate, for example, is sent as 6.
            builder.registerTypeAdapter(Action.class, new ActionSerializer());
            Gson gson = builder.create();

            final String requestBody = gson.toJson(request);
            // Registered only after serialization succeeds. If toJson throws, the catch blocks
            // below still remove the ID, which has no effect when it was never added.
            activeRequestsByID.put(request.getRequestID(), request);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, BASE_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            GsonBuilder builder = new GsonBuilder();
                            builder.registerTypeAdapter(ErrorType.class, new ErrorTypeDeserializer());
                            Gson gson = builder.create();

                            APIResult result;
                            try {
                                result = gson.fromJson(response, APIResult.class);
                            } catch (JsonParseException e) {
                                result = null;
                            }
                            // The ID is freed before the delegate runs, so a delegate that
                            // resubmits the same request is not rejected as alreadyRequested.
                            onProcessCompletion(request.getRequestID());
                            // Null when parsing threw above; Gson also returns null for an empty
                            // body.
                            if (result == null) {
                                processAPIResponse.onError(ErrorType.JSON);
                                return;
                            }
                            // When the server reports failure with a missing or unknown code,
                            // getError falls back to genericError.
                            if (result.getSuccess())
                                processAPIResponse.onSuccess(result);
                            else
                                processAPIResponse.onError(result.getError());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley routes timeouts, connection failures and HTTP statuses
                            // outside 200 to 299 here, and all of them are reported as network.
                            onProcessCompletion(request.getRequestID());
                            processAPIResponse.onError(ErrorType.network);
                        }
                    }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    // The JSON built before queuing, sent as UTF-8 bytes.
                    return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };
            // Waits 10 seconds for the first attempt and retries once; before the retry Volley
            // grows the timeout by the default backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            getManager().getRequestQueue(context).add(stringRequest);

        } catch (JsonParseException e) {
            onProcessCompletion(request.getRequestID());
            processAPIResponse.onError(ErrorType.JSON);
        } catch (Exception e) {
            onProcessCompletion(request.getRequestID());
            processAPIResponse.onError(ErrorType.genericError);
        }
    }

    /**
     * Processes a request silently with no callbacks
     *
     * @param request The APIRequest to processSilently.
     */
    public void processSilently(Context context, APIRequest request) {
        // Passes empty callbacks because process sends nothing when the delegate is null. A
        // rejected or failed request therefore goes unreported.
        process(context, request, new ProcessAPIResponse() {
            @Override
            public void onError(ErrorType errorType) {

            }

            @Override
            public void onSuccess(APIResult result) {

            }
        });
    }

    /**
     * Removes the ID from both sets, so getNewRequestID may issue it again.
     */
    private void onProcessCompletion(Integer requestID) {
        activeRequestsByID.remove(requestID);
        createdRequestIDs.remove(requestID);
    }


    /**
     * Uploads an image; the delegate is handed to the upload request.
     *
     * @param imageData  The image data as a byte[] that is being uploaded.
     * @param processAPIResponse The delegate object passed to the upload request.
     */
    public static void uploadImage(final Context context, final byte[] imageData, final ProcessAPIResponse processAPIResponse) {
        // Returns without sending anything or calling back when either argument is null.
        if (imageData == null || processAPIResponse == null)
            return;
        // This path skips the ID bookkeeping in process, so overlapping uploads are not rejected.
        // The error listener given here does nothing.
        FileUploadRequest fileRequest = new FileUploadRequest(Request.Method.POST, IMAGE_UPLOAD_URL, processAPIResponse, e -> {
        }) {
            @Override
            public Map<String, FileDataPart> getByteData() {
                Map<String, FileDataPart> params = new HashMap<>();
                // The file name joins the stored user ID and email with a fixed suffix, separated
                // by "--". The part is labelled image/png whatever bytes are passed in.
                params.put("file", new FileDataPart(SharedPreferenceUtility.getUserId(context) + "--" + SharedPreferenceUtility.getUserEmail(context) + "--lsatmax",
                        imageData, "image/png"));
                return params;
            }
        };

        fileRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Uses the same lazily created queue as process, reached through the singleton because
        // this method is static.
        getManager().getRequestQueue(context).add(fileRequest);

    }

    /**
     * Gson deserializer between numerical ErrorType codes and their Enums.
     */
    public static class ErrorTypeDeserializer implements JsonDeserializer<ErrorType> {
        @Override
        public ErrorType deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            // Reads the number and looks it up with findByAbbr. A code with no constant, such as
            // 15, becomes null, which the getError accessors then report as genericError.
            return ErrorType.findByAbbr(json.getAsInt());
        }
    }


    static class TutoringSessionSerializer implements JsonSerializer<TutorSession> {

        @Override
        public JsonElement serialize(TutorSession src, Type typeOfSrc, JsonSerializationContext context) {

            JsonObject result = new JsonObject();
            // The session becomes a flat JSON object with status (its numeric status code),
            // sessionID, startDate and duration.
            result.addProperty("status", src.getTutorSessionStatus().getStatusCode());
            result.addProperty("sessionID", src.getSessionID());
            Date date = src.getStartDate();

            // A new formatter is made on each call. The start date is written in UTC to the
            // minute, and seconds are dropped.
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            format1.setTimeZone(TimeZone.getTimeZone("UTC"));
            String text = format1.format(date);
            result.addProperty("startDate",text);
            result.addProperty("duration", src.getDuration());

            return result;
        }

    }

    /**
     * A generic response class to capture a value on the response with a success or error.
     */
    public static class ValueResponse<T> {
        private Boolean success;
        private ErrorType error;
        private T value;

        public boolean isSuccess() {
            return success;
        }

        public ErrorType getError() {
            // A missing or unrecognised code falls back to genericError, so callers never receive
            // null.
            return error == null ? ErrorType.genericError : error;
        }

        public T getValue() {
            return value;
        }

        /**
         * No-argument constructor that Gson uses before it fills the fields from JSON.
         */
        public ValueResponse() {

        }

        ValueResponse(Boolean success, ErrorType error, T value) {
            this.success = success;
            this.error = error;
            this.value = value;
        }
    }

    private static class ActionSerializer implements JsonSerializer<Action> {
        @Override
        public JsonElement serialize(
                final Action src,
                final Type typeOfSrc,
                final JsonSerializationContext context
        ) {
            // Serializes the integer code through the context, so an Action field appears in the
            // JSON as a plain number.
            return context.serialize(src.getValue());
        }
    }


    /**
     * An enum representing the different actions to be sent through the API.
     */
    public enum Action {
        /**
         * Constants are not in numeric order; EconomistSubmit, for example, is 18. Each wire value
         * comes from its argument and not from its position, so moving constants does not change
         * what is sent.
         */
        TutorGetHours(2),
        TutorLogHours(3),
        TutorPurchase(4),
        SecurityCheck(5),
        ContentUpdate(6),
        ContentSyncGet(7),
        ContentSyncPush(8),
        ResetProgress(9),
        Log(10),
        MessageBoardFetch(11),
        MessageBoardPost(12),
        MessageBoardUsername(13),
        MessageBoardStatus(14),
        MessageBoardQuestionFetch(15),
        OfficeHoursView(16),
        OfficeHoursRate(17),
        IntercomTag(19),
        UpdateUserProfileImage(20),
        UpdateUserProfileSettings(21),
        HighlightTrack(22),
        SonarEventTrigger(24),
        ContentDownload(25),
        EconomistSubmit(18),
        ValidationPhone(30),
        DailyDrillsCompleted(41),
        DailyDrillsReset(42),
        UserPreferences(50),
        UpdateStarred(51),
        GetMissingContent(53),
        NewCourseUI(54),
        ;

        private final int value;

        public int getValue() {
            return value;
        }

        Action(int value) {
            this.value = value;
        }
    }

    /**
     * An enum representing all of the error types that the Test Max API may send back upon calling the APIRequest.
     */
    public enum ErrorType {
        /**
         * alreadyRequested, JSON and network are raised inside process itself. findByAbbr matches
         * on the code and returns the first hit, so each code must stay unique for lookups to be
         * unambiguous.
         */
        userPreferenceSave(-3),
        alreadyRequested(-2),
        JSON(-1),
        noAction(1),
        versionDeprecated(2),
        network(8),
        invalidParam(3),
        noUser(4),
        userBlocked(5),
        genericError(6),
        NonFullStudent(11),
        AWSError(12),
        MissingUsername(13),
        stripeError(9),
        cardDeclined(10),
        duration(7),
        duplicateEconomistSubscription(14),
        noPurchase(16)
        ;
        private int key;

        public int getErrorCode() {
            return this.key;
        }

        ErrorType(int key) {
            this.key = key;
        }

        /**
         * Gives a user-friendly description to display to the user if an error occurred with this request.
         *
         * @return A description of the error, to display to the user.
         */
        public String getErrorDescription() {
            // NonFullStudent, AWSError and MissingUsername have no case here and fall to the
            // default, which gives an empty description.
            switch (this) {
                case versionDeprecated:
                    return "There is an update available for your app. Please head over to the App Store and perform the update to proceed.";
                case network:
                    return "There appears to be a problem with your network connection. Please check your internet and try again.";
                case noUser:
                case userBlocked:
                    return "There appears to be a problem retrieving your user account. Please contact customer service for assistance.";
                case duration:
                    return "It appears as if the session requested is too short to be processed. Please extend the duration of your target session.";
                case stripeError:
                    return "There was a problem processing your purchase. Please contact customer service for assistance.";
                case cardDeclined:
                    return "There was a problem processing your payment. Please check that your card information was entered correctly or contact customer service for assistance.";
                case duplicateEconomistSubscription:
                    return "It appears as if you have already submitted your Economist redemption form. Please contact support@helpdesk.example for assistance.";
                case userPreferenceSave:
                    return "There was a problem saving your preferences. Please check your connection and try again.";
                case noPurchase:
                    return "It appears that you have not purchased the content. Please purchase a package and retry or contact customer service for assistance.";
                case genericError:
                case noAction:
                case invalidParam:
                case alreadyRequested:
                case JSON:
                    return "There was a problem processing your request. Please contact customer service for assistance.";
                default:
                    return "";
            }
        }


        /**
         * Converts a key value to its respective ErrorType.
         *
         * @param key The code of the error type.
         * @return The error type object, or null if a matching error could not be found.
         */
        public static ErrorType findByAbbr(int key) {
            // Scans every constant in turn and returns the first whose code matches, or null when
            // none does.
            for (ErrorType errorType : values()) {
                if (errorType.key == key) {
                    return errorType;
                }
            }
            return null;
        }

    }

    public static class TestMaxException extends Exception {
        private ErrorType errorType;

        public ErrorType getErrorType() {
            return errorType;
        }

        public TestMaxException(ErrorType errorType) {
            // The exception message is the user-facing description, so errorType must not be null
            // here.
            super(errorType.getErrorDescription());
            this.errorType = errorType;
        }
    }
}
