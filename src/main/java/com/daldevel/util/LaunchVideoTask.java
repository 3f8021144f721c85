/*
 * Runs a playback permission check as an HTTP POST on a background thread and hands the raw answer
 * to the caller's Handler. doInBackground builds form fields from the device id, device type,
 * stored email, selected course and requested video name, then normalises the reply text.
 * onPostExecute wraps that text and the video name in a JSON object and posts it as a Message. The
 * public key constants name the fields of that wrapper and of the fallback reply.
 */
package com.daldevel.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether the user may play the requested on-demand video.
 */
public class LaunchVideoTask extends AsyncTask<Void, Void, String> {

    public static final String TAG = "LaunchVideoTask";
    /**
     * SUCCESS and REASON match the keys of the fallback reply built when there is no connection;
     * RESPONSE and LESSON_NAME are the keys of the object sent to the handler.
     */
    public static final String SUCCESS = "success";
    public static final String REASON = "reason";
    public static final String RESPONSE = "response";
    public static final String LESSON_NAME = "lesson_name";

       private final Activity activity;
       private final String serverVideoName;
       private final Handler handler;

       public LaunchVideoTask(Activity activity, String serverVideoName, Handler handler){
        this.activity = activity;
        this.serverVideoName = serverVideoName;
        this.handler = handler;
       }

            @Override
            public String doInBackground(Void... params) {
                HTTPPostRequest httpPostRequest = new HTTPPostRequest();
                String baseURL =  "https://videoadmin.example/YOUR_API_PATH"+ "/userinter/validation/validateVideo3-1.php";
                // The same Android ID fills both the udid and unique_id fields below.
                String udid = Settings.Secure.getString(activity.getBaseContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The same fixed string fills both system_build and system_version.
                String vairsonString = "0.0.1";
                String device_type = Utility.getDeviceType(activity.getApplicationContext());
                // build the post parameters
                List<NameValuePair> nameValuePair = new ArrayList<>(2);
                nameValuePair.add(new BasicNameValuePair("udid", udid));
                nameValuePair.add(new BasicNameValuePair("device_type", device_type));
                nameValuePair.add(new BasicNameValuePair("bundle_id", "lsatmax"));
                nameValuePair.add(new BasicNameValuePair("email", SharedPreferenceUtility.getUserEmail(activity.getApplicationContext())));
                nameValuePair.add(new BasicNameValuePair("has_promo", "FALSE"));
                nameValuePair.add(new BasicNameValuePair("lesson_name", serverVideoName));
                nameValuePair.add(new BasicNameValuePair("source_type", "menus"));
                nameValuePair.add(new BasicNameValuePair("system_build", vairsonString));
                nameValuePair.add(new BasicNameValuePair("system_version", vairsonString));
                nameValuePair.add(new BasicNameValuePair("unique_id", udid));
                nameValuePair.add(new BasicNameValuePair("course_id", SharedPreferenceUtility.getCourseSelected(activity.getApplicationContext()) + ""));
                Log.e(TAG, "request url:"+ baseURL +" params:"+nameValuePair);
                String responses = httpPostRequest.executeHTTPPost(nameValuePair, baseURL, activity);
                // A no_internet result from HTTPPostRequest is replaced with a JSON failure reply,
                // so the handler receives JSON text in that case as well.
                if(responses.equals("no_internet")) responses = "{\"success\":false,\"reason\":\"No internet connection\"}";
                // Every "http:" in the whole text becomes "https:", including any inside JSON
                // values such as returned links.
                responses = responses.replace("http:", "https:");
                Log.e(TAG, "response: " + responses);
                return responses;
            }


            @Override
            protected void onPostExecute(String result) {
                // The result string is stored as-is under RESPONSE rather than parsed, so the
                // receiver must parse it itself.
                JSONObject jsonResponse = new JSONObject();
                Message message = new Message();
                try {
                    jsonResponse.put(RESPONSE, result);
                    jsonResponse.put(LESSON_NAME, serverVideoName);
                } catch (JSONException e) {
                    Log.e("LS+LaunchVideoTask", "error while constracting the json response");
                    e.printStackTrace();
                    // If building the wrapper fails, no message is sent and the handler never
                    // learns the outcome of this request.
                    return;
                }
                message.obj = jsonResponse;
                // onPostExecute runs on the main thread after doInBackground returns, so the
                // handler receives the message only once the request has finished.
                handler.sendMessage(message);
                super.onPostExecute(result);
            }


}
