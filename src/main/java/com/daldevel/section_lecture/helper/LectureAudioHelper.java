/*
 * Helps lecture screens play audio through AudioService and decides when to show an alert about
 * disabled audio notifications. A caller first resolves a playable path with getLectureURIPath,
 * builds the start intent with getLectureAudioServiceIntent (which adds the saved progress from
 * LectureProgressDBUtil), starts the service, then binds it through a connection from
 * getServiceConnection so the player reaches an AudioServiceConnector. Unbinding and stopping are
 * separate calls, and shouldStopAudioService tells a closing activity whether to stop. The
 * notification alert keeps one shared preference holding the local time it was last shown, which
 * limits how often it appears.
 */
package com.daldevel.section_lecture.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.daldevel.R;
import com.daldevel.notifications.NotificationsManager;
import com.daldevel.section_course_flow.helper.CourseViewHelper;
import com.daldevel.section_lecture.view.AddNewNoteActivity;
import com.daldevel.section_lecture.view.DisplayArticleActivity;
import com.daldevel.section_lecture.view.DisplayArticleActivityLsatMax;
import com.daldevel.section_lecture.view.FontOptionsActivity;
import com.daldevel.section_lecture.view.LectureMarksActivity;
import com.daldevel.util.APILogManager;
import com.daldevel.util.FileStorageManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LectureAudioHelper {

    public static final String KEY_UNBIND_AUDIO_SERVICE = "com.daldevel.section_lecture.helper.AudioService.KEY_UNBIND_AUDIO_SERVICE";
    public static final String EXTRA_LECTURE_FILE_PATH = "EXTRA_LECTURE_FILE_PATH";
    public static final String EXTRA_LECTURE_PROGRESS = "EXTRA_LECTURE_PROGRESS";

    /**
     * For Lectures, we allow user to go to article view from the content view. So we need to
     * keep the audio service running when moving to these activities and stop it otherwise.
     *
     * @param activity Activity that is about to be destroyed and has a LectureAudioHelper attached
     *
     * @return true if the audio service should be stopped and false otherwise
     */
    public static boolean shouldStopAudioService(Activity activity) {
        return !(activity instanceof DisplayArticleActivity) &&
                !(activity instanceof DisplayArticleActivityLsatMax) &&
                !(activity instanceof AddNewNoteActivity) &&
                !(activity instanceof FontOptionsActivity) &&
                !(activity instanceof LectureMarksActivity);
    }

    /**
     * Reshapes article HTML for display by plain string replacement, in this order: literal
     * backslash-n sequences are removed only for category ids 1600 and 1602, then
     * Utility.removeTMaxHTMLTag runs, then every "blockquote" substring becomes "p" (opening and
     * closing tags alike). Of the table tags, the two exact opening forms listed are removed or
     * turned into "<p>", and every closing table tag is dropped; any other table markup is left as
     * is.
     */
    public static String editHTML(
            final int currentCatId,
            final String articlecontent) {
        String display = articlecontent;

        if (currentCatId == 1600 || currentCatId == 1602) {
            display = display.replace("\\n", "");
        }

        display = Utility.removeTMaxHTMLTag(display);

        display = display.replace("blockquote", "p");

        display = display.replace(
                "<table cellpadding=\"10\" style=\"color: #444c4f\">",
                "");
        display = display.replace(
                "<table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"10\">",
                "<p>");
        display = display.replace("</table>", "");

        return display;
    }

    /**
     * Returns the local file path when a file stored under the title exists, otherwise the remote
     * URL, otherwise null. When title and URL are both empty it returns null without logging. When
     * the file exists but its path is empty it also returns null, and the URL is not tried.
     */
    public static String getLectureURIPath(
            final Activity activity,
            final String title,
            final String videoURLString) {
        String lectureURIPath = null;

        final FileStorageManager fileStorageManager = new FileStorageManager(activity);

        // The file lookup below runs even when only the URL is present, so the title passed to
        // doesFileExist may be empty.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(videoURLString)) {
            if (fileStorageManager.doesFileExist(title)) {
                final String path = fileStorageManager.getFilePath(title);

                if (!TextUtils.isEmpty(path)) {
                    lectureURIPath = path;
                }

            } else {
                if (!TextUtils.isEmpty(videoURLString)) {
                    lectureURIPath = videoURLString;
                } else {
                    // Only reached when no local file exists and no URL was given; the caller
                    // still gets null.
                    APILogManager.getManager().logError(
                            activity,
                            APILogManager.ErrorType.GenericError,
                            "Error playing lecture with name: " + title);
                }
            }
        }

        return lectureURIPath;
    }

    /**
     * Rasterises a drawable resource, including vector drawables, into an ARGB_8888 bitmap at its
     * intrinsic size, or returns null when the resource yields no drawable.
     */
    public static Bitmap getBitmapFromVectorDrawable(
            final Context context,
            final int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the setBounds call below does not
            // change other users of the same cached resource.
            drawable = DrawableCompat.wrap(drawable).mutate();

            // Bitmap.createBitmap rejects a zero or negative size, so the drawable must report a
            // positive intrinsic width and height.
            final Bitmap bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }

        return null;
    }

    /**
     * Builds the intent that starts AudioService: every extra from the activity's launch intent is
     * copied first, then the file path and the saved progress are added. Because they are added
     * after the copy, these two keys replace any launch extras with the same names.
     */
    public static Intent getLectureAudioServiceIntent(
            final Activity activity,
            final String title,
            final String videoURLString,
            final String lectureURIPath) {
        // The progress is looked up by title or URL for the currently selected course, and is 0
        // when no row matches.
        final long prevProgress = LectureProgressDBUtil.getLectureProgress(
                title,
                videoURLString,
                activity);

        final Intent audioServiceIntent = new Intent(activity, AudioService.class);
        audioServiceIntent.putExtras(activity.getIntent());

        audioServiceIntent.putExtra(EXTRA_LECTURE_FILE_PATH, lectureURIPath);
        audioServiceIntent.putExtra(EXTRA_LECTURE_PROGRESS, prevProgress);

        return audioServiceIntent;
    }

    /**
     * Adapts the raw binder callback to AudioServiceConnector. onPlayerReady fires only when the
     * binder is an AudioService.AudioServiceBinder; any other binder is ignored and the connector
     * hears nothing.
     */
    public static ServiceConnection getServiceConnection(final AudioServiceConnector serviceConnector) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(
                    final ComponentName name,
                    final IBinder service) {
                if (service instanceof AudioService.AudioServiceBinder) {
                    final SimpleExoPlayer player = ((AudioService.AudioServiceBinder)service).getExoPlayer();
                    serviceConnector.onPlayerReady(player);
                }
            }

            @Override
            public void onServiceDisconnected(
                    final ComponentName name) {
                serviceConnector.onServiceDisconnected(name);
            }
        };
    }

    /**
     * Returns false without binding when the connection is null. Otherwise it returns
     * bindService's result, and BIND_AUTO_CREATE creates the service if it is not yet running.
     */
    public static boolean bindAudioService(
            final Activity activity,
            final ServiceConnection serviceConnection) {
        if (serviceConnection == null) {
            return false;
        } else {
            final Intent serviceIntent = new Intent(activity, AudioService.class);
            return activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * A null connection is a no-op. Android's unbindService throws if this connection is not
     * currently bound, so each call must pair with a successful bindAudioService.
     */
    public static void unbindAudioService(
            Activity activity,
            ServiceConnection serviceConnection) {
        if (serviceConnection == null) {
            return;
        }

        activity.unbindService(serviceConnection);
    }

    public static void startAudioService(
            final Activity activity,
            final Intent intent) {
        // The application context is used so that the started service does not depend on this
        // activity's lifetime. On newer Android versions startForegroundService requires the
        // service to promote itself to the foreground soon after it starts.
        final Context applicationContext = activity.getApplicationContext();
        ContextCompat.startForegroundService(applicationContext, intent);
    }

    /**
     * Stops the service through the application context. Any bound clients should be unbound too,
     * because a bound service keeps running until every client has disconnected.
     */
    public static void stopAudioService(final Activity activity) {
        final Context applicationContext = activity.getApplicationContext();
        final Intent audioServiceIntent = new Intent(activity, AudioService.class);

        applicationContext.stopService(audioServiceIntent);
    }

    /**
     * Forwards the KEY_UNBIND_AUDIO_SERVICE broadcast to its listener; other actions are ignored.
     * The listener is not null-checked, so it must be supplied.
     */
    public static class AudioServiceBroadcastReceiver extends BroadcastReceiver {

        public final BroadcastListener mListener;

        public AudioServiceBroadcastReceiver(final BroadcastListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            if (KEY_UNBIND_AUDIO_SERVICE.equals(intent.getAction())) {
                mListener.onUnbind();
            }
        }
    }

    public interface AudioServiceConnector {
        void onPlayerReady(final SimpleExoPlayer player);

        void onServiceDisconnected(final ComponentName name);
    }

    public interface BroadcastListener {
        void onUnbind();
    }

    //region  Notif disabled alert display utils
    private static final String KEY_NOTIF_DISABLED_ALERT_SHOWN_TS = "KEY_NOTIF_DISABLED_ALERT_SHOWN_TS";

    /**
     * Get the timestamp of the last time the notifications disabled alert was shown.
     *
     * @param context Valid Android context
     * @return the timestamp as a String in yyyy-MM-dd HH:mm:ss format or null if not shown
     */
    private static String getNotifDisabledAlertShownTs(final Context context) {
        return SharedPreferenceUtility.getSP(context)
                .getString(KEY_NOTIF_DISABLED_ALERT_SHOWN_TS, null);
    }

    /**
     * Set the notifications disabled alert as shown at the current time
     */
    private static void setNotifDisabledAlertShown(final Context context) {
        // The time is stored as local time in the default locale, and
        // shouldDisplayNotifDisabledAlert parses it back with the same pattern and locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        final SharedPreferences.Editor editor = SharedPreferenceUtility.getSPEditor(context);

        editor.putString(KEY_NOTIF_DISABLED_ALERT_SHOWN_TS, sdf.format(new Date()));
        editor.apply();
    }

    /**
     * Should the alert telling the user notifications are disabled be shown? This will check
     * current notifications status as well as last time the alert was shown to the user.
     *
     * @return true if the audio notification disabled alert should be shown to the user
     */
    public static boolean shouldDisplayNotifDisabledAlert(final Context context) {
        // Decision order: an enabled lecture audio channel means no alert; a missing or empty
        // timestamp means show it; an unparseable timestamp means show it; otherwise show it only
        // after 15 or more whole days.
        if (NotificationsManager.isNotificationChannelEnabled(context, AudioService.LECTURE_AUDIO_CHANNEL_ID)) {
            return false;
        }
        final String lastTimestamp = getNotifDisabledAlertShownTs(context);
        if (TextUtils.isEmpty(lastTimestamp)) {
            return true;
        }

        try {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            final Date currentDate = new Date();
            final Date prevDate = sdf.parse(lastTimestamp);

            final long timeDiff = currentDate.getTime() - prevDate.getTime();
            // toDays truncates, so an alert shown 14 days and 23 hours ago gives 14 and returns
            // false, while exactly 15 days gives true.
            final long daysDiff = TimeUnit.MILLISECONDS.toDays(timeDiff);

            return daysDiff >= 15;
        } catch (ParseException parseEx) {
            return true;
        }
    }

    /**
     * Records the show time before building the popup, so the alert counts as shown even if the
     * user backs out.
     */
    public static void showNotifDisplayedAlert(
            final Activity activity,
            final CourseViewHelper.AlertDismissListener alertDismissListener) {
        setNotifDisabledAlertShown(activity);

        // Captured once when the popup is built, so the button below opens the channel settings
        // when app notifications are on, and the app-wide settings when they are off.
        final boolean appNotificationsEnabled =
                NotificationsManager.areAppNotifsEnabled(activity.getApplicationContext());
        final PopUpHeader alertHeader = new PopUpHeader(
                activity,
                R.drawable.popup_caution,
                R.string.audio_player_notif_disabled,
                R.string.lec_popup_audio_notif_off);

        final PopUpButton sureTakeMeButton = new PopUpButton(
                activity,
                PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                R.string.sure_take_me,
                (controller, button) -> {
                    controller.dismissPopUp();

                    if (appNotificationsEnabled) {
                        NotificationsManager.openNotifChannelSettingsInSystemSettings(
                                activity,
                                AudioService.LECTURE_AUDIO_CHANNEL_ID);

                    } else {
                        NotificationsManager.openAppNotifSettingsInSystemSettings(activity);
                    }
                });

        final PopUpButton cancelButton = new PopUpButton(
                activity,
                PopUpButton.ButtonStyle.TransparentRoundedEnabled,
                R.string.cancel,
                (controller, button) -> {
                    controller.dismissPopUp();
                    // Only the cancel button notifies alertDismissListener; the settings button
                    // just dismisses the popup and opens system settings.
                    alertDismissListener.onDismiss();
                });

        final PopUpButtonGroup buttonGroup = new PopUpButtonGroup(
                activity,
                PopUpButtonGroup.ButtonOrientation.Vertical,
                cancelButton,
                sureTakeMeButton);

        final PopUpController popUpController = new PopUpController(
                activity,
                alertHeader,
                null,
                buttonGroup,
                null);

        popUpController.createPopUp(true);
    }
    //endregion
}
