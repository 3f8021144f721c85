/*
 * Tests lecture downloads from a course card, from the download manager screen, and with a
 * download queued behind an unknown lecture. Before each test, the static DownloadManager instance
 * is cleared and a receiver is registered that records every "lectureDownload" broadcast as "name
 * progress". progressOf turns those strings back into one lecture's progress sequence, and
 * assertRisesTo100 checks its shape. Each test first signs in through LectureFlow. The audio
 * service is hosted only when a lecture is opened, and it is destroyed after the test.
 */
package com.daldevel.lecture;

import static com.daldevel.lecture.LectureFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daldevel.ActionActivity;
import com.daldevel.DownloadManagerActivity;
import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.section_lecture.helper.AudioService;
import com.daldevel.section_lecture.view.DisplayArticleActivityLsatMax;
import com.daldevel.util.DownloadManager;
import com.daldevel.util.FileStorageManager;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LectureDownloadTest {
    /**
     * The lecture that card 1 of "Course Introduction" downloads; it is the key for broadcasts,
     * the stored file path and DownloadManager.getFileStatus.
     */
    private static final String LECTURE = "CourseWelcome.mp3";
    /** The "lectureDownload" broadcasts: lecture name and progress. */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Set only by the test that opens the reader; in the other tests it stays null, and stopAudio
     * skips it.
     */
    private ServiceController<AudioService> audioService;

    @Before
    public void freshProcess() throws Exception {
        // DownloadManager keeps its state in statics, as for the life of the app's process
        Field f = DownloadManager.class.getDeclaredField("downloadManager");
        // getDeclaredField throws NoSuchFieldException if the field is renamed; set(null, null)
        // clears the static field, so the next access sees no instance.
        f.setAccessible(true);
        f.set(null, null);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing progress extra is recorded as 0, and a missing name as "null".
                broadcasts.add(intent.getStringExtra("lectureName") + " " + intent.getIntExtra("progress", 0));
            }
        }, new IntentFilter("lectureDownload"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopAudio() {
        if (audioService != null) {
            audioService.destroy();
        }
    }

    /**
     * Returns the first Button, depth-first, whose text equals the given text exactly, or null
     * when there is none.
     */
    private static Button buttonWithText(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = buttonWithText(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** The progress values broadcast for a lecture, in order. */
    private List<Integer> progressOf(String lecture) {
        List<Integer> out = new java.util.ArrayList<>();
        for (String b : broadcasts) {
            // The trailing space keeps one name from matching a longer name that starts with it;
            // for example "Weaken - iPad.m4v -2" yields -2 for "Weaken - iPad.m4v".
            if (b.startsWith(lecture + " ")) {
                out.add(Integer.parseInt(b.substring(lecture.length() + 1)));
            }
        }
        return out;
    }

    /**
     * Requires a last value of 100, at least five distinct values, and each later value positive
     * and not below the one before; [3, 20, 45, 80, 100] passes, [10, 5, 100] fails, and an empty
     * list throws at get(-1).
     */
    private static void assertRisesTo100(List<Integer> progress) {
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertTrue(progress.toString(), new java.util.HashSet<>(progress).size() >= 5);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1) && progress.get(i) > 0);
        }
    }

    @Test
    public void aLectureDownloadsPlaysFromTheStoredFileAndIsDeleted() {
        signIn();
        ActivityController<ActionActivity> course = openCourseItem("Course Introduction", 0, "Video");
        Button download = card(course.get(), 1).findViewById(R.id.button_other);
        assertEquals("Download", download.getText().toString());
        download.performClick();
        // "Preparing..." must appear right after the click, before any background work reports.
        assertEquals("Preparing...", download.getText().toString());
        TestSupport.waitFor("the download", () -> "Delete".contentEquals(download.getText()));
        assertRisesTo100(progressOf(LECTURE));
        File stored = new File(new FileStorageManager(app()).getFilePath(LECTURE));
        // More than 1000 bytes shows real content was stored, not just an empty file.
        assertTrue(stored.length() > 1000);

        // tapped straight away, Delete asks first; kept, the lecture stays downloaded
        download.performClick();
        // Idling lets the confirmation dialog be shown before ShadowDialog is asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue("Delete asks first", ask != null && ask.isShowing());
        buttonWithText(ask.getWindow().getDecorView(), course.get().getString(R.string.cancel)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete", download.getText().toString());
        assertTrue(stored.exists());
        assertEquals("DOWNLOADED", DownloadManager.getFileStatus(LECTURE));

        // opened now, the lecture plays from the stored file without asking the server
        card(course.get(), 1).findViewById(R.id.button_start).performClick();
        // getNextStartedActivity consumes the intent; the missing "video_url" extra shows the
        // reader was not sent to a remote URL.
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(DisplayArticleActivityLsatMax.class.getName(), open.getComponent().getClassName());
        assertNull(open.getStringExtra("video_url"));
        ActivityController<DisplayArticleActivityLsatMax> reader =
                Robolectric.buildActivity(DisplayArticleActivityLsatMax.class, open).create();
        audioService = hostAudioService(reader, null);
        SimpleExoPlayer player = ((AudioService.AudioServiceBinder) audioService.get().onBind(new Intent())).getExoPlayer();
        assertEquals(stored.getAbsolutePath(), player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(View.VISIBLE, reader.get().findViewById(R.id.playerView).getVisibility());
        reader.pause().stop().destroy();

        // back on the card: Delete asks first, then removes the file
        course.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Button delete = card(course.get(), 1).findViewById(R.id.button_other);
        assertEquals("Delete", delete.getText().toString());
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        buttonWithText(popup.getWindow().getDecorView(), course.get().getString(R.string.delete)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stored.exists());
        assertEquals("Download", delete.getText().toString());
        // After deletion, the status is "UNKNOWN", the same as for a lecture never downloaded.
        assertEquals("UNKNOWN", DownloadManager.getFileStatus(LECTURE));
    }

    @Test
    public void downloadManagerShowsEachLecturesProgressAndRefusals() {
        signIn();
        ActivityController<DownloadManagerActivity> c = Robolectric.buildActivity(DownloadManagerActivity.class).setup();
        DownloadManagerActivity a = c.get();
        TextView count = a.findViewById(R.id.num_of_lectures_downloaded_label);
        // The label counts stored lectures out of the 11 the manager lists and updates live.
        assertEquals("0 out of 11 Downloaded", count.getText().toString());

        // a free lecture: queued (-1), then its percentages up to 100; the row then offers delete
        String free = "IntroToLogicGames.mp3";
        // The activity's static maps are keyed by lecture file name and give each row's button,
        // spinner and icon.
        DownloadManagerActivity.videoName_to_buttonId.get(free).performClick();
        View spinner = DownloadManagerActivity.videoName_to_SpinnerID.get(free);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        TestSupport.waitFor("the download", () -> progressOf(free).contains(100));
        List<Integer> progress = progressOf(free);
        // The first broadcast is -1 (queued); subList drops it, so only the percentages are
        // checked for the rise to 100.
        assertEquals(Integer.valueOf(-1), progress.get(0));
        assertRisesTo100(progress.subList(1, progress.size()));
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals("1 out of 11 Downloaded", count.getText().toString());
        assertEquals("DOWNLOADED", DownloadManager.getFileStatus(free));
        assertTrue(DownloadManagerActivity.videoName_to_buttonId.get(free).getContentDescription().toString().contains("is downloaded"));

        // a paid video the server refuses: cancelled (-2), the row offers the download again and
        // the download manager stays open
        String paid = "Weaken - iPad.m4v";
        DownloadManagerActivity.videoName_to_buttonId.get(paid).performClick();
        TestSupport.waitFor("the refusal", () -> progressOf(paid).contains(-2));
        // The refusal sends exactly one broadcast, with no progress before the -2.
        assertEquals(List.of(-2), progressOf(paid));
        assertEquals(View.GONE, DownloadManagerActivity.videoName_to_SpinnerID.get(paid).getVisibility());
        assertEquals(View.VISIBLE, DownloadManagerActivity.videoName_to_iconID.get(paid).getVisibility());
        assertFalse(a.isFinishing());
        assertFalse(new FileStorageManager(app()).doesFileExist(paid));
        assertEquals("1 out of 11 Downloaded", count.getText().toString());

        // deleted from its row, the lecture's own row offers the download again; the others stay as they were
        Map<String, CharSequence> others = new HashMap<>();
        // Records every row's description before the delete; afterwards only the deleted row may
        // differ.
        DownloadManagerActivity.videoName_to_buttonId.forEach((name, b) -> others.put(name, b.getContentDescription()));
        others.remove(free);
        Button row = DownloadManagerActivity.videoName_to_buttonId.get(free);
        // On a downloaded row, the click opens the delete confirmation instead of starting a
        // download.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        buttonWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.delete)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new FileStorageManager(app()).doesFileExist(free));
        assertEquals("0 out of 11 Downloaded", count.getText().toString());
        assertTrue(row.getContentDescription().toString(), row.getContentDescription().toString().contains("not downloaded"));
        others.forEach((name, description) ->
                assertEquals(name, description, DownloadManagerActivity.videoName_to_buttonId.get(name).getContentDescription()));
        c.pause().stop().destroy();
    }

    @Test
    public void aLectureQueuedBehindOneTheManagerDoesNotKnowStillDownloads() {
        signIn();
        ActivityController<ActionActivity> course = openCourseItem("Course Introduction", 0, "Video");
        // the second card's lecture (StudySchedule.mp3) is not among the download manager's lectures
        View unknown = card(course.get(), 2);
        assertEquals("How to Create a Study Schedule", ((TextView) unknown.findViewById(R.id.action_card_title)).getText().toString());
        // The lecture is absent from getAllLecturesNames, so the download manager has no entry for
        // it.
        assertFalse(new DownloadManager(app()).getAllLecturesNames().containsKey("StudySchedule.mp3"));
        // Its request is queued first, so LECTURE's download, started next, waits behind it.
        unknown.findViewById(R.id.button_other).performClick();
        Button download = card(course.get(), 1).findViewById(R.id.button_other);
        download.performClick();
        // its request is dropped when its turn comes, and the one queued behind it starts
        TestSupport.waitFor("the download queued behind it", () -> "Delete".contentEquals(download.getText()));
        assertEquals("DOWNLOADED", DownloadManager.getFileStatus(LECTURE));
    }
}
