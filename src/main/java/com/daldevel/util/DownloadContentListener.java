/*
 * Callbacks for a download's progress, its saved file path, or an error.
 */
package com.daldevel.util;

public interface DownloadContentListener {
    void onSuccess(String filePath);

    void onError(String msg);

    void inProgress(int percent, String networkSpeed);
}
