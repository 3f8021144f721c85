/*
 * Checks push notifications end to end. A RemoteMessage built from a Bundle is handed to
 * PushMessagingService, and the posted notification's content intent is replayed through
 * WelcomeActivity, MainActivity and the target screen, while the fake server's JSON state is
 * polled for the logs and settings the app sends. The user and disabledOnServer helpers read that
 * state through TestSupport.serverState. answerTwoQuestions seeds the local answered table and
 * pushes it, so the weekly report has figures to show. Other tests call
 * NotificationsManager.openDeepLink directly to map each link form to the activity it starts, and
 * drive both settings paths, the system screen and the in-app dialog, until the disabled ids reach
 * the server.
 */
package com.daldevel.notifications;

import static com.daldevel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.UserProfileActivity;
import com.daldevel.WeeklyReportActivity;
import com.daldevel.YoutubeVideoActivity;
import com.daldevel.notifications.view.NotifSettingsDialog;

import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.section_intro.view.WelcomeActivity;
import com.daldevel.section_office_hrs.helper.OfficeHoursManager;
import com.daldevel.section_office_hrs.view.OfficeHoursActivity;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DBUpdateUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper, so posted UI and callback work finishes before
     * the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonObject user(String email) throws Exception {
        // Parses the whole server state on each call, so every poll sees fresh data; the result is
        // null if the users map has no such key.
        return JsonParser.parseString(TestSupport.serverState()).getAsJsonObject().getAsJsonObject("users").getAsJsonObject(email);
    }

    private static JsonArray disabledOnServer(String email) {
        try {
            JsonObject u = user(email);
            // A user who never disabled a type has no notif_disabled key, so an empty array means
            // none.
            return u.has("notif_disabled") ? u.getAsJsonArray("notif_disabled") : new JsonArray();
        } catch (Exception e) {
            // Rethrown unchecked so the helper can be called inside the waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    /** Answers two Logical Reasoning questions today (one right), as the practice screen stores them, and syncs them. */
    private void answerTwoQuestions(String email) {
        // Both rows share one GMT timestamp, so they fall in the same week as the report link
        // built later from today's date.
        String now = Utility.getGMTTimestamp();
        int[][] rows = {{3003012, 300301}, {3003021, 300302}};   // 300301 right (B), 300302 wrong (A for C)
        for (int[] r : rows) {
            ContentValues cv = new ContentValues();
            cv.put("answer_id", r[0]);
            cv.put("cat_id", 3003);
            cv.put("q_id", r[1]);
            cv.put("session_id", 1);
            cv.put("timestamp", now);
            // Inserted through the app's own database reader, so the push below picks the rows up.
            DBUpdateUtil.getDBReader(app).insert("answered", null, cv);
        }
        // The push completes asynchronously; the wait ends only when the server's answered list
        // holds exactly both rows.
        MyApplication.syncUserContentPush(app);
        // Counting exactly two also catches a push that duplicates a row.
        waitFor("progress pushed", () -> {
            try {
                JsonObject u = user(email);
                return u.has("progress") && u.getAsJsonObject("progress").has("answered")
                        && u.getAsJsonObject("progress").getAsJsonArray("answered").size() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void weeklyReportPushShowsANotificationWhoseTapOpensTheReport() throws Exception {
        String email = TestSupport.signInWithContent(app);
        // Sign-up ends with the phone step (VerificationFragment), which leaves the user signed in.
        com.daldevel.section_intro.helper.IntroManager.setPhoneNumVerificationComplete(app, "+15555550100");
        com.daldevel.util.SharedPreferenceUtility.setLoggedIn(app, true);
        answerTwoQuestions(email);

        // The link reads menu, type 21, today's date and report id 7, so the report covers the
        // week holding the answers just pushed.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        Bundle message = new Bundle();
        // gcm.n.e set to "1" makes RemoteMessage expose the gcm.n title and body as its
        // notification part.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Your week in review");
        message.putString("gcm.n.body", "See how your practice went this week.");
        message.putString(NotificationsManager.KEY_PUSH_DEEP_LINK, "menu.21." + today + ".7");
        // The log ids travel as a JSON array string and must come back in the click log checked
        // below.
        message.putString(NotificationsManager.KEY_PUSH_LOG_IDS, "[501]");
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the one message.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Your week in review", shown.extras.getString(Notification.EXTRA_TITLE));

        // The tap opens the launcher screen with the link, which hands it to the main screen.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(WelcomeActivity.class, tap).setup();
        idle();
        // Each hop is read from the started-activity queue and built by hand, since Robolectric
        // records starts without launching them.
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        idle();
        Intent toReport = shadowOf(app).getNextStartedActivity();
        assertEquals(WeeklyReportActivity.class.getName(), toReport.getComponent().getClassName());
        WeeklyReportActivity report = Robolectric.buildActivity(WeeklyReportActivity.class, toReport).setup().get();
        // One of the two answers is right, which gives the 1/2 count and 50%.
        waitFor("report figures", () -> TestSupport.texts(report.findViewById(R.id.statsContainer)).contains("1/2 Questions"));
        assertTrue(TestSupport.texts(report.findViewById(R.id.statsContainer)).contains("50%"));

        // The open is logged with the notification type and its log ids.
        waitFor("click logged", () -> {
            try {
                for (JsonElement l : user(email).getAsJsonArray("logs")) {
                    JsonObject o = l.getAsJsonObject();
                    // The log must have action 12 and an object naming type 21 and log id 501;
                    // matching on the object's text avoids depending on its field order.
                    if (o.get("action").getAsInt() == 12 && o.get("obj").toString().contains("\"type_id\":21")
                            && o.get("obj").toString().contains("501")) return true;
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aTappedPushWhoseLinkHasNoTypeIdLogsAnErrorInsteadOfAClick() {
        String email = TestSupport.registerNewUser(app, "secret1");
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Keep going");
        message.putString("gcm.n.body", "Your course is waiting.");
        // A bare menu link has no segment after it, so no type id can be read from it.
        message.putString(NotificationsManager.KEY_PUSH_DEEP_LINK, "menu");
        message.putString(NotificationsManager.KEY_PUSH_LOG_IDS, "[501]");
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Only the launcher screen is built; the log checked below comes from the tap reaching it.
        Robolectric.buildActivity(WelcomeActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();

        // The click-logging thread reports the unreadable link to the server.
        waitFor("error logged", () -> {
            try {
                JsonObject u = user(email);
                // The whole logs array is searched as text for the error message.
                return u.has("logs") && u.getAsJsonArray("logs").toString().contains("Error reading notif type id from deeplink");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void eachDeepLinkKindOpensItsScreen() {
        // A bare Activity hosts the calls; each start it makes lands in the queue read through
        // shadowOf(app).
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // menu.2 with session 101 and open maps to office hours, with the id and the OPEN action
        // as extras.
        NotificationsManager.openDeepLink(host, "menu.2.101.open");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(OfficeHoursActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(101, i.getIntExtra(OfficeHoursManager.KEY_DEEP_LINK_SESSION_ID, -1));
        assertEquals(OfficeHoursManager.DeepLinkOfficeHoursAction.OPEN, i.getSerializableExtra(OfficeHoursManager.KEY_DEEP_LINK_OH_ACTION));

        // menu.21 maps to the weekly report, with the date and the id passed on as strings.
        NotificationsManager.openDeepLink(host, "menu.21.2026-12-14.7");
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(WeeklyReportActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("2026-12-14", i.getStringExtra(WeeklyReportActivity.KEY_WEEKLY_STATS_DATE));
        assertEquals("7", i.getStringExtra(WeeklyReportActivity.KEY_WEEKLY_STATS_ID));

        // A YouTube link opens in the app with the link as video_url, while other web pages go to
        // a plain ACTION_VIEW intent.
        NotificationsManager.openDeepLink(host, "https://youtu.be/ohParallel107");
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(YoutubeVideoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://youtu.be/ohParallel107", i.getStringExtra("video_url"));

        for (String page : new String[]{"https://zoom.us/j/5550001111", "https://store.example/referral/"}) {
            NotificationsManager.openDeepLink(host, page);
            i = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(Uri.parse(page), i.getData());
        }

        // Unknown menus and schemes open nothing.
        for (String unknown : new String[]{"menu.99.1", "menu", "ftp://files.example/x", ""}) {
            // Each link must leave the queue empty, so a null here means nothing was launched.
            NotificationsManager.openDeepLink(host, unknown);
            assertNull(unknown, shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void reportLinkWithoutAnIdShowsTheLinkWeekWithEmptyFigures() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The link carries a date but no id segment.
        NotificationsManager.openDeepLink(host, "menu.21.2026-03-08");
        Intent toReport = shadowOf(app).getNextStartedActivity();
        WeeklyReportActivity report = Robolectric.buildActivity(WeeklyReportActivity.class, toReport).setup().get();
        idle();
        // The range ends on the link's date and begins seven days earlier; with no id, the figures
        // are zero.
        assertEquals("Mar 01, 2026 - Mar 08, 2026", TestSupport.texts(report.findViewById(R.id.dateView)).get(0));
        assertTrue(TestSupport.texts(report.findViewById(R.id.statsContainer)).contains("0/0 Questions"));
    }

    @Test
    public void turningNotificationsOffInSystemSettingsReachesTheServer() {
        String email = TestSupport.signInWithContent(app);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        idle();
        // The handler is called directly with a throwaway view; here it launches the system
        // notification settings screen.
        profile.onNotifSettingsClicked(new View(profile));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());

        // There the user blocks the app's notifications, then comes back.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Delivering the result makes the profile read the now blocked state and send it.
        shadowOf(profile).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Blocking all notifications disables six type ids on the server, 21 among them.
        waitFor("settings saved", () -> disabledOnServer(email).size() == 6);
        assertTrue(disabledOnServer(email).toString().contains("21"));
    }

    @Test
    public void settingsDialogSavesASwitchedOffTypeOnTheServer() {
        String email = TestSupport.signInWithContent(app);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // The dialog that Android 7 and older get instead of the system screen.
        NotifSettingsDialog dialog = new NotifSettingsDialog(profile.getLifecycle(), profile);
        dialog.show();
        idle();
        // The switch sits in the row whose label is Weekly, so that row is the label's parent.
        View weekly = (View) TestSupport.withText(dialog.findViewById(R.id.settings_ll_container), "Weekly").getParent();
        weekly.findViewById(R.id.notif_setting_switch).performClick();
        // Dismissed right after the tap; the wait below covers the server round trip.
        dialog.dismiss();
        // Kept on the device once the server has confirmed.
        waitFor("settings saved", () -> NotificationsManager.getDisabledNotifIDs(app).contains(21));
        // Only the switched type is disabled on the server: one entry, 21.
        assertEquals(1, disabledOnServer(email).size());
        assertEquals(21, disabledOnServer(email).get(0).getAsInt());
    }
}
