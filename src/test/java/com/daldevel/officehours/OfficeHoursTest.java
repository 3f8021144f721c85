/*
 * Exercises the office-hours screens against seeded content and the fake server. Sessions are
 * opened from the main menu, the course card or a deep link, and a tap on a session cell leads to
 * a player or the store; other tests rate a session, log a view or filter the list. Each start is
 * read from Robolectric's started-activity queue and the next screen is built from that intent,
 * with results passed back by hand through receiveResult. Server effects are checked by polling
 * the office_hours map in TestSupport.serverState, and list order is read by walking the visible
 * views for session names. All tests run at one fixed screen size, so the laid-out grid and bottom
 * sheet are the same on each run.
 */
package com.daldevel.officehours;

import static com.daldevel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.daldevel.FeedbackActivity;
import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.YoutubeVideoActivity;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.section_office_hrs.helper.OfficeHoursLogManager;
import com.daldevel.section_office_hrs.view.OfficeHoursActivity;
import com.daldevel.section_office_hrs.view.OfficeHoursFilterActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class OfficeHoursTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen's menu entry, as a user opens it; returns the office-hours screen. */
    private OfficeHoursActivity openFromMenu() {
        // The main screen is the real entry point; its left menu button opens the menu as a
        // dialog.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        main.get().findViewById(R.id.main_menu_left).performClick();
        idle();
        // The menu is the newest dialog, found through ShadowDialog.
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.office_hours).performClick();
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OfficeHoursActivity.class.getName(), next.getComponent().getClassName());
        OfficeHoursActivity oh = Robolectric.buildActivity(OfficeHoursActivity.class, next).setup().get();
        idle();
        return oh;
    }

    /** Taps the grid cell of the session with this name; returns the screen it starts. */
    private Intent tapSession(Activity screen, String name) {
        // Searched across the whole window, so cells in both the grid and the bottom sheet can be
        // found; the title's parent is the cell that takes the tap.
        View title = TestSupport.withText(screen.getWindow().getDecorView(), name);
        assertNotNull(name + " shown", title);
        ((View) title.getParent()).performClick();
        idle();
        // Null when the tap started nothing, which some callers assert.
        return shadowOf(app).getNextStartedActivity();
    }

    private static JsonObject sessionOnServer(int id) throws Exception {
        JsonObject oh = JsonParser.parseString(TestSupport.serverState()).getAsJsonObject().getAsJsonObject("office_hours");
        // Sessions are keyed by their id as a string; an unknown id gives an empty object, so
        // callers' has checks return false rather than failing.
        return oh.has(String.valueOf(id)) ? oh.getAsJsonObject(String.valueOf(id)) : new JsonObject();
    }

    @Test
    public void freeSessionPlaysFromTheMenuAndADownVoteSendsItsComment() throws Exception {
        TestSupport.signInWithContent(app);
        OfficeHoursActivity oh = openFromMenu();
        // The grid lists the current sessions and the future recycler the upcoming ones.
        List<String> shown = TestSupport.texts(oh.findViewById(R.id.oh_recyclerView));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Parallel Reasoning Walkthrough", "Building a Study Schedule", "Conditional Reasoning Q&A")));
        assertTrue(TestSupport.texts(oh.findViewById(R.id.future_oh_recycler)).contains("Admissions Essays Live"));

        Intent play = tapSession(oh, "Parallel Reasoning Walkthrough");
        assertEquals(YoutubeVideoActivity.class.getName(), play.getComponent().getClassName());
        // Session 107 is free and opens in the YouTube screen, carrying its id for ratings and
        // view logging.
        assertEquals(107, play.getIntExtra("oh_session_id", -1));
        YoutubeVideoActivity video = Robolectric.buildActivity(YoutubeVideoActivity.class, play).setup().get();
        idle();
        // A touch shows the rating buttons over the player.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A down vote is not sent at once; it opens the feedback form with the rating passed
        // along.
        video.findViewById(R.id.oh_down_vote).performClick();
        idle();

        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(OfficeHoursLogManager.Rating.DOWN_VOTE, feedback.getSerializableExtra("session_rating"));
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        ((EditText) form.findViewById(R.id.feedback_comment)).setText("Too fast for me");
        form.onSubmitClicked(null);
        // The vote lands on the server only once the form's upload completes, as -1 with the
        // comment text.
        waitFor("vote stored", () -> {
            try {
                return sessionOnServer(107).has("comments");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JsonObject stored = sessionOnServer(107).getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals(-1, stored.get("vote").getAsInt());
        assertEquals("Too fast for me", stored.get("comment").getAsString());
    }

    @Test
    public void sessionVideoPlaysInThePlayerAndAnUpVoteIsSentAtOnce() throws Exception {
        TestSupport.signInWithContent(app);
        // Built directly rather than from the menu, since only the grid is needed.
        OfficeHoursActivity oh = Robolectric.buildActivity(OfficeHoursActivity.class).setup().get();
        idle();
        Intent play = tapSession(oh, "Building a Study Schedule");
        assertEquals(com.daldevel.VideoViewActivity.class.getName(), play.getComponent().getClassName());
        // This session has a hosted video, so it opens the ExoPlayer screen rather than YouTube.
        assertEquals("https://media.example/lectures/OfficeHours_Schedule.m4v", play.getStringExtra("video_url"));
        ActivityController<com.daldevel.VideoViewActivity> video = Robolectric.buildActivity(com.daldevel.VideoViewActivity.class, play).setup();
        idle();
        video.get().findViewById(R.id.oh_up_vote).performClick();
        idle();
        // A second tap before the ratings fade out: both fades run, 1.75 s on.
        video.get().findViewById(R.id.oh_up_vote).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750));
        // No form for an up vote: it goes straight to the server, and the session counts as rated.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        waitFor("up vote stored", () -> {
            try {
                return sessionOnServer(104).has("up");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The up vote is stored as 1 in the first comment entry.
        assertEquals(1, sessionOnServer(104).getAsJsonArray("comments").get(0).getAsJsonObject().get("vote").getAsInt());
        video.pause().stop().destroy();
        // Tapped again after the player has closed, the cell passes is_session_rated as true.
        Intent again = tapSession(oh, "Building a Study Schedule");
        assertTrue(again.getBooleanExtra("is_session_rated", false));
    }

    @Test
    public void fiveMinutesWatchedAreLoggedAsAView() throws Exception {
        String email = TestSupport.signInWithContent(app);
        int viewsBefore = views(107);
        // The same session 107 that the grid opens in the YouTube screen, built by hand with its
        // extras.
        Intent play = new Intent(app, YoutubeVideoActivity.class).putExtra("video_url", "https://youtu.be/ohParallel107")
                .putExtra("oh_session_id", 107).putExtra("is_office_hrs_video", true);
        // The screen comes back (after a rotation) with the seconds watched so far.
        Bundle saved = new Bundle();
        // 320 seconds is already past five minutes (300 s), so stopping logs a view without any
        // more watching.
        saved.putLong("KEY_DURATION_PLAYED", 320);
        ActivityController<YoutubeVideoActivity> video = Robolectric.buildActivity(YoutubeVideoActivity.class, play)
                .create(saved).start().postCreate(saved).resume().visible();
        idle();
        // Stopping the screen is what triggers the view log.
        video.pause().stop();
        // The count must rise by exactly one from the value read before.
        waitFor("view logged", () -> views(107) == viewsBefore + 1);
        JsonObject user = JsonParser.parseString(TestSupport.serverState()).getAsJsonObject().getAsJsonObject("users").getAsJsonObject(email);
        // The user's oh_viewed map records the 320 seconds under the session id.
        assertEquals(320, user.getAsJsonObject("oh_viewed").get("107").getAsInt());
    }

    private static int views(int id) {
        try {
            JsonObject s = sessionOnServer(id);
            // A missing views key counts as zero, so the first logged view makes it 1.
            return s.has("views") ? s.get("views").getAsInt() : 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void courseCardOpensTheUpcomingSessions() {
        TestSupport.signInWithContent(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View card = main.findViewById(R.id.ohLayout);
        // The two next upcoming sessions, soonest first.
        View first = TestSupport.withText(card, "Admissions Essays Live");
        assertNotNull(TestSupport.texts(card).toString(), first);
        assertNotNull(TestSupport.withText(card, "Weaken Questions Live"));
        View outline = first;
        while (outline.getId() != R.id.item_alert_outline) outline = (View) outline.getParent();
        outline.performClick();
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OfficeHoursActivity.class.getName(), next.getComponent().getClassName());
        OfficeHoursActivity oh = Robolectric.buildActivity(OfficeHoursActivity.class, next).setup().get();
        idle();
        // Opened from the course card, the upcoming-sessions sheet starts half expanded.
        assertEquals(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HALF_EXPANDED,
                com.google.android.material.bottomsheet.BottomSheetBehavior.from(oh.findViewById(R.id.bottom_sheet_future_oh)).getState());

        // A session that has not started yet goes into the calendar.
        View upcoming = TestSupport.withText(oh.findViewById(R.id.future_oh_recycler), "Admissions Essays Live");
        while (upcoming.getId() != R.id.item_future_office_hrs) upcoming = (View) upcoming.getParent();
        upcoming.performClick();
        // An upcoming session starts an ACTION_INSERT calendar intent titled with the session
        // name.
        Intent calendar = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Admissions Essays Live", calendar.getStringExtra(android.provider.CalendarContract.Events.TITLE));
    }

    @Test
    public void lockedSessionOpensTheStore() {
        TestSupport.signInWithContent(app);
        OfficeHoursActivity oh = Robolectric.buildActivity(OfficeHoursActivity.class).setup().get();
        idle();
        // Sequencing Games Workshop is a paid session for this user.
        Intent next = tapSession(oh, "Sequencing Games Workshop");
        assertEquals(TestMaxStoreActivity.class.getName(), next.getComponent().getClassName());
        // The store only: no player gets the paid session.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void linkToASessionTheAppLacksAsksTheServerForIt() {
        TestSupport.signInWithContent(app);
        // Session 103 is not in the app's database (it came after the last update).
        com.daldevel.util.database.DBUpdateUtil.getDBReader(app).delete("office_hours_session", "oh_session_id = ?", new String[]{"103"});
        com.daldevel.section_office_hrs.helper.OfficeHoursManager.reReadContent = true;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A link to session 103 with the open action, the session just removed from the local
        // table.
        com.daldevel.notifications.NotificationsManager.openDeepLink(host, "menu.2.103.open");
        Intent next = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(OfficeHoursActivity.class, next).setup();
        idle();
        // The server's copy of the session arrives; it is a paid one, so the store opens.
        Intent[] started = new Intent[1];
        waitFor("session from the server", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(TestMaxStoreActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void filterKeepsTheCheckedTagsInTheChosenOrder() {
        TestSupport.signInWithContent(app);
        ActivityController<OfficeHoursActivity> ohc = Robolectric.buildActivity(OfficeHoursActivity.class).setup();
        OfficeHoursActivity oh = ohc.get();
        idle();
        oh.onFilterClicked(null);
        Intent toFilter = shadowOf(app).getNextStartedActivity();
        OfficeHoursFilterActivity filter = Robolectric.buildActivity(OfficeHoursFilterActivity.class, toFilter).setup().get();
        View root = filter.getWindow().getDecorView();
        // Each tag's checkbox sits beside its label under the same parent.
        for (String tag : new String[]{"Logical Reasoning", "Logic Games"}) {
            ((View) TestSupport.withText(root, tag).getParent()).findViewById(R.id.filter_item_checkbox).performClick();
        }
        // Sorts by views; descButton flips the direction, here to ascending.
        filter.findViewById(R.id.radioViews).performClick();
        filter.findViewById(R.id.descButton).performClick();      // ascending
        assertEquals("Apply 4", TestSupport.texts(filter.findViewById(R.id.applyButtonTitle)).get(0));
        filter.onApplyClicked(null);
        // The filter's result intent is delivered back by hand, as Robolectric does not pass
        // results between activities it built separately.
        shadowOf(oh).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        idle();
        // Free sessions first (the default for a student without the full course), then by views.
        assertEquals(Arrays.asList("Conditional Reasoning Q&A", "Sequencing Games Workshop"), names(oh));
        // The chip texts are sorted before comparing, so their order on screen does not matter.
        assertEquals(Arrays.asList("Logic Games", "Logical Reasoning"), sorted(TestSupport.texts(oh.findViewById(R.id.filterContainer))));

        // Free-first off: views ascending alone decide.
        oh.onFilterClicked(null);
        toFilter = shadowOf(app).getNextStartedActivity();
        filter = Robolectric.buildActivity(OfficeHoursFilterActivity.class, toFilter).setup().get();
        // Only the toggle changes; the tags and the views sort from the previous apply stay in
        // place, so the same two sessions come back reordered.
        filter.findViewById(R.id.freeFirstToggle).performClick();
        filter.onApplyClicked(null);
        shadowOf(oh).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        idle();
        assertEquals(Arrays.asList("Sequencing Games Workshop", "Conditional Reasoning Q&A"), names(oh));

        // Removing a chip widens the list again.
        View chip = (View) TestSupport.withText(oh.findViewById(R.id.filterContainer), "Logic Games").getParent();
        // Removing the Logic Games chip leaves only the session that matches Logical Reasoning.
        chip.findViewById(R.id.buttonRemoveFilter).performClick();
        idle();
        assertEquals(Arrays.asList("Conditional Reasoning Q&A"), names(oh));

        // Reset, then leave with the system back: every session shows again.
        oh.onFilterClicked(null);
        toFilter = shadowOf(app).getNextStartedActivity();
        filter = Robolectric.buildActivity(OfficeHoursFilterActivity.class, toFilter).setup().get();
        filter.findViewById(R.id.reset).performClick();
        filter.onBackPressed();
        // Leaving with back still produces a result; its code and intent are forwarded unchanged.
        shadowOf(oh).receiveResult(toFilter, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        idle();
        // All five current sessions show, sorted, since the order after a reset is not checked.
        assertEquals(Arrays.asList("Building a Study Schedule", "Conditional Reasoning Q&A", "Parallel Reasoning Walkthrough",
                "Reading Comp Strategies", "Sequencing Games Workshop"), sorted(names(oh)));
    }

    private static List<String> sorted(List<String> l) {
        // Sorts in place by natural order (a null comparator) and returns the same list.
        l.sort(null);
        return l;
    }

    private static List<String> names(OfficeHoursActivity oh) {
        List<String> out = new java.util.ArrayList<>();
        collectNames(oh.findViewById(R.id.oh_recyclerView), out);
        return out;
    }

    private static void collectNames(View v, List<String> out) {
        // A hidden view stops the walk for its whole subtree, so only rows the filter left showing
        // are counted.
        if (!v.isShown()) return;
        if (v.getId() == R.id.oh_session_name) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            // Children are visited in order, depth first, so names come out in the order the views
            // hold them.
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectNames(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }
}
