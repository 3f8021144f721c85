// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap): a billing service that cannot
// run here (and the served 3.0.3 jar fails bytecode verification). Only the members this app
// calls. It never sells anything: every purchase answers FAILED.
// There is no appstore account here: user data answers NOT_SUPPORTED, product data answers with
// no products (every SKU asked is unavailable), purchase updates hold no receipts.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /** No appstore user is signed in here. */
    private static final UserData NO_USER = new UserData(null, null);

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        deliver(() -> listener.onUserDataResponse(
                new UserDataResponse(id, UserDataResponse.RequestStatus.NOT_SUPPORTED, NO_USER)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Set<String> unavailable = new HashSet<>(skus);
        deliver(() -> listener.onProductDataResponse(new ProductDataResponse(id,
                ProductDataResponse.RequestStatus.SUCCESSFUL, Collections.emptyMap(), unavailable)));
        return id;
    }

    /** Always answers FAILED, with no receipt: nothing can be bought here. */
    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        deliver(() -> listener.onPurchaseResponse(
                new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, NO_USER, null)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        deliver(() -> listener.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, NO_USER)));
        return id;
    }

    private static void deliver(Runnable answer) {
        if (listener != null) {
            main.post(answer);
        }
    }
}
