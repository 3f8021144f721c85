// Stand-in for the Intercom SDK (io.intercom.android.sdk): a support-chat service that can't run
// here. Only the members this app calls.
package io.intercom.android.sdk.identity;

/** The identity given to Intercom.registerIdentifiedUser. */
public class Registration {
    private String userId;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
