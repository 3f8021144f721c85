package com.daldevel.interfaces;

/**
 * Implemented by a screen that starts a content download through CustomDownloadView, which calls
 * back here once the download has finished.
 */
public interface StoreDownloadingContract {
    void setIsDownloading(boolean isDownloading);
}
