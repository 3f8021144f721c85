package com.daldevel.lecture;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.daldevel.ActionActivity;
import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.section_course_flow.model.SubCategory;
import com.daldevel.section_lecture.helper.AudioService;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.database.DBUpdateUtil;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** The steps the lecture tests share: sign in, open a course item, open a card, host the audio service. */
final class LectureFlow {
    private LectureFlow() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new user signs in; the main screen's content update and sync run, as at its start. */
    static String signIn() {
        Application app = app();
        String email = TestSupport.registerNewUser(app, "secret123");
        AtomicBoolean updated = new AtomicBoolean();
        ContentUpdateManager.startUpdate(app, () -> updated.set(true));
        MyApplication.syncUserContentGet(app);
        TestSupport.waitFor("content update", updated::get);
        return email;
    }

    /** Opens a course item's actions the way the course screen does. */
    static ActivityController<ActionActivity> openCourseItem(String title, int menuId, String section) {
        Intent intent = new Intent(app(), ActionActivity.class)
                .putExtra("EXTRA_SUBCATEGORY", new Gson().toJson(new SubCategory(title, menuId, section)));
        ActivityController<ActionActivity> c = Robolectric.buildActivity(ActionActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static View card(Activity a, int n) {
        int[] ids = {R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5, R.id.card6};
        return a.findViewById(ids[n - 1]);
    }

    /** Waits for the next screen the app starts (after a server round trip, if any). */
    static Intent nextActivity(String what) {
        Intent[] next = new Intent[1];
        TestSupport.waitFor(what, () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The system's part for the audio service the reader (created, not yet started) starts and
     * binds: creates the service on its first start, or hands the start to the running one (the
     * app never stops it), gives its binder to the reader's bind, then starts the reader.
     */
    static ServiceController<AudioService> hostAudioService(ActivityController<? extends Activity> reader,
                                                            ServiceController<AudioService> running) {
        ServiceController<AudioService> service = running;
        Intent started;
        ComponentName component = null;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {   // every start, in order
            service = service == null ? Robolectric.buildService(AudioService.class, started).create()
                    : service.withIntent(started);
            service.startCommand(0, 1);
            component = started.getComponent();
        }
        assertNotNull("the reader starts the audio service", component);
        IBinder binder = service.get().onBind(new Intent(app(), AudioService.class));
        shadowOf(app()).setComponentNameAndServiceForBindService(component, binder);
        reader.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Lets the clock run, so players and timers advance. */
    static void advance(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The stand-in server's record of a user (stubs/server/run/state.json, written after every change). */
    static com.google.gson.JsonObject serverUser(String email) throws java.io.IOException {
        String dir = System.getenv().getOrDefault("STUB_RUN_DIR", "stubs/server/run");
        String json = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(dir, "state.json")),
                java.nio.charset.StandardCharsets.UTF_8);
        return com.google.gson.JsonParser.parseString(json).getAsJsonObject()
                .getAsJsonObject("users").getAsJsonObject(email);
    }

    /** {progress, duration} in ms of a lecture_progress row, or null. */
    static long[] savedProgress(String lectureName) {
        try (Cursor c = DBUpdateUtil.getDBReader(app()).rawQuery(
                "SELECT progress, duration FROM lecture_progress WHERE lecture_name = ?", new String[]{lectureName})) {
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : null;
        }
    }
}
