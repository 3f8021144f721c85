// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap): a billing service that cannot
// run here (and the served 3.0.3 jar fails bytecode verification). Only the members this app
// calls. It never sells anything: every purchase answers FAILED.
package com.amazon.device.iap.model;

import java.util.UUID;

/** Names one PurchasingService request; its response carries the same id. */
public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
