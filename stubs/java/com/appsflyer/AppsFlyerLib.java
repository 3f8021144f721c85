/*
 * Stand-in for the AppsFlyer attribution SDK (an ad-attribution service that can't run here: the
 * served 6.9.0 fails at init on a vendor referrer library that no registry serves). It keeps what
 * the app hands it, reports every install as organic, and logs events to Logcat; it sends nothing.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static final String PREFS = "appsflyer_stand_in";

    private AppsFlyerConversionListener listener;
    String customerUserId;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        listener = conversionListener;
        return this;
    }

    /** No campaign can have brought the install here: the listener hears an organic install. */
    public void start(Context context) {
        if (listener != null) {
            listener.onConversionDataSuccess(Collections.singletonMap("af_status", (Object) "Organic"));
        }
    }

    /** One id per install, kept in the app's preferences. */
    public String getAppsFlyerUID(Context context) {
        android.content.SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            sp.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", eventName + " " + eventValues + " user " + customerUserId);
    }
}
