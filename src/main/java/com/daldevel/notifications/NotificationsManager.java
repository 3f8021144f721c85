/*
 * Static helpers for push notifications: creating channels and groups once, keeping the set of
 * disabled notification types in step with the server, posting notifications for incoming pushes,
 * and acting on the deep link when one is tapped. Disabled type ids live in SharedPreferences as a
 * JSON set. checkForChangedNotifSettings compares that set with the system channel state on a
 * background thread and passes the differences to updateNotifSettings, which rewrites the saved
 * set only after the server answers. sendNotification puts the push's deep_link and logIDs into
 * the tap intent. readNotifIntentInfo reads them back, logs the click off the calling thread and
 * returns the link for openDeepLink.
 */
package com.daldevel.notifications;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.daldevel.R;
import com.daldevel.WeeklyReportActivity;
import com.daldevel.YoutubeVideoActivity;
import com.daldevel.notifications.model.DeepLinkAction;
import com.daldevel.notifications.model.DeepLinkMenuAction;
import com.daldevel.notifications.model.NotifCategory;
import com.daldevel.notifications.model.NotifClickLogObj;
import com.daldevel.notifications.model.NotifDelivery;
import com.daldevel.notifications.model.NotifType;
import com.daldevel.notifications.view.NotifSettingsDialog;
import com.daldevel.section_intro.view.WelcomeActivity;
import com.daldevel.section_office_hrs.helper.OfficeHoursManager;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.APILogManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.view.popup.PopUpController;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Every member is static; the class keeps no per-instance state, only preference keys and the
 * user-configurable category list.
 */
public class NotificationsManager {

    //Read notification settings saved on device
    private static final String KEY_DISABLED_NOTIF_IDS = "KEY_DISABLED_NOTIF_IDS";

    /**
     * Preference flag that lets createNotifChannelsAndGroups do its work once. Because a missing
     * key reads as false, giving it a new name makes every device run channel creation again.
     */
    private static final String KEY_PUSH_CHANNELS_CREATED = "KEY_PUSH_CHANNELS_CREATED_v2";
    /**
     * Key used both in the push data and in the tap intent extras for the deep link string.
     */
    public static final String KEY_PUSH_DEEP_LINK = "deep_link";
    /**
     * Key for the JSON string of log ids, copied from the push data into the intent and later
     * handed to NotifClickLogObj.
     */
    public static final String KEY_PUSH_LOG_IDS = "logIDs";

    /**
     * Request code for the system settings screen, so the calling activity can recognise the
     * return in onActivityResult.
     */
    public static final int NOTIFICATION_SETTINGS_REQ_CODE = 100;

    //Notification settings that can be configured by user
    public static final NotifCategory[] sNotifCategoryList = {
            NotifCategory.REMINDERS,
            NotifCategory.ANNOUNCEMENTS,
            NotifCategory.PROGRESS
    };

    /**
     * Open app notification settings in system settings on newer Android versions
     * On older versions app notification settings can't be opened, so show dialog with notifications settings needed
     */
    public static void openNotificationSettings(final Lifecycle lifecycle, final Activity activity, final View clickedView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Can open system settings in Android 8+, otherwise no system settings for app notifications
            openAppNotifSettingsInSystemSettings(activity);
        }
        else {
            // Clicks on the view are blocked while the dialog is open, so a second tap cannot open
            // a second dialog; the dismiss listener turns clicks back on.
            clickedView.setClickable(false);
            final NotifSettingsDialog dialog = new NotifSettingsDialog(lifecycle, activity);
            dialog.setOnDismissListener(dialogInterface -> clickedView.setClickable(true));
            dialog.show();
        }
    }

    //Open device settings to change settings for app notifications
    public static void openAppNotifSettingsInSystemSettings(Activity activity) {
        openNotifChannelSettingsInSystemSettings(activity, null); //Sending no notif channel id, will open notification settings for whole app
    }

    //Open settings for specific notification category
    public static void openNotifChannelSettingsInSystemSettings(Activity activity, String notifChannelID) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //For Android 8.0 (Oreo) uses Settings.EXTRA_CHANNEL_ID
            final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
            // Falls back to the app-wide screen when no id is given or no channel with that id
            // exists on the device.
            if (TextUtils.isEmpty(notifChannelID) || notificationManagerCompat.getNotificationChannel(notifChannelID) == null) {
                //Notif channel not found, then open app notification settings:
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else {
                //Android 8+ (Oreo), open notification settings for given channel
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, notifChannelID);
            }
            // Both Android 8+ screens need the package extra to know which app's settings to show.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        }
        else {
            //Older versions use app package and uid extras
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        }

        // Started for a result with NOTIFICATION_SETTINGS_REQ_CODE, so the activity is told when
        // the user comes back from settings.
        activity.startActivityForResult(intent, NOTIFICATION_SETTINGS_REQ_CODE);
    }

    //Send request to save notification settings on server
    public static void updateNotifSettings(final Lifecycle lifecycle, final Context c, final Activity activity, HashMap<Integer, Boolean> changedSettings,
                                           final HashSet<Integer> disabledNotifIDs) {
        // An empty map means there is nothing to send: no request is made and the saved disabled
        // set is left as it was.
        if (changedSettings.size() == 0) {
            return; //No changes to settings
        }

        //Send request
        final HashMap<String, Object> values = new HashMap<>();
        // The changed map, from type id to enabled flag, is nested under "notif", turned into a
        // JSON string, and sent as the single settings parameter of a UserPreferences request.
        values.put("notif", changedSettings);

        final Parameter[] params = { new Parameter(Parameter.ID.settings, Utility.getJsonString(values)) };
        final APIRequest request = new APIRequest(c, API.Action.UserPreferences, new ArrayList<>(Arrays.asList(params)));

        API.getManager().process(c, request, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult result) {
                try {
                    // The local set is written only if decoding the response as a Boolean throws
                    // nothing. After any exception the preferences keep the old set, so the next
                    // call to checkForChangedNotifSettings finds the same differences and sends
                    // them again.
                    result.decodeResult(Boolean.class);
                    saveDisabledNotifs(c, disabledNotifIDs); //Update disabledNotifIDs in SharedPreferences
                } catch (final API.TestMaxException e) {
                    // Decode errors go through onError, so they get the same handling as request
                    // failures.
                    onError(e.getErrorType());
                } catch (final Exception e) {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
                // checkForChangedNotifSettings passes a null activity, so failures of that
                // background sync show nothing.
                if (activity == null) {
                    return; //No activity to show the error in
                }

                try {
                    // Every error type shows the userPreferenceSave description rather than the
                    // errorType received. If the popup cannot be built, a long toast shows the
                    // same text.
                    new PopUpController(lifecycle, activity, R.drawable.popup_caution, R.string.error, API.ErrorType.userPreferenceSave.getErrorDescription(), R.string.dismiss);
                } catch (Exception e) {
                    Toast.makeText(c, API.ErrorType.userPreferenceSave.getErrorDescription(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public static void saveDisabledNotifs(final Context c, final HashSet<Integer> disabledNotifIDs) {
        final SharedPreferences.Editor spEditor = SharedPreferenceUtility.getSPEditor(c);
        // The whole set is stored as one JSON string and replaces any earlier value; apply writes
        // asynchronously.
        spEditor.putString(KEY_DISABLED_NOTIF_IDS, Utility.getJsonString(disabledNotifIDs));
        spEditor.apply();
    }

    /**
     * Returns a fresh set on each call; changing it has no effect on the preferences until it is
     * passed to saveDisabledNotifs.
     */
    public static HashSet<Integer> getDisabledNotifIDs(final Context c) {
        // A missing key reads as an empty string, which yields an empty set, so every type counts
        // as enabled.
        final String disabledNotifsJsonString = SharedPreferenceUtility.getSP(c).getString(KEY_DISABLED_NOTIF_IDS, "");

        final HashSet<Integer> disabledNotifs = new HashSet<>();
        if (TextUtils.isEmpty(disabledNotifsJsonString)) {
            return disabledNotifs; //Empty set
        }

        final Type listType = new TypeToken<HashSet<Integer>>(){}.getType();
        try {
            return new Gson().fromJson(disabledNotifsJsonString, listType);
        } catch (Exception e) {
            //Error reading notification settings data
            APILogManager.getManager().logError(c, APILogManager.ErrorType.PushNotif, "Error reading notif settings: " + e.toString());
            // Unreadable stored data is logged and treated as no disabled types; the stored value
            // itself is left in place.
            return new HashSet<>();
        }
    }

    public static final String KEY_DISABLED_NOTIFS_SYNC = "notif_settings";
    public static void saveNotifSettingsFromServer(final Context c, final JsonArray disabledNotifsArray) {
        final HashSet<Integer> disabledNotifs = new HashSet<>();
        // Each element must be numeric, because getAsInt throws otherwise; in that case nothing is
        // saved.
        for (int i = 0; i < disabledNotifsArray.size(); i++) {
            disabledNotifs.add(disabledNotifsArray.get(i).getAsInt());
        }

        // The server's list replaces the local set outright rather than being merged with it.
        saveDisabledNotifs(c, disabledNotifs);
    }

    //Create notification channels and groups for all notification types
    //Notification channels added in Android 8, will be ignored in older versions
    public static void createNotifChannelsAndGroups(final Context c) {
        if (SharedPreferenceUtility.getSP(c).getBoolean(KEY_PUSH_CHANNELS_CREATED, false)) {
            return; //Channels already created
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(c);

            //Create Notification Channel for Uncategorized
            final NotificationChannel otherNotificationChannel = new NotificationChannel(
                    c.getResources().getString(R.string.default_notification_channel_id),
                    "Other Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // The default channel id comes from the string resource, and sendNotification falls
            // back to the same id.
            notificationManager.createNotificationChannel(otherNotificationChannel);

            //Create groups and channels for each category
            for (NotifCategory notifCategory : sNotifCategoryList) {
                // The group id is the category title as a string. isNotifChannelGroupEnabled looks
                // groups up by the title it is given, so both must use the same text.
                final String groupId = String.valueOf(notifCategory.getTitle());
                final NotificationChannelGroup group = new NotificationChannelGroup(groupId, notifCategory.getTitle());
                notificationManager.createNotificationChannelGroup(group);

                for (NotifType notifType : notifCategory.getNotifTypes()) {
                    // Each notification type gets its own channel keyed by getNotifChannelID
                    // inside its category's group; the enabled checks and the channel settings
                    // screen look channels up by that id.
                    final NotificationChannel channel = new NotificationChannel(notifType.getNotifChannelID(), notifType.getTitle(), NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setGroup(groupId);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }

        //Mark notification channels created
        SharedPreferenceUtility.getSPEditor(c).putBoolean(KEY_PUSH_CHANNELS_CREATED, true).apply();
    }

    //Compare notification settings on device with those saved in shared prefs, send changes to server
    public static void checkForChangedNotifSettings(final Lifecycle lifecycle, final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return; //No notification channels before Android 8
        }

        // Channel state is read and compared on a new thread started by each call.
        new Thread(() -> {
            //Saved notification settings
            final HashSet<Integer> disabledNotifIDs = getDisabledNotifIDs(context);

            //New notification settings
            final HashSet<Integer> updatedDisabledNotifIDs = new HashSet<>();
            final HashMap<Integer, Boolean> changedSettings = new HashMap<>(); //<NotifID, Enabled>
            for (NotifCategory notifCategory : sNotifCategoryList) {
                final boolean notifChannelGroupEnabled = isNotifChannelGroupEnabled(context, notifCategory.getTitle());

                for (NotifType notifType : notifCategory.getNotifTypes()) {
                    // A type counts as enabled only when app notifications, its group and its own
                    // channel are all on. Example: the saved set is {4}, type 4's channel is now
                    // on, and type 7's channel is now off. Then changedSettings gets 4→true and
                    // 7→false, and the new set is {7}.
                    final boolean notifTypeEnabled = notifChannelGroupEnabled && isNotificationChannelEnabled(context, notifType.getNotifChannelID());
                    if (notifTypeEnabled) {
                        if (disabledNotifIDs.contains(notifType.getID())) {
                            //Enabling
                            changedSettings.put(notifType.getID(), true);
                        }
                    }
                    else {
                        if (!disabledNotifIDs.contains(notifType.getID())) {
                            //Disabling
                            changedSettings.put(notifType.getID(), false);
                        }
                        // Every disabled type goes into the new set whether or not it changed, so
                        // the set saved after success is the full current state, not just the
                        // difference.
                        updatedDisabledNotifIDs.add(notifType.getID());
                    }
                }
            }

            // When nothing changed, updateNotifSettings returns at once and the preferences are
            // not rewritten.
            updateNotifSettings(lifecycle, context, null, changedSettings, updatedDisabledNotifIDs);
        }).start();
    }

    public static boolean areAppNotifsEnabled(final Context c) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(c);
        return notificationManager.areNotificationsEnabled();
    }

    //Check if given notification channel id enabled
    public static boolean isNotificationChannelEnabled(final Context c, final String notificationChannelID) {
        // The app-wide switch is read first, because a channel cannot count as enabled while it is
        // off.
        final boolean appNotifsEnabled = areAppNotifsEnabled(c); //Check if app notifications are on
        if (TextUtils.isEmpty(notificationChannelID)) {
            return false; //No notification channel id
        }

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(c);
        final NotificationChannel channel = notificationManager.getNotificationChannel(notificationChannelID);
        // When the lookup finds no channel (none created, or no channel support on the platform),
        // only the app-wide switch decides.
        if (channel == null) {
            return appNotifsEnabled; //Older version
        }

        // A channel the user turned off reports IMPORTANCE_NONE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appNotifsEnabled && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static boolean isNotifChannelGroupEnabled(final Context c, final String notificationChannelGroup) {
        final boolean appNotifsEnabled = areAppNotifsEnabled(c); //Check if app notifications are on
        if (TextUtils.isEmpty(notificationChannelGroup)) {
            return false; //No notification channel group id
        }

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(c);
        // The group is looked up by the category title, which is the id
        // createNotifChannelsAndGroups gave it.
        final NotificationChannelGroup channelGroup = notificationManager.getNotificationChannelGroup(notificationChannelGroup);
        if (channelGroup == null) {
            return appNotifsEnabled; //Older version
        }

        // Blocking a whole group is available only from Android 9 (P); below that, only the app
        // switch counts.
        return appNotifsEnabled && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !channelGroup.isBlocked());
    }

    /**
     * Builds and posts one notification for an incoming push. Because the image load blocks, the
     * caller must run it off the main thread.
     */
    public static void sendNotification(final Context context, RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();

        // A tap opens WelcomeActivity with the push's deep link and log ids as extras. CLEAR_TOP
        // with SINGLE_TOP delivers the intent to an existing instance instead of stacking a new
        // one.
        final Intent intent = new Intent(context, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra(KEY_PUSH_DEEP_LINK, data.get(KEY_PUSH_DEEP_LINK));
        intent.putExtra(KEY_PUSH_LOG_IDS, data.get(KEY_PUSH_LOG_IDS));

        // Keeps the low 28 bits of the millisecond clock, so the value fits a non-negative int. It
        // serves as both the PendingIntent request code and the notification id, so each push gets
        // its own intent and notification instead of replacing the previous one.
        final int uniqueFilenameID = (int) (System.currentTimeMillis() & 0xfffffff);
        // FLAG_UPDATE_CURRENT replaces the extras if a PendingIntent with the same request code
        // already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, uniqueFilenameID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        //Set notification channel id
        String channelId = context.getResources().getString(R.string.default_notification_channel_id);
        // The channel named in the push is used only if it exists on the device. Otherwise, or if
        // reading it throws, the default channel id stays.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String notificationChannelId = remoteMessage.getNotification().getChannelId();
                if (notificationChannelId != null && notificationManager.getNotificationChannel(notificationChannelId) != null) {
                    channelId = notificationChannelId;
                }
            }
        } catch (Exception e) {
            //Error reading channel id, use default channel id
        }

        // The body appears both as collapsed text and as BigTextStyle expanded text; auto-cancel
        // removes the notification once it is tapped.
        final NotificationCompat.Builder notifBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setColor(context.getResources().getColor(R.color.app_theme_color))
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(remoteMessage.getNotification().getBody()));

        //Add image if one sent
        final Uri imageUri = remoteMessage.getNotification().getImageUrl();
        // When an image is present, BigPictureStyle replaces the BigTextStyle, so the expanded
        // view shows the picture instead of the full body text.
        if (imageUri != null) {
            try {
                // Glide's get() blocks the current thread until the bitmap has loaded at full
                // size.
                final Bitmap picture = Glide.with(context.getApplicationContext())
                                                     .asBitmap()
                                                     .load(imageUri.toString())
                                                     .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                                     .get();

                notifBuilder
                        .setLargeIcon(picture)//.bigLargeIcon(null) hides the large icon in the expanded view
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).bigLargeIcon(null));
            } catch (Exception e) {
                // If loading fails, the text-only notification built above is posted unchanged.
                e.printStackTrace(); //Error loading image, don't change anything
            }
        }

        notificationManager.notify(uniqueFilenameID, notifBuilder.build());
    }

    //Log that notification opened and return its deep link
    public static String readNotifIntentInfo(final Context c, final Bundle notifIntentInfo) {
        String deepLink = null;
        if (notifIntentInfo != null) {
            // The casts rely on the extras being strings, as sendNotification writes them.
            deepLink = (String) notifIntentInfo.get(KEY_PUSH_DEEP_LINK);
            final String logIDsJsonString = (String) notifIntentInfo.get(KEY_PUSH_LOG_IDS);

            //Log Notif Click
            final String deepLinkForLog = deepLink;
            // Logging runs on its own thread so the link is returned immediately, whether or not
            // logging later succeeds.
            new Thread(() -> logNotifClick(c, deepLinkForLog, logIDsJsonString)).start();
        }

        // Null when there is no bundle or no deep_link extra.
        return deepLink;
    }

    //Log notification opened
    public static void logNotifClick(final Context c, final String deepLinkString, final String logIDsJsonString) {
        // Clicks that lack either a link or log ids are not logged.
        if (TextUtils.isEmpty(deepLinkString) || TextUtils.isEmpty(logIDsJsonString)) {
            return; //No log info returned
        }

        //Read notification type id, deep link format: ActionID.NotifTypeID.xxx
        final String[] deepLinkParts =  deepLinkString.split("\\.");

        //Create log object
        NotifClickLogObj logObject;
        try {
            //Log Click
            final int notifTypeID = Integer.parseInt(deepLinkParts[1]); //deep link format: ActionID.NotifTypeID.xxx
            // The log ids go in as the raw JSON string; the catch below handles a
            // JsonParseException raised while building this object.
            logObject = new NotifClickLogObj(NotifDelivery.PUSH, notifTypeID, logIDsJsonString);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            //Error reading notif type id
            APILogManager.getManager().logError(c, APILogManager.ErrorType.PushNotif, "Error reading notif type id from deeplink: " + e.toString());
            return;
        } catch (JsonParseException e) {
            //Error getting log ids
            APILogManager.getManager().logError(c, APILogManager.ErrorType.PushNotif, "Error reading log ids from deeplink: " + e.toString());
            return;
        }


        //Log opening notification
        APILogManager.getManager().log(c, APILogManager.Action.notifClick, logObject);
    }

    //Open the screen, video or web page named by the deep link
    public static void openDeepLink(final Activity activity, final String deepLinkField) {
        if (TextUtils.isEmpty(deepLinkField)) {
            return; //Nothing to open
        }

        //Determine action to perform
        final String[] deepLinkParts = deepLinkField.split("\\."); //Expected format "Action.Destination/Value"
        // The first dot-separated part is looked up as an action id.
        DeepLinkAction action = DeepLinkAction.getActionByID(deepLinkParts[0]);
        // When the first part is not an action id, the whole string is tested against the YOUTUBE,
        // ZOOM and then WEBPAGE ids as prefixes, and the first match wins. MENU cannot be reached
        // this way, and deepLinkParts still holds the split of the whole string.
        if (action == null) {
            //Link action code not mapped to enum, try to read based on start of deepLinkField: Link Action ("Code") . Actual link ("Value")
            if (deepLinkField.startsWith(DeepLinkAction.YOUTUBE.getActionID())) {
                action = DeepLinkAction.YOUTUBE;
            }
            else if (deepLinkField.startsWith(DeepLinkAction.ZOOM.getActionID())) {
                action = DeepLinkAction.ZOOM;
            }
            else if (deepLinkField.startsWith(DeepLinkAction.WEBPAGE.getActionID())) {
                action = DeepLinkAction.WEBPAGE;
            }
            else {
                return; //Unknown link action
            }
        }

        //Take specified action
        switch (action) {
            case MENU:
                /* deepLinkParts[0] = "menu"
                 * deepLinkParts[1] = destination
                 * deepLinkParts[2] = optional info 1
                 * ...
                 */

                if (deepLinkParts.length < 2) {
                    // Menu links need a destination part.
                    return;
                }

                final DeepLinkMenuAction menuAction = DeepLinkMenuAction.getActionByID(deepLinkParts[1]);
                if (menuAction == null) { return; }

                switch(menuAction) {
                    case OFFICE_HRS:
                        // The whole parts array is passed so the office-hours handler can read any
                        // further parts itself.
                        OfficeHoursManager.handleOfficeHrsDeepLink(activity, deepLinkParts);
                        break;
                    case WEEKLY_PROGRESS:
                        //Optional parts: date, then id
                        final Intent weeklyProgressIntent = new Intent(activity, WeeklyReportActivity.class);
                        // Parts 2 and 3 become the date and id extras. With three parts only the
                        // date is set; with two, the report opens with neither.
                        if (deepLinkParts.length >= 3) {
                            weeklyProgressIntent.putExtra("KEY_WEEKLY_STATS_DATE", deepLinkParts[2]);
                            if (deepLinkParts.length >= 4) {
                                weeklyProgressIntent.putExtra("KEY_WEEKLY_STATS_ID", deepLinkParts[3]);
                            }
                        }
                        activity.startActivity(weeklyProgressIntent);
                        break;
                }
                break;
            case YOUTUBE:
                /* deepLinkParts[0] = "youtube"
                 * deepLinkParts[1] = URL or code
                 */

                if (deepLinkParts.length < 2) {
                    return;
                }

                // The whole field, not part 1, is handed on, so a link containing dots stays
                // intact.
                launchYoutubeLink(activity, deepLinkField);
                break;
            case ZOOM:
                /* deepLinkParts[0] = "zoom"
                 * deepLinkParts[1] = URL or code
                 */

                if (deepLinkParts.length < 2) {
                    return;
                }

                launchZoomLink(activity, deepLinkField);
                break;
            case WEBPAGE:
                // WEBPAGE skips the length check and passes the whole field on.
                launchWebPage(activity, deepLinkField);
                break;
        }
    }

    public static void launchZoomLink(final Activity activity, final String deepLinkField) {
        launchWebPage(activity, deepLinkField); //Zoom links are opened as web pages
    }

    public static void launchWebPage(final Activity activity, final String deepLinkField) {
        final Intent webpageIntent = new Intent(Intent.ACTION_VIEW);
        // The whole field, action prefix included, is parsed as the URI. If no installed app
        // handles the ACTION_VIEW intent, startActivity throws ActivityNotFoundException.
        webpageIntent.setData(Uri.parse(deepLinkField));
        activity.startActivity(webpageIntent);
    }

    private static void launchYoutubeLink(final Activity activity, final String deepLinkField) {
        if (!YoutubeVideoActivity.isYoutubeUrl(deepLinkField)) {
            return; //Not a youtube url, nothing to open
        }

        final Intent youtubeIntent = new Intent(activity, YoutubeVideoActivity.class);
        // The full link goes in the video_url extra for YoutubeVideoActivity to read.
        youtubeIntent.putExtra("video_url", deepLinkField);
        activity.startActivity(youtubeIntent);
    }

}
