/*
 * Represents one named request parameter and works out its value when a request is built. Each ID
 * carries the key sent to the server. getValue computes most IDs at call time from device
 * information, stored preferences or static state, and only IDs without a case in its switch
 * return the value given to the constructor. API.addParams gathers these values into the request's
 * parameter map.
 */
package com.daldevel.testMaxAPI;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.daldevel.TutoringSessionLogicActivity;
import com.daldevel.model.tutoring_model.TutorSession;
import com.daldevel.util.AppsFlyerManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.QuestionsDbUtil;

/**
 * A TestMax API Parameter.
 */
@SuppressWarnings("unused")
public class Parameter {
    private final ID paramID;
    /**
     * Read only by getValue's default branch; it stays null when the one-argument constructor is
     * used.
     */
    private Object value;

    String getParamID() {
        // The key used on the wire; deviceType, for example, gives "d_type".
        return paramID.getValue();
    }

    /**
     * Creates a new Parameter.
     *
     * @param paramID The ID that this Parameter represents.
     */
    public Parameter(ID paramID) {
        this.paramID = paramID;
    }

    /**
     * Creates a new Parameter with the given value.
     *
     * @param paramID The ID that this Parameter represents.
     * @param value   The value of this Parameter.
     */
    public Parameter(ID paramID, Object value) {
        this.paramID = paramID;
        this.value = value;
    }

    /**
     * Gets the calculated value of this Parameter object.
     *
     * @return The object representing the value of this Parameter.
     */
    public Object getValue(Context context) {
        // Computed IDs ignore any stored value: new Parameter(ID.email, x) still sends the stored
        // user email, while new Parameter(ID.amount, 5) sends 5.
        switch (this.paramID) {
            case debug:
                // Sent as the integer 1 or 0, not as a boolean.
                return Utility.isDebug() ? 1: 0;
            case bundleID:
                return "lsatmax";
            case subapp:
                return Utility.isLSATExamApp() ? "exam" : "";
            case deviceType:
                // deviceType, udid, userID and username return null for a null context, while
                // email, appsflyerID, selectedCourse and dd_last_taken pass the context on as
                // given.
                return context == null ? null : Utility.getDeviceType(context);
            case deviceModel:
                return Build.MODEL;
            case udid:
                return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            case platform:
                return "android";
            case osVersion:
                return String.valueOf(Build.VERSION.SDK_INT);
            case systemVersion:
                // Fixed strings rather than values read from the installed package.
                return "2021.13";
            case systemBuild:
                return String.valueOf(283);
            case email:
                return SharedPreferenceUtility.getUserEmail(context);
            case userID:
                return context == null ? null : SharedPreferenceUtility.getUserId(context);
            case appsflyerID:
                return AppsFlyerManager.getAppsflyerID(context);
            case appsflyerCampaignID:
                return AppsFlyerManager.getCampaignID();
            case tutoringSession:
                // Turned into a JSON string by TutoringSessionSerializer, so the session travels
                // as a string value inside the outer request JSON rather than as a nested object.
                // The value is null when no session is pending.
                if (TutoringSessionLogicActivity.pendingSession != null) {
                    GsonBuilder b = new GsonBuilder();
                    b.registerTypeAdapter(TutorSession.class, new API.TutoringSessionSerializer());
                    Gson gson = b.create();
                    return gson.toJson(TutoringSessionLogicActivity.pendingSession);
                }
                return null;
            case purchasedDuration:
                // Read from static state at call time, so whatever value was set last is sent.
                return TutoringSessionLogicActivity.durationPurchased;
            case totalQuestionsCount:
                // Uses the application context from Utility instead of the argument, so this value
                // is produced even when context is null.
                return QuestionsDbUtil.getQuestionsCount(Utility.getApplicationContext());
            case username:
                return context == null ? null : SharedPreferenceUtility.getUserName(context);
            case selectedCourse:
                return SharedPreferenceUtility.getCourseSelected(context);
            case dd_last_taken:
                return SharedPreferenceUtility.getLastDailyDrills(context);
            default:
                // Reached by IDs that carry caller data, such as amount, obj, mb_message or
                // number.
                return this.value;
        }
    }

    /**
     * An enum representing all of the possible parameters that the TestMax API will recognize.
     */
    public enum ID {
        /**
         * Each constant maps to its wire key. Keys should stay distinct: addParams stores values
         * in a map by key, so two IDs with the same key would overwrite each other within one
         * request.
         */
        debug("debug"),
        bundleID("bundle_id"),
        subapp("subapp"),
        deviceType("d_type"),
        deviceModel("d_model"),
        udid("udid"),
        platform("src"),
        osVersion("os_v"),
        systemVersion("app_v"),
        systemBuild("app_b"),
        email("email"),
        userID("user_id"),
        appsflyerID("appsflyer_id"),
        appsflyerCampaignID("campaign_id"),
        tutoringSession("tutor_session"),
        stripeToken("stripe_token"),
        amount("amount"),
        purchasedDuration("minutes"),
        totalQuestionsCount("qcount"),
        action("action"),
        obj("obj"),

        // Office Hours
        oh_duration_viewed("oh_time"),
        oh_session_id("oh_id"),
        oh_vote("oh_vt"),
        oh_feedback("cmnt"),

        // Message Board
        mb_type("mb_type"),
        mb_item_id("item_id"),
        mb_message("msg"),
        mb_subject("sbj"),
        mb_topic_id("topic_id"),
        mb_cat_id("cat_id"),
        username("un"),

        // Settings
        settings("settings"),
        firstName("fn"),
        lastName("ln"),
        street("strt"),
        aptNumber("apt_num"),
        city("city"),
        state("state"),
        zip("zip"),
        country("cntry"),

        tag_list("tag_list"),
        untag_list("untag_list"),

        // Verification
        number("number"),
        code("code"),

        // Daily Drills
        day_complete("day_complete"),
        date("date"),
        update_ts("update_ts"),
        answered_array("answered_array"),
        flashcard_array("flashcard_array"),
        updated_lectures("updated_lectures"),
        updated_mchighlights("updated_mchighlights"),
        mc_time("mc_time"),
        flagged_q("flagged_q"),

        // Reset
        resetType("reset_type"),
        resetTs("reset_timestamp"),

        type("type"),
        qID("question_id"),
        starred("starred"),

        questionIDs("questionIDs"),
        readingIDs("readingIDs"),
        flashcardIDs("flashcardIDs"),
        dd_last_taken("dd_last_taken"),
        selectedCourse("selectedCourse"),
        packageID("package_id"), // Package ID
        purchasePrice("purchase_price"), // Price the item was purchased for
        id("id"),
        apiVersion("v")
        ;
        private final String value;

        public String getValue() {
            return value;
        }

        ID(String value){
            this.value = value;
        }
    }
}
