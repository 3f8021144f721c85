/*
 * Posts a completed purchase to the store server on a background thread and handles the JSON reply
 * on the UI thread. doInBackground reads its params in the order flag, price and package ID, plus
 * receipt ID and user ID when isAmazonIAP is set. It adds device, email and fixed bundle fields
 * and returns the raw response. onPostExecute shows an error popup with the server's reason when
 * success is false, and sends an empty Message to the handler to signal completion.
 */
package com.daldevel.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.Lifecycle;

import com.daldevel.R;
import com.daldevel.view.popup.PopUpController;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPurchaseDetailsToServer extends AsyncTask<String, Void, String> {

    private final Lifecycle mLifecycle;
    private boolean isAmazonIAP = false;
    private String orderId;
    private String price;
    private String receiptId;
    private String userId;
    private Handler handler;
    private Activity activity;
    private final String TAG = "SendPurchaseDetailsToServer";

    public SendPurchaseDetailsToServer(Lifecycle lifecycle, Activity activity, Handler handler) {
        mLifecycle = lifecycle;
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(String... params) {
        // Any casing of "true" selects the isAmazonIAP path; every other value selects the other
        // path.
        isAmazonIAP = params[0].equalsIgnoreCase("true") ? true : false;
        // The package ID is at index 2 and the price at index 1, so callers pass at least 3
        // values, or 5 when isAmazonIAP is set.
        orderId = params[2];
        price = params[1];
        String urlString = "https://store-admin.example/6l0LsrKn523VCel/P4fzn2t64URp8sU/purchaseContent3-0.php";
        HTTPPostRequest httpPostRequest;
        String result = "";

        httpPostRequest = new HTTPPostRequest();

        // ANDROID_ID is sent as the udid field to identify the device.
        String udid = Settings.Secure.getString(
                Utility.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String deviceType = Utility.getDeviceType(Utility.getApplicationContext());
        String username = SharedPreferenceUtility.getUserEmail(Utility.getApplicationContext());
        // The capacity of 2 is only a starting size; the list grows to six or seven pairs.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("udid", udid));
        nameValuePairs.add(new BasicNameValuePair("device_type", deviceType));
        nameValuePairs.add(new BasicNameValuePair("bundle_id", "lsatmax"));
        nameValuePairs.add(new BasicNameValuePair("email", username));
        nameValuePairs.add(new BasicNameValuePair("package_id", orderId));
        nameValuePairs.add(new BasicNameValuePair("purchase_price", price));

        // The two extra params are wrapped in a JSON object and sent as the single amazon_info
        // field.
        if (isAmazonIAP) {
            receiptId = params[3];
            userId = params[4];
            JSONObject amazon_info_JSON = new JSONObject();
            try {
                amazon_info_JSON.put("receiptId", receiptId);
                amazon_info_JSON.put("user", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            nameValuePairs.add(new BasicNameValuePair("amazon_info", amazon_info_JSON.toString()));
        }
        // The response is returned unparsed, and onPostExecute skips parsing when it is null.
        result = httpPostRequest.executeHTTPPost(nameValuePairs, urlString, null);

        Log.i("LS+SendPurchaseDetailsToServer", result);

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Check for errors first!
        if (result != null) {
            JSONObject response = null;
            try {
                // A reply that is not JSON, or that lacks a boolean success, ends here on either
                // path with no popup and no handler message.
                response = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("LS+SendPurchaseDetailsToServer", "Failed to convert the strign into the JSON");
                return;
            }

            Boolean success = false;
            try {
                success = response.getBoolean("success");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("LS+SendPurchaseDetailsToServer", "Failed to identify whenvere the result was sucess or failure");
                return;
            }

            if (success == false) {
                String reason = "";
                // A missing reason key also ends here with no popup and no handler message.
                try {
                    reason = response.getString("reason");
                    if (reason == null) {
                        reason = "There was a problem purchasing this content, please contact support@helpdesk.example for assistance.";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("LS+SendPurchaseDetailsToServer", "Failed to get the reason why the response from the server was unsuccessfull");
                    return;
                }

                // Shows the server's reason as an error, using the lifecycle and activity given to
                // the constructor.
                new PopUpController(
                        mLifecycle, activity,
                        R.drawable.popup_caution,
                        R.string.error,
                        reason,
                        R.string.ok
                );
            } else {
                if (handler != null) {
                    // On the isAmazonIAP path the handler is told only of a confirmed success.
                    if (isAmazonIAP) {
                        Message message = new Message();
                        handler.sendMessage(message);
                    }
                }
            }
        }

        // On the other path the handler is messaged after a null result, a failure popup or a
        // success, so the caller learns that the task finished but not its outcome.
        if (handler != null) {
            if (!isAmazonIAP) {
                Message message = new Message();
                handler.sendMessage(message);
            }
        }

        super.onPostExecute(result);
    }
}
