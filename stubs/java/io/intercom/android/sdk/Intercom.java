// Stand-in for the Intercom SDK (io.intercom.android.sdk): a support-chat service that can't run
// here (the served versions also pull a large, newer dependency tree). Only the members this app
// calls. It keeps the identity, attributes and visibility it is given and logs events; it sends
// nothing, and the messenger has no conversation to show.
package io.intercom.android.sdk;

import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.LinkedHashMap;
import java.util.Map;

public class Intercom {
    private static final String TAG = "Intercom(stand-in)";
    private static final Intercom client = new Intercom();

    public enum Visibility { GONE, VISIBLE }

    private String userId;
    private boolean registered = false;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private Visibility inAppMessageVisibility = Visibility.VISIBLE;
    private boolean messengerShown = false;

    public static Intercom client() {
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
        registered = true;
    }

    public void registerUnidentifiedUser() {
        userId = null;
        registered = true;
    }

    /** Forgets the user and everything recorded for them. */
    public void reset() {
        userId = null;
        registered = false;
        attributes.clear();
        messengerShown = false;
    }

    public void updateUser(UserAttributes userAttributes) {
        attributes.putAll(userAttributes.getAttributes());
    }

    public void logEvent(String eventName, Map<String, ?> metaData) {
        Log.d(TAG, "event " + eventName + " " + metaData + " (user " + userId + ")");
    }

    public void setInAppMessageVisibility(Visibility visibility) {
        inAppMessageVisibility = visibility;
    }

    /** There is no support service here, so the messenger only records that it was asked for. */
    public void displayMessenger() {
        messengerShown = registered;
        Log.d(TAG, "messenger requested (user " + userId + "): no support chat in this build");
    }

    public void hideMessenger() {
        messengerShown = false;
    }
}
