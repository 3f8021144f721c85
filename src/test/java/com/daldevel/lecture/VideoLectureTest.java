/*
 * Drives the video lecture path: a course card opens the details screen (VideoPlayerActivity), and
 * a chapter row or the thumbnail fires an intent for the player screen (VideoViewActivity). The
 * test then reads the ExoPlayer behind that screen's PlayerView to check its media item and start
 * position. The first test watches from a chapter, leaves, and checks the saved progress, the
 * minutes on the card and the resume point. The second seeds a purchase held only locally and
 * expects the store instead of the player. The @After hook clears the purchases table, so a seeded
 * purchase cannot leak into the next test.
 */
package com.daldevel.lecture;

import static com.daldevel.lecture.LectureFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldevel.ActionActivity;
import com.daldevel.R;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.TestSupport;
import com.daldevel.VideoPlayerActivity;
import com.daldevel.VideoViewActivity;
import com.daldevel.util.APILogManager;
import com.daldevel.util.database.PurchasesDBUtil;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoLectureTest {
    /**
     * The file name that keys this video's saved progress in savedProgress.
     */
    private static final String VIDEO = "Intro to LR - iPad.m4v";

    @After
    public void forgetPurchases() {
        PurchasesDBUtil.deleteAllRecord(app());
    }

    private ActivityController<VideoPlayerActivity> openVideoCard(ActivityController<ActionActivity> course) {
        // Card 1 of the opened section is its video item; setup runs the details screen through
        // resume, and the looper flush finishes its posted work.
        card(course.get(), 1).findViewById(R.id.button_start).performClick();
        Intent open = nextActivity("the video screen");
        assertEquals(VideoPlayerActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Starts the player screen; checks the player is prepared with the item at the position, then shows it. */
    private ActivityController<VideoViewActivity> play(Intent intent, String uri, long position) {
        // Only create and start run here, so the exact position is read before resume and visible
        // give playback a chance to move it.
        ActivityController<VideoViewActivity> c = Robolectric.buildActivity(VideoViewActivity.class, intent).create().start();
        SimpleExoPlayer player = player(c.get());
        assertEquals(uri, player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(position, player.getCurrentPosition());
        c.resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static SimpleExoPlayer player(VideoViewActivity a) {
        // The player is taken from the PlayerView and cast, so this holds only while the screen
        // attaches a SimpleExoPlayer.
        return (SimpleExoPlayer) ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
    }

    @Test
    public void aChapterPlaysFromItsPlaceAndTheVideoLaterFromWhereItStopped() {
        signIn();
        ActivityController<ActionActivity> course = openCourseItem("Intro to Logical Reasoning", 3, "Logical Reasoning");
        ActivityController<VideoPlayerActivity> details = openVideoCard(course);
        VideoPlayerActivity v = details.get();
        assertEquals("Intro to Logical Reasoning Video", ((TextView) v.findViewById(R.id.videoTitle)).getText().toString());
        assertEquals("What Logical Reasoning questions ask and how to read an argument.",
                ((TextView) v.findViewById(R.id.videoDescription)).getText().toString());
        ViewGroup chapters = v.findViewById(R.id.listView);
        // Three chapter rows; row 1 shows 00:04, and tapping it starts playback at 4001 ms below.
        assertEquals(3, chapters.getChildCount());
        assertEquals("Worked example", ((TextView) chapters.getChildAt(1).findViewById(R.id.subtitle)).getText().toString());
        assertEquals("00:04", ((TextView) chapters.getChildAt(1).findViewById(R.id.subLength)).getText().toString());
        // one message-board thread on this video
        TestSupport.waitFor("the message-board count", () -> shadowOf(((ImageView) v.findViewById(R.id.message_board))
                .getDrawable()).getCreatedFromResId() == R.drawable.mb1);

        chapters.getChildAt(1).performClick();
        Intent chapter = nextActivity("the player");   // after validateVideo3-1.php answered
        assertEquals("https://media.example/lectures/Intro%20to%20LR%20-%20iPad.m4v", chapter.getStringExtra("video_url"));
        // The chapter's start, 4001 ms, is the position the player must hold before resume.
        ActivityController<VideoViewActivity> view = play(chapter, chapter.getStringExtra("video_url"), 4001);
        SimpleExoPlayer player = player(view.get());
        advance(1000);
        view.pause();
        long stoppedAt = player.getCurrentPosition();
        // At least the start point, since the pause may come before any time has been played.
        assertTrue(stoppedAt >= 4001);
        // The saved pair is the stop position and 12000 ms, the second value being what the
        // lecture reader test treats as the end.
        assertArrayEquals(new long[]{stoppedAt, 12_000}, savedProgress(VIDEO));
        view.stop().destroy();
        details.pause().stop().destroy();

        // later: the card shows the minutes watched, and the video resumes where it stopped
        course.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The label is built from the saved progress once the course screen resumes.
        assertEquals("1 of 1 mins", ((TextView) card(course.get(), 1).findViewById(R.id.sub_header_sub_title)).getText().toString());
        details = openVideoCard(course);
        details.get().findViewById(R.id.videoPlayerImage).performClick();
        Intent resume = nextActivity("the player again");
        // The thumbnail asks for a start point of 0, yet the player opens at stoppedAt, so the
        // saved progress wins over the extra.
        assertEquals(0, resume.getIntExtra("startPoint", -1));
        view = play(resume, resume.getStringExtra("video_url"), stoppedAt);
        view.pause().stop().destroy();
    }

    @Test
    public void aVideoTheServerRefusesSendsTheUserToTheStore() {
        signIn();
        // bought on this device as far as the app knows; the server has no such purchase
        JsonArray fullCourse = new JsonArray();
        fullCourse.add(1);
        // Written only to the local purchases table; the fake server holds no matching purchase.
        PurchasesDBUtil.addPurchases(app(), fullCourse, APILogManager.ErrorType.GenericError);

        ActivityController<ActionActivity> course = openCourseItem("Sufficient and Necessary Conditions", 4, "Logical Reasoning");
        ActivityController<VideoPlayerActivity> details = openVideoCard(course);
        details.get().findViewById(R.id.videoPlayerImage).performClick();
        Intent next = nextActivity("the store");
        assertEquals(TestMaxStoreActivity.class.getName(), next.getComponent().getClassName());
        // The details screen finishes when it hands the user to the store, so back does not return
        // to the refused video.
        assertTrue(details.get().isFinishing());
    }
}
