package com.daldevel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.daldevel.notifications.NotificationsManager;
import com.daldevel.section_course_flow.helper.CourseContentManager;
import com.daldevel.section_mcq_lsac.helper.McqServerSyncUtility;
import com.daldevel.util.AppsFlyerManager;
import com.daldevel.util.ContentSyncManager;
import com.daldevel.util.KeyboardUtils;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;

/**
 * Application class. Holds the app-wide helpers the screens call statically: hiding the keyboard,
 * posting to the UI thread and starting the user content sync in both directions.
 */
public class MyApplication extends Application {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        Context appContext = getApplicationContext();
        Utility.setApplicationContext(appContext);

        // The LSAT course is the only course of this app. Nothing on its sign-up or login path
        // selects a course, so it is stored here for the content sheet and the course screens.
        if (Utility.isLsatMax() && SharedPreferenceUtility.getCourseSelected(appContext) == -1) {
            SharedPreferenceUtility.setCourseSelected(appContext, CourseContentManager.COURSE_LSAT);
        }

        NotificationsManager.createNotifChannelsAndGroups(appContext);
        AppsFlyerManager.intializeAppsFlyerInstance(this, appContext);
    }

    /**
     * Hides the soft keyboard of the activity's focused view. A detached fragment passes null,
     * which is ignored.
     */
    public static void hideCurrentKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        KeyboardUtils.hideSoftInput(activity);
    }

    /**
     * Posts the runnable to the main looper, so callers on network threads can touch views.
     */
    public static void runOnUiThread(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    /**
     * Pulls the user's content (answers, flashcards, lectures, purchases...) newer than the last
     * sync from the server into the local database.
     */
    public static void syncUserContentGet(Context context) {
        ContentSyncManager.getUserContent(context, new McqServerSyncUtility(context));
    }

    /**
     * Pushes the local changes made since the last sync to the server.
     */
    public static void syncUserContentPush(Context context) {
        ContentSyncManager.pushUserContent(context, new McqServerSyncUtility(context));
    }
}
