/*
 * Drives lecture reading under Robolectric: each test signs in, opens a course item, starts a
 * lecture card and builds the reader activity from the intent that the card fires. The tests then
 * check what the reader, its audio service and the fake server state show. The audio tests host
 * the service through the shared audioService field, which they reassign and the @After hook
 * destroys, so a player does not outlive its test. Progress is followed from the player's position
 * to the locally saved pair, then to the server's copy. Reopening the card then checks that
 * playback resumes at that saved position.
 */
package com.daldevel.lecture;

import static com.daldevel.lecture.LectureFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.daldevel.ActionActivity;
import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.section_lecture.helper.AudioService;
import com.daldevel.section_lecture.helper.LectureAudioHelper;
import com.daldevel.section_lecture.view.DisplayArticleActivityLsatMax;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LectureReaderTest {
    /**
     * Kept in a field rather than a local so the teardown can destroy the last hosted service even
     * when an assertion fails partway through a test.
     */
    private ServiceController<AudioService> audioService;

    @After
    public void stopAudio() {
        // Null when a test never hosted the service, as in the lecture without audio.
        if (audioService != null) {
            audioService.destroy();
        }
    }

    /** Opens a lecture card, listens for a while and leaves; returns the saved position. */
    private long listenTo(ActivityController<ActionActivity> course, int card, String title, String audio) throws InterruptedException {
        View c = card(course.get(), card);
        assertEquals(title, ((TextView) c.findViewById(R.id.action_card_title)).getText().toString());
        c.findViewById(R.id.button_start).performClick();
        Intent open = nextActivity("the lecture");   // after validateVideo3-1.php answered
        assertEquals(DisplayArticleActivityLsatMax.class.getName(), open.getComponent().getClassName());
        assertEquals("https://media.example/lectures/" + audio, open.getStringExtra("video_url"));

        ActivityController<DisplayArticleActivityLsatMax> reader =
                Robolectric.buildActivity(DisplayArticleActivityLsatMax.class, open).create();
        // The result is written to both the local and the field, so the teardown still destroys it
        // if an assertion below fails.
        ServiceController<AudioService> service = audioService = hostAudioService(reader, audioService);
        DisplayArticleActivityLsatMax r = reader.get();
        assertEquals(title, ((TextView) r.findViewById(R.id.article_title)).getText().toString());
        assertTrue(((TextView) r.findViewById(R.id.article_content)).getText().toString().contains(title));
        assertEquals(View.VISIBLE, r.findViewById(R.id.playerView).getVisibility());

        // Calling onBind on the service instance yields its binder directly, which gives the test
        // the service's player without a real bind.
        SimpleExoPlayer player = ((AudioService.AudioServiceBinder) service.get().onBind(new Intent())).getExoPlayer();
        assertEquals(open.getStringExtra("video_url"), player.getCurrentMediaItem().playbackProperties.uri.toString());
        // Preparation is asynchronous, so the test polls until the player reports STATE_READY
        // before it presses play.
        TestSupport.waitFor("the audio", () -> player.getPlaybackState() == Player.STATE_READY);

        r.findViewById(R.id.exo_play).performClick();
        // Lets about a second of playback pass, so the position read after pausing is above zero.
        advance(1000);
        // playing in the foreground with its media notification
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(AudioService.LECTURE_AUDIO_CHANNEL_ID, shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        r.findViewById(R.id.speed2xButton).performClick();
        // A delta of 0 demands exactly 2.0, the value the 2x button must set.
        assertEquals(2f, player.getPlaybackParameters().speed, 0f);
        r.findViewById(R.id.exo_pause).performClick();
        // Flushing the main looper lets the pause reach the player before its position is read.
        shadowOf(Looper.getMainLooper()).idle();
        long position = player.getCurrentPosition();
        assertTrue(position > 0);

        // Saved and uploaded progress is compared by its timestamp, to the second: leave the second
        // of the upload made while playing, as any listener does.
        Thread.sleep(1100);
        // The full exit sequence runs before the caller reads the saved progress, so what the test
        // checks is the save made on leaving.
        reader.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return position;
    }

    @Test
    public void aLectureKeepsItsProgress() throws Exception {
        String email = signIn();
        ActivityController<ActionActivity> course = openCourseItem("Course Introduction", 0, "Video");

        // Card 1 of this course item is the welcome lecture with audio.
        long played = listenTo(course, 1, "Welcome to the Course", "CourseWelcome.mp3");
        long[] saved = savedProgress("CourseWelcome.mp3");
        // E.g. if playback stopped at 5300 ms and the saved end is 5000, the expected saved
        // position is 5000; otherwise it is the played position itself.
        long welcome = Math.min(played, saved[1]);   // a position past the end is saved as the end
        assertEquals(welcome, saved[0]);

        // synced to the server: the last position (a push made while playing may land first)
        TestSupport.waitFor("the sync of the position", () -> {
            try {
                // Server progress is in whole seconds, so a row matches when it equals the
                // millisecond position divided by 1000: 5300 ms gives 5.
                for (JsonElement row : serverUser(email).getAsJsonObject("progress").getAsJsonArray("lectures")) {
                    if (row.getAsJsonObject().get("lecture_name").getAsString().equals("CourseWelcome.mp3")
                            && row.getAsJsonObject().get("progress").getAsLong() == welcome / 1000) return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        });

        // opened again, the audio starts where the user left it
        course.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        card(course.get(), 1).findViewById(R.id.action_card_title).performClick();
        card(course.get(), 1).findViewById(R.id.button_start).performClick();
        Intent again = nextActivity("the lecture again");
        ActivityController<DisplayArticleActivityLsatMax> reader =
                Robolectric.buildActivity(DisplayArticleActivityLsatMax.class, again).create();
        audioService = hostAudioService(reader, audioService);
        SimpleExoPlayer player = ((AudioService.AudioServiceBinder) audioService.get().onBind(new Intent())).getExoPlayer();
        assertEquals(again.getStringExtra("video_url"), player.getCurrentMediaItem().playbackProperties.uri.toString());
        // A delta of 1 ms allows for rounding between the saved value and the position the player
        // seeks to.
        assertEquals(welcome, player.getCurrentPosition(), 1);   // a position past the end is the end
        reader.pause().stop().destroy();
    }

    @Test
    public void withNotificationsOffThePlayerAppearsOnceTheAlertIsCancelled() {
        signIn();
        // With notifications disabled, the reader shows an alert before it starts the audio
        // service, which is what the checks below rely on.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ActivityController<ActionActivity> course = openCourseItem("Course Introduction", 0, "Video");
        card(course.get(), 1).findViewById(R.id.button_start).performClick();
        Intent open = nextActivity("the lecture");
        ActivityController<DisplayArticleActivityLsatMax> reader =
                Robolectric.buildActivity(DisplayArticleActivityLsatMax.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View playerView = reader.get().findViewById(R.id.playerView);
        // The player stays hidden while the service is neither started nor bound.
        assertEquals(View.GONE, playerView.getVisibility());
        assertNull(shadowOf(app()).getNextStartedService());   // the alert comes first

        // the system's part: the service the reader starts and binds once the alert is cancelled
        audioService = Robolectric.buildService(AudioService.class).create();
        // Robolectric hands any bindService call for this component the binder registered here,
        // standing in for the system's connection.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                audioService.get().onBind(new Intent()));
        // The alert is the latest dialog, and its button is found by the cancel label; tapping it
        // is what lets the reader start the service.
        TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                reader.get().getString(R.string.cancel)).performClick();
        // Delivers the start intent that the reader just issued to the created service, with flags
        // 0 and start id 1.
        audioService.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Flushing the looper lets the bind callback run and make the player visible.
        assertEquals("the player shows", View.VISIBLE, playerView.getVisibility());
        reader.pause().stop().destroy();
    }

    @Test
    public void aLectureWithoutAudioIsMarkedCompleteWhenLeft() throws Exception {
        String email = signIn();
        ActivityController<ActionActivity> course = openCourseItem("Course Introduction", 0, "Video");
        // Card 3 is a lecture without audio and starts as not completed.
        View card = card(course.get(), 3);
        assertEquals("Not completed", ((TextView) card.findViewById(R.id.sub_header_sub_title)).getText().toString());
        card.findViewById(R.id.action_card_title).performClick();
        card.findViewById(R.id.button_start).performClick();
        Intent open = nextActivity("the lecture");
        assertNull(open.getStringExtra("video_url"));   // no audio: the server is not asked

        ActivityController<DisplayArticleActivityLsatMax> reader =
                Robolectric.buildActivity(DisplayArticleActivityLsatMax.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // With no audio, no service is started and the player stays hidden.
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(View.GONE, reader.get().findViewById(R.id.playerView).getVisibility());
        assertTrue(((TextView) reader.get().findViewById(R.id.article_content)).getText().toString().contains("writing sample"));
        reader.pause().stop().destroy();

        // The completion shows on the card only after the course screen resumes from the reader.
        course.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Completed", ((TextView) card(course.get(), 3).findViewById(R.id.sub_header_sub_title)).getText().toString());
        TestSupport.waitFor("mark as complete on the server", () -> {
            try {
                // The server list is read as text and searched for the expected entry; the has
                // check keeps a missing key from failing the poll.
                return serverUser(email).has("action_complete")
                        && serverUser(email).getAsJsonArray("action_complete").toString().contains("1201");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
