/*
 * Manages a private app directory for downloaded files, plus a one-time move away from an old
 * folder on shared external storage. An instance resolves the private directory once in its
 * constructor. Its lookup, path and delete methods resolve filenames against that directory and
 * turn any exception into a fixed fallback result. Two static routines handle the old folder: one
 * deletes its contents on a background thread, and the other shows a one-time redownload popup
 * while that folder still holds files. Each routine records its run in a shared preference flag so
 * that later calls do nothing.
 */
package com.daldevel.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import androidx.lifecycle.Lifecycle;

import com.daldevel.R;
import com.daldevel.view.popup.PopUpController;

import java.io.File;

public class FileStorageManager {

    private File getParentDirectory(){
        return parentDirectory;
    }

    public String getParentDirPath(){
        return getParentDirectory().getAbsolutePath();
    }

    public static final int NO_SPACE_LEFT_ERROR = -999;

    private File parentDirectory;

    private static final String TMAX_FILE_STORE_DIRECTORY_NAME = "testmax_files";
    //This is the Key used for storing whether the old media file foder is deleted
    private static final String KEY_OLD_MEDIA_FILES_DELETED = "KEY_OLD_MEDIA_FILES_DELETED";
    //This is the Key used for storing whether the redownload popup has been shown
    private static final String KEY_REDOWNLOAD_POPUP_SHOWN = "KEY_REDOWNLOAD_POPUP_SHOWN";
    //The Old media directory used
    private static final String OLD_MEDIA_FOLDER = "/LSATMAX/";

    public FileStorageManager(Context context) {
        //Wrapping the context.
        ContextWrapper contextWrapper = new ContextWrapper(context);
        // getDir creates the directory when it is absent, so every instance starts with an
        // existing folder that is private to this app.
        parentDirectory = contextWrapper.getDir(TMAX_FILE_STORE_DIRECTORY_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns false both when the file is missing and when building the path throws, for example
     * for a null filename.
     */
    public boolean doesFileExist(String filename) {

        try {
            File f = new File(parentDirectory, filename);
            return f.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the absolute path only for an existing file; a missing file or a failed lookup both
     * yield the empty string, so callers test for empty rather than null.
     */
    public String getFilePath(String filename) {
        try {
            File f = new File(parentDirectory, filename);
            if (f.exists()) {
                return f.getAbsolutePath();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns true when there is nothing to delete or the lookup throws, so false comes only from
     * a failed File.delete.
     */
    public boolean deleteFileFromDevice(String filename) {
        try {
            File f = new File(parentDirectory, filename);
            if (f.exists()) {
                return f.delete();
            }
        } catch (Exception e) {
        }
        return true;
    }

    public static void deleteOldVideoFiles(Context applicationContext) {
        // The flag is read on the calling thread before any thread starts, so once it is set,
        // later calls return without creating one.
        boolean oldMediaFilesDeleted = SharedPreferenceUtility.getSP(applicationContext).getBoolean(KEY_OLD_MEDIA_FILES_DELETED, false);
        if (oldMediaFilesDeleted) {
            //Don't delete again.
            return;
        }
        //Else delete them.
        Thread thread = new Thread(() -> {
            //Create a new thread to delete as this operation may take time

            try {
                // The old folder sits under the root of shared external storage. Only entries
                // directly inside it are removed before the folder itself. Because the flag is
                // written after the catch, it is set even when the folder is absent or deletion
                // throws.
                String dirPath = Environment.getExternalStorageDirectory().toString() + OLD_MEDIA_FOLDER;
                File directory = new File(dirPath);
                if (directory.isDirectory()) {
                    File[] files = directory.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                    //After deleting all the files delete the directory too.
                    directory.delete();
                }

            } catch (Exception e) {
            }

            //Finally set the flag.
            SharedPreferenceUtility.getSPEditor(applicationContext).putBoolean(KEY_OLD_MEDIA_FILES_DELETED, true).apply();
        });

        thread.start();
    }

    /**
     * Returns true only when the old folder exists, can be listed and holds at least one entry;
     * any exception yields false.
     */
    private static boolean checkOldDirContainsFiles() {
        //This functions check if the folder contains any files
        boolean retValue = false;
        try {
            //get the files in the directory
            String dirPath = Environment.getExternalStorageDirectory().toString() + OLD_MEDIA_FOLDER;
            File directory = new File(dirPath);
            if (directory.isDirectory()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    retValue = files.length > 0;
                }
            }
        } catch (Exception e) {
        }
        return retValue;
    }

    /**
     * The cheap preference check runs before the storage scan. Once deleteOldVideoFiles has
     * emptied the folder, the scan returns false and the method returns without setting the flag.
     */
    public static void displayReDownloadPopup(Lifecycle lifecycle, Activity activity) {
        boolean popupShown = SharedPreferenceUtility.getSP(activity).getBoolean(KEY_REDOWNLOAD_POPUP_SHOWN, false);
        if (popupShown) {
            return;
        }
        boolean contains = checkOldDirContainsFiles();
        if (!contains) {
            return;
        }
        new PopUpController(lifecycle, activity, R.drawable.popup_caution, "Content Update", "We’ve improved the way we store and manage downloaded lectures. Please head over to the download manager and redownload them onto your device. We’re sorry for the inconvenience.", R.string.dismiss);
        // The flag is set right after the popup is created, so the popup appears at most once
        // while the preference persists.
        setReDownloadPopupShown(activity);

    }

    /**
     * Can also be called directly to suppress the popup without showing it.
     */
    public static void setReDownloadPopupShown(Context context) {
        SharedPreferenceUtility.getSPEditor(context).putBoolean(KEY_REDOWNLOAD_POPUP_SHOWN, true).apply();
    }
}
