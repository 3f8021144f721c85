/*
 * Hosts a purchase page in a WebView and records the bought package when the page reports success.
 * onCreate sets up the browser for JavaScript and popup windows, registers a WebAppInterface under
 * the name "Android", and loads the gateway URL built from the intent's package id and the stored
 * user email. MyChromeClient places any window the page opens as a child view of the main browser.
 * On a successful result, WebAppInterface.transactionResponse saves the package through
 * PurchasesDBUtil and closes the activity.
 */
package com.daldevel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.PurchasesDBUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {

    public static final String TAG = "WebViewActivity";

    public static final String ID = "id";
    private Activity activity;
    private WebView browser;
    private AppCompatButton cancelButton;
    private int requestedId;

    /**
     * Lets the page open windows inside the main WebView; popupView holds only the most recently
     * created popup.
     */
    final class MyChromeClient extends WebChromeClient {

        protected Activity activity;
        protected WebView parentWebView;
        protected WebView popupView;

        MyChromeClient(Activity activity, WebView webView){
            this.activity = activity;
            this.parentWebView = webView;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // Each popup gets JavaScript and this same client, so a popup can open or close
            // windows too; its plain WebViewClient keeps its navigation inside the view.
            popupView = new WebView(activity);

            popupView.getSettings().setJavaScriptEnabled(true);
            popupView.setWebChromeClient(this);
            popupView.setWebViewClient(new WebViewClient());

            parentWebView.addView(popupView);
            // Handing the new view back through the transport and sending the message completes
            // the window creation; returning true tells the WebView a window was supplied.
            WebView.WebViewTransport transport =
                    (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Removes whichever view popupView currently holds.
            parentWebView.removeView(popupView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view_transaction);
        activity = this;
        // Defaults to -1 when the intent has no ID extra, and that value still goes into the URL.
        requestedId = getIntent().getIntExtra(ID,-1);

        if (Utility.isBarMax()) {
            AppCompatTextView header = findViewById(R.id.header);
            header.setText("You are now being taken to the BarMax Store");
        }

        browser = findViewById(R.id.webView1);
        cancelButton = findViewById(R.id.button);

        browser.getSettings().setJavaScriptEnabled(true);
        // Both settings are needed for onCreateWindow to be called when the page opens a window.
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        browser.getSettings().setSupportMultipleWindows(true);
        browser.getSettings().setAllowFileAccess(true);
        browser.addJavascriptInterface(new WebAppInterface(this), "Android");

        browser.setWebChromeClient(new MyChromeClient(this,browser));

        String baseURL = "https://purchase-gateway.example/6l0LsrKn523VCel/droid/startPurchase.php";

        Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String userEmail = SharedPreferenceUtility.getUserEmail(getApplicationContext());
        // requestedId and the email are appended unchanged as the packageID and userEmail query
        // parameters.
        baseURL+="?packageID="+requestedId+"&userEmail="+userEmail;

        Log.e(getLocalClassName(),"Hitting purchase gateway: "+baseURL);
        browser.loadUrl(baseURL);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when there is
        // none.
        if (browser.canGoBack()) {
            browser.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Expects a JSON object such as {"success":true,"packageID":"12"}, which saves [12]
         * through savePackage and finishes. When success is false, packageID stays null, nothing
         * is saved and the activity stays open. A malformed string or a missing success key raises
         * JSONException, which is only printed.
         */
        public void transactionResponse(String response) {
            Log.e(TAG, "Response from webview");
            Toast.makeText(mContext,response,Toast.LENGTH_SHORT).show();

            JSONObject json = null;
            try {
                json = new JSONObject(response);

                String packageID = null;
                boolean success = json.getBoolean("success");
                if (success) {
                    packageID = json.getString("packageID");
                }

                if (packageID != null) {
                    JSONArray earned = new JSONArray();
                    earned.put(Integer.parseInt(packageID));
                    PurchasesDBUtil.savePackage(earned,getApplicationContext());
                    finish();

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


}
