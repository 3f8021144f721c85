/*
 * Receives callbacks from the Amazon in-app purchasing service for one activity. setupIAPOnCreate
 * registers a new instance against the application context. A successful product data response
 * caches the product map, and later purchases read their price from it. A successful purchase goes
 * to handleEntitlementPurchase, which ignores cancelled receipts and sends the rest to
 * verifyReceiptFromYourService. That method works out the price, sends the purchase details to the
 * server, and when the server reply arrives it refreshes content and restarts the activity. Every
 * other response status is only logged.
 */
package com.daldevel.amazon;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.SendPurchaseDetailsToServer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonPurchasingListener implements PurchasingListener {

    private static final String TAG = "SampleIAPEntitlementsApp";
    private final Activity activity;
    private final Lifecycle mLifecycle;
    /**
     * Null until onProductDataResponse succeeds; until then prices come only from the store
     * activity's own map.
     */
    public Map<String, Product> productDataAmazon  = null;

    public AmazonPurchasingListener(Lifecycle lifecycle,Activity activity) {
        this.activity = activity;
        this.mLifecycle = lifecycle;
    }

    public static void setupIAPOnCreate(Lifecycle lifecycle, Activity activity) {
        final PurchasingListener purchasingListener = new AmazonPurchasingListener(lifecycle,activity);

        Log.d(TAG, "onCreate: registering PurchasingListener");
        // The registered listener is the only reference kept, so this instance receives and caches
        // all later responses.
        PurchasingService.registerListener(activity.getApplicationContext(), purchasingListener);
    }

    /**
     * Any Throwable from verification, including from building or starting the server request,
     * becomes a retry toast rather than a crash.
     */
    public void handleEntitlementPurchase(Receipt receipt,
                                          UserData userData,Activity activity) {
        try {

            if(receipt.isCanceled()){
                Log.i("LS+" + TAG, "Receipt is to revoke purchace");
            }else{
                verifyReceiptFromYourService(receipt, userData);
            }

        } catch (Throwable t) {
            Toast.makeText(activity,"Purchase cannot be completed, please retry",Toast.LENGTH_LONG).show();
        }
    }


    private void verifyReceiptFromYourService(Receipt receipt, UserData userData) {

        String productId = receipt.getSku();
        String receiptID = receipt.getReceiptId();
        String userID = userData.getUserId();
        // Stays empty unless one of the two price sources below supplies a value.
        String productPrice = "";

        // The static price map is consulted only when the purchase came from the store activity.
        if (activity instanceof TestMaxStoreActivity) {
            Log.d("LS+" + TAG, "In Verify receipt from server method. Purchase initiated from LsatMaxStoreActivity");
            productPrice = TestMaxStoreActivity.mapPrice.get(productId);
        }

        // Prefer the price reported by Amazon when it is available.
        if (productDataAmazon != null && productDataAmazon.containsKey(productId))
            productPrice = productDataAmazon.get(productId).getPrice();

        // Sends a bare number, so "$4.99" becomes "4.99".
        productPrice = productPrice.replace("$","");

        // Sends the purchase details and receipt ID to the server, then refreshes content and restarts the activity.
        new SendPurchaseDetailsToServer(mLifecycle,activity, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ContentUpdateManager.startUpdate(activity.getApplicationContext(), () -> {
                    Intent intent = activity.getIntent();
                    activity.finish();
                    activity.startActivity(intent);
                });
            }
        }).execute("true", productPrice, productId, receiptID, userID);

    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        Log.d("LS+" + TAG, "onGetUserDataResponse: requestId (" + response.getRequestId()
                + ") userIdRequestStatus: " + response.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                Log.d("LS+" + TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId()
                        + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d("LS+" + TAG, "onUserDataResponse failed, status code is " + status);
                break;
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {

        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d("LS+" + TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL: {
                Log.d("LS+" + TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
                Log.d("LS+" + TAG, "onProductDataResponse: " + response.getUnavailableSkus().size() + " unavailable skus");
                // Replaces any earlier cache wholesale with the SKUs this response marks valid.
                productDataAmazon = response.getProductData();
                break;
            }
            case FAILED:
            case NOT_SUPPORTED: {
                Log.d("LS+" + TAG, "onProductDataResponse: failed, should retry request");
                break;
            }
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        Log.d("LS+" + TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                + ") purchaseUpdatesResponseStatus ("
                + response.getRequestStatus()
                + ") userId ("
                + response.getUserData().getUserId() + ")");
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {

            case FAILED:
            case NOT_SUPPORTED: {
                Log.d("LS+" + TAG, "onProductDataResponse: failed, should retry request");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {

        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        Log.d("LS+" + TAG, "onPurchaseResponse: requestId (" + requestId
                + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

        // Only SUCCESSFUL leads to any action; the other statuses are logged and nothing is
        // granted.
        switch (status) {

            case SUCCESSFUL:
                final Receipt receipt = response.getReceipt();
                Log.d("LS+" + TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
                // Receipt and user data come straight from this response, so the purchase is tied
                // to the user who made it.
                handleEntitlementPurchase(receipt, response.getUserData(),activity);
                break;

            case ALREADY_PURCHASED:
                Log.i("LS+" + TAG, "onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer");
                break;

            case INVALID_SKU:
                Log.d("LS+" + TAG, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                final Set<String> unavailableSkus = new HashSet<String>();
                unavailableSkus.add(response.getReceipt().getSku());
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d("LS+" + TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
                break;
        }
    }
}
