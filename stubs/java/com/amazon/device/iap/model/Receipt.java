// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap): a billing service that cannot
// run here (and the served 3.0.3 jar fails bytecode verification). Only the members this app
// calls. It never sells anything: every purchase answers FAILED.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Proof of a purchase. This stand-in never issues one, so nothing calls the constructor. */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final boolean canceled;

    private Receipt(String receiptId, String sku, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.canceled = canceled;
    }

    public String getReceiptId() { return receiptId; }
    public String getSku() { return sku; }
    public boolean isCanceled() { return canceled; }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("receiptId", receiptId).put("sku", sku).put("canceled", canceled);
        } catch (JSONException ignored) {
            // put only fails for non-finite numbers, which a receipt does not hold
        }
        return json;
    }
}
