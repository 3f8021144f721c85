// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap): a billing service that cannot
// run here (and the served 3.0.3 jar fails bytecode verification). Only the members this app
// calls. It never sells anything: every purchase answers FAILED.
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/** Receives the answers to PurchasingService requests. */
public interface PurchasingListener {
    void onUserDataResponse(UserDataResponse response);

    void onProductDataResponse(ProductDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
