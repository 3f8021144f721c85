/*
 * Streams one URL into a file named after the lecture inside the storage manager's parent
 * directory and reports through the Handler that DownloadManager supplies. Parameter 0 is the URL
 * and parameter 1 the file name. Codes go in msg.arg1: percentages through onProgressUpdate, -2 on
 * cancel, -999 when the device is out of space, and -100 from onPostExecute when mIsErrorThrown is
 * set. onPreExecute sets DownloadManager.downloadInProgress, which keeps the manager to one
 * download at a time from the moment a task starts.
 */
package com.daldevel.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadVideoTask extends AsyncTask<String, Integer, String> {

    private FileStorageManager mStorageManager;
    private Handler handler;
    private final String TAG = "DownloadVideoTask";
    /**
     * Set on an HTTP error, a missing directory or an exception, and checked in onPostExecute. The
     * cancel and out-of-space paths send their own codes without setting it.
     */
    boolean mIsErrorThrown = false;

    public DownloadVideoTask(Handler handler, FileStorageManager fileStorageManager) {
        this.handler = handler;
        mStorageManager = fileStorageManager;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();

            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            connection.connect();

            // Any non-200 reply ends the task before a file is created; a 404, for example,
            // returns its message and onPostExecute then sends -100.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                mIsErrorThrown = true;
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            DownloadManager.setTotalFileSize(sUrl[1], fileLength);

            // download the file
            input = connection.getInputStream();

            String parentPath = mStorageManager.getParentDirPath();

            if (TextUtils.isEmpty(parentPath)){
                mIsErrorThrown = true;
                return null;
            }

            // Overwrites any existing file with the same name.
            output = new FileOutputStream(new File(parentPath, sUrl[1]));

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            int tempProgress = 0;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    // Sent here because AsyncTask does not call onPostExecute on a cancelled task.
                    sendMessage(-2);
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) { // only if total length is known
                    // The long product avoids int overflow on large files; with fileLength
                    // 2,000,000 and total 1,004,096, progress is 50. tempProgress publishes each
                    // percent once, and 0 is never published because tempProgress starts at 0.
                    int progress = (int) (total * 100 / fileLength);
                    if (progress != tempProgress) {
                        publishProgress(progress);
                        tempProgress = progress;
                    }
                }
                try {
                    output.write(data, 0, count);
                } catch (IOException e) {
                    // stop when the device runs out of space, other write errors are reported as errors
                    if (!TextUtils.isEmpty(e.getMessage()) && (e.getMessage().contains("space") || (e.getMessage().contains("Space")))) {
                        // Returns null without setting mIsErrorThrown, so onPostExecute adds no
                        // -100 after this -999.
                        sendMessage(-999);
                        return null;
                    }
                    throw e;
                }
            }
            // With an unknown length no percentage was sent, so a single 100 marks the lecture
            // finished for the manager.
            if (fileLength <= 0) {
                publishProgress(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mIsErrorThrown = true;
            // onPostExecute ignores the returned text and relies on mIsErrorThrown.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        // A finished download with a known length has already published 100. With an unknown
        // length 100 is published once the stream ends.
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        // Runs on the calling thread before doInBackground, so the flag is set before
        // executeOnExecutor returns.
        DownloadManager.downloadInProgress = true;
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Each published percentage becomes a new Message with the value in arg1.
        Message msg = new Message();
        msg.arg1 = progress[0];
        handler.sendMessage(msg);
        super.onProgressUpdate(progress);

    }

    @Override
    protected void onPostExecute(String string) {
        super.onPostExecute(string);
        if (mIsErrorThrown) {
            sendMessage(-100);
        }
    }

    private void sendMessage(int what) {
        Message msg = new Message();
        msg.arg1 = what;
        handler.sendMessage(msg);

    }
}
