/*
 * Sends url-encoded form data with HttpURLConnection and returns the response text as a String,
 * folding every transport failure into the NO_INTERNET marker. executeHTTPPost checks
 * connectivity, encodes the pairs with encodeForm, writes them with a fixed length, then reads the
 * success or error stream through readAll. A caller tells a network failure from a server reply
 * only by comparing the result against NO_INTERNET.
 */
package com.daldevel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A blocking form POST, for use off the main thread.
 */
public class HTTPPostRequest {

    private static final String TAG = "HTTPPostRequest";

    /**
     * Returned when the device is offline or the server cannot be reached.
     */
    public static final String NO_INTERNET = "no_internet";

    /**
     * Connecting may take up to 30 s and each blocking read up to 60 s before an IOException,
     * which executeHTTPPost turns into NO_INTERNET.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * Posts the pairs url-encoded to the URL and returns the response body, also for an HTTP
     * error status. With a context, a device without a connection gets NO_INTERNET at once.
     */
    public String executeHTTPPost(List<NameValuePair> nameValuePairs, String url, Context context) {
        // A null context skips the connectivity check and goes straight to the network.
        if (context != null && !isConnected(context)) {
            return NO_INTERNET;
        }

        HttpURLConnection connection = null;
        try {
            // The body is encoded before the connection opens so its byte length is known for
            // setFixedLengthStreamingMode; a value such as "é" is sent as %C3%A9.
            byte[] body = encodeForm(nameValuePairs).getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length mode streams the body unbuffered and sends a Content-Length header
            // matching body.length.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }

            int status = connection.getResponseCode();
            // Status 400 and above comes from the error stream because getInputStream throws for
            // those codes; the error stream is null when there is no body, which yields an empty
            // string.
            InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return is == null ? "" : readAll(is);
        } catch (IOException e) {
            Log.e(TAG, "POST to " + url + " failed: " + e);
            return NO_INTERNET;
        } finally {
            // Runs on success and failure alike, so the connection is released whichever way the
            // request ended.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encodeForm(List<NameValuePair> nameValuePairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : nameValuePairs) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            form.append('=');
            // A null value still writes "name=" with nothing after it, so the key is sent with an
            // empty value.
            if (pair.getValue() != null) {
                form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        return form.toString();
    }

    private static String readAll(InputStream is) throws IOException {
        // The try closes the stream handed in, whichever of the two streams executeHTTPPost
        // passed.
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The body is decoded once at the end, so a multi-byte UTF-8 character split across
            // two 8192-byte reads stays intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // Without a ConnectivityManager the device is treated as online and the request is
            // attempted.
            return true;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return info != null && info.isConnected();
    }
}
