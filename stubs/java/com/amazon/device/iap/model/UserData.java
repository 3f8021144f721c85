// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap): a billing service that cannot
// run here (and the served 3.0.3 jar fails bytecode verification). Only the members this app
// calls. It never sells anything: every purchase answers FAILED.
package com.amazon.device.iap.model;

/** The appstore user and marketplace; both null when no user is signed in. */
public final class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() { return userId; }
    public String getMarketplace() { return marketplace; }
}
