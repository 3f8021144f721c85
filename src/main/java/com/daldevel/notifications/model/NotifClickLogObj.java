/*
 * Gson-serialisable record of a notification click: delivery method ID, type ID and a list of log
 * IDs, written under the JSON keys given by the annotations.
 */
package com.daldevel.notifications.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class NotifClickLogObj {
    @SerializedName("method_id")
    int mNotifDeliveryMethod;
    @SerializedName("type_id")
    int mNotifTypeID;
    @SerializedName("logIDs")
    ArrayList<Double> mLogIDs;

    public NotifClickLogObj(NotifDelivery notifDelivery, int notifTypeID, String logIDsStr) throws JsonParseException {
        mNotifDeliveryMethod = notifDelivery.getID();
        mNotifTypeID = notifTypeID;
        // Parses logIDsStr as a JSON number array, so "[5,7]" becomes [5.0, 7.0]. Malformed JSON
        // makes Gson throw a JsonParseException subtype, which is why the constructor declares it.
        mLogIDs = new Gson().fromJson(logIDsStr, new TypeToken<ArrayList<Double>>() {}.getType());
    }
}
