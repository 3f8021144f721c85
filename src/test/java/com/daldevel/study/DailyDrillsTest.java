/*
 * Drives daily drills through the app's screens under Robolectric: a drill in McqLsacActivity, its
 * review, the history in DailyDrillsActivity, and the reset and notification controls in
 * DailyDrillsSettingsActivity. takeFirstDrill walks the intro and the player, answers three
 * questions and leaves through the popup's Exit. The other helpers read the server's record of the
 * user, the local answered table, and API's map of requests still waiting for an answer. After
 * each step the tests check both the device (preferences and database rows) and the server
 * (dd_complete, progress and logs).
 */
package com.daldevel.study;

import static com.daldevel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.DailyDrillsActivity;
import com.daldevel.DailyDrillsSettingsActivity;
import com.daldevel.MCQReviewActivity;
import com.daldevel.PreDailyDrillsActivity;
import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.section_mcq_lsac.activities.McqLsacActivity;
import com.daldevel.testMaxAPI.API;
import com.daldevel.util.CommonUtils;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.database.DBUpdateUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DailyDrillsTest {

    @Before
    public void freshInstall() {
        TestSupport.freshInstall();
    }

    /** Banner -> intro -> drill in the player -> its review; then the history lists it with its score. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void todaysDrillCanBeTakenAndShowsInTheHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = TestSupport.signInWithContent(app);
        // The ids of requests already pending before the drill are kept, so that only the drill's
        // own requests are waited for below.
        Set<Integer> earlier = requestsInFlight();
        takeFirstDrill(app);
        // the drill's last-active event reaches the server once, when every request the drill sent is answered
        Set<Integer> sent = requestsInFlight();
        // Ids pending now but not before are the requests the drill started.
        sent.removeAll(earlier);
        // The wait ends when none of those ids is still pending; only then is exactly one
        // last-active event expected on the server.
        waitFor("the drill's requests answered", () -> Collections.disjoint(requestsInFlight(), sent));
        assertEquals(1, lastActiveEvents(email));

        // the review of the drill just taken
        Intent review = shadowOf(app).getNextStartedActivity();
        // Finishing the drill opens the review for category 1401, which must show a second
        // question.
        assertEquals(MCQReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(1401, review.getIntExtra("EXTRA_ID", 0));
        Activity reviewScreen = Robolectric.buildActivity(MCQReviewActivity.class, review).setup().get();
        assertFalse(reviewScreen.isFinishing());
        assertTrue(TestSupport.texts(reviewScreen.getWindow().getDecorView()).toString(),
                TestSupport.texts(reviewScreen.getWindow().getDecorView()).contains("Question 2"));

        // the drill is counted, today's is done, and the server was told
        assertEquals(1, SharedPreferenceUtility.getLastDailyDrills(app));
        // With one drill counted, today's drill is done. The server's dd_complete must name day 1,
        // matched as JSON text.
        assertFalse(CommonUtils.isTodayAvailableDailyDrills(app));
        waitFor("DailyDrillsCompleted on the server", () -> TestSupport.serverUser(email).optJSONArray("dd_complete") != null
                && TestSupport.serverUser(email).optJSONArray("dd_complete").toString().contains("\"day\":1"));

        // the history (menu "Daily Drills"): the drill with its score, no banner for today
        DailyDrillsActivity history = Robolectric.buildActivity(DailyDrillsActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recycler);
        // The history fills in later, so the test waits for exactly one row.
        waitFor("history", () -> list.getAdapter().getItemCount() == 1);
        List<String> row = TestSupport.texts(list.getChildAt(0));
        // The row shows the drill's title and a score of 2 / 3 from the answers B, A and D.
        assertTrue(row.toString(), row.contains("Daily Drills 1") && row.contains("2 / 3"));
        // The fixed screen size set by the qualifiers gives the list a known height, so a row
        // under half that height shows it wraps its content.
        assertTrue("the row wraps its content, leaving room for more", list.getChildAt(0).getHeight() < list.getHeight() / 2);
        assertEquals("2/3", ((TextView) history.findViewById(R.id.count)).getText().toString());
        // Today's banner is hidden because today's drill is done.
        assertEquals(View.GONE, history.findViewById(R.id.today).getVisibility());
    }

    /** The settings gear clears the history on the server and on the device; the list empties. */
    @Test
    public void clearingTheHistoryEmptiesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = TestSupport.signInWithContent(app);
        takeFirstDrill(app);
        // The completion and the drill's answers must reach the server before the reset, so the
        // reset has something to remove on both sides.
        waitFor("DailyDrillsCompleted on the server", () -> TestSupport.serverUser(email).optJSONArray("dd_complete") != null
                && TestSupport.serverUser(email).optJSONArray("dd_complete").length() == 1);
        waitFor("drill answers pushed", () -> serverAnswered(email).contains("1401"));
        // an answer outside the drills stays
        DBUpdateUtil.getDBWriter(app).execSQL("INSERT INTO answered (answer_id, q_id, cat_id, session_id, timestamp) "
                + "VALUES (3003012, 300301, 3003, 77, '2026 01 01 10:00:00')");

        ActivityController<DailyDrillsActivity> hc = Robolectric.buildActivity(DailyDrillsActivity.class).setup();
        DailyDrillsActivity history = hc.get();
        RecyclerView list = history.findViewById(R.id.recycler);
        waitFor("history", () -> list.getAdapter().getItemCount() == 1);

        // The gear starts the settings for a result; its intent is taken from the shadow and the
        // settings screen is built from it.
        history.findViewById(R.id.setting).performClick();
        Intent settingsIntent = shadowOf(history).getNextStartedActivityForResult().intent;
        DailyDrillsSettingsActivity settings = Robolectric.buildActivity(DailyDrillsSettingsActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.clear_history).performClick();
        // The reset asks first. Reset confirms it, and RESULT_OK marks the reset as finished.
        clickDialogButton("Reset");
        waitFor("reset", () -> shadowOf(settings).getResultCode() == Activity.RESULT_OK);

        // Only drill answers, in categories 1401 to 1405, are deleted; the 3003 row added above
        // survives.
        assertEquals(0, count(app, "SELECT count(*) FROM answered WHERE cat_id BETWEEN 1401 AND 1405"));
        assertEquals(1, count(app, "SELECT count(*) FROM answered WHERE cat_id = 3003"));
        assertEquals(0, SharedPreferenceUtility.getLastDailyDrills(app));
        // The server side is emptied too: no completions, and no 1401 answers in progress.
        assertEquals(0, TestSupport.serverUser(email).getJSONArray("dd_complete").length());
        assertFalse(serverAnswered(email).contains("1401"));

        // The result is handed back to the history by hand, and receiving it makes the list
        // reload.
        shadowOf(history).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        waitFor("list emptied", () -> list.getAdapter().getItemCount() == 0);
        // An empty history reads 0/0 and shows today's banner again, which opens the first drill's
        // intro.
        assertEquals("0/0", ((TextView) history.findViewById(R.id.count)).getText().toString());
        assertEquals(View.VISIBLE, history.findViewById(R.id.today).getVisibility());
        history.findViewById(R.id.today).performClick();
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(PreDailyDrillsActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("Daily Drills 1", again.getStringExtra("EXTRA_TITLE"));
    }

    /** The notifications switch is stored at once; with no drill done, clearing only says so (no question, no server call). */
    @Test
    public void settingsSwitchAndNothingToClear() {
        Application app = RuntimeEnvironment.getApplication();
        DailyDrillsSettingsActivity settings = Robolectric.buildActivity(DailyDrillsSettingsActivity.class).setup().get();
        SwitchCompat notification = settings.findViewById(R.id.notification);
        // Notifications start enabled, and one tap turns them off in the preferences at once.
        assertTrue(notification.isChecked());
        notification.performClick();
        assertFalse(SharedPreferenceUtility.getDailyDrillsEnabled(app));

        View clear = settings.findViewById(R.id.clear_history);
        clear.performClick();
        // With nothing to clear there is only a toast and no confirmation dialog, and the control
        // stays enabled.
        assertEquals("History cleared!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(clear.isEnabled());
    }

    /** When the server refuses the reset, the history stays and an error shows. */
    @Test
    public void aRefusedResetKeepsTheHistory() {
        Application app = RuntimeEnvironment.getApplication();   // nobody signed in: the server refuses
        // One drill counted and one answer in category 1401 are what the refused reset must keep.
        SharedPreferenceUtility.setLastDailyDrills(app, 1);
        DBUpdateUtil.getDBWriter(app).execSQL("INSERT INTO answered (answer_id, q_id, cat_id, session_id, timestamp) "
                + "VALUES (1401012, 140101, 1401, 5, '2026 01 01 10:00:00')");

        DailyDrillsSettingsActivity settings = Robolectric.buildActivity(DailyDrillsSettingsActivity.class).setup().get();
        View clear = settings.findViewById(R.id.clear_history);
        // a question answered Cancel, or closed with back, lets the user ask again
        clear.performClick();
        // Cancel closes the question without starting a reset.
        clickDialogButton("Cancel");
        assertTrue(clear.isEnabled());
        clear.performClick();
        // cancel() acts as back; idling the main looper runs the dialog's cancel handling before
        // the check.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clear.isEnabled());
        clear.performClick();
        clickDialogButton("Reset");
        // The control is enabled again once the refusal has been handled, which ends the wait.
        waitFor("error", () -> clear.isEnabled());

        List<String> shown = TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.daily_drills_reset_error)));
        // The refused reset deletes nothing, keeps the count and returns no OK result.
        assertEquals(1, count(app, "SELECT count(*) FROM answered WHERE cat_id = 1401"));
        assertEquals(1, SharedPreferenceUtility.getLastDailyDrills(app));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }

    /** Course banner intent -> PreDailyDrillsActivity -> Start -> McqLsacActivity: answers B, A, D (2 of 3 right), then the popup's Exit. */
    static void takeFirstDrill(Application app) {
        // The banner's intent opens the intro, which must show the first drill with a 0 / 3 score
        // before Start.
        Intent pre = CommonUtils.getAvailableDailyDrills(app);
        PreDailyDrillsActivity intro = Robolectric.buildActivity(PreDailyDrillsActivity.class, pre).setup().get();
        List<String> shown = TestSupport.texts(intro.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Daily Drills 1") && shown.contains("0 / 3"));
        intro.findViewById(R.id.start).performClick();
        // Start launches the player for category 1401, and its intent is read from the
        // application's shadow.
        Intent drill = shadowOf(app).getNextStartedActivity();
        assertEquals(McqLsacActivity.class.getName(), drill.getComponent().getClassName());
        assertEquals(1401, drill.getIntExtra("EXTRA_ID", 0));

        ActivityController<McqLsacActivity> mc = Robolectric.buildActivity(McqLsacActivity.class, drill).setup();
        // One option per question, in order: B, A, D.
        int[] options = {R.id.optionBContainer, R.id.optionAContainer, R.id.optionDContainer};
        for (int q = 1; q <= 3; q++) {
            // A copy of q that the lambda below can capture.
            int n = q;
            // A question's page may show up late, so the test waits for the page numbered n before
            // tapping its option.
            waitFor("question " + n, () -> question(mc.get(), n) != null);
            question(mc.get(), n).findViewById(options[n - 1]).performClick();
        }
        // After the third answer a popup mentioning Daily Drills must show, and its Exit closes
        // the player.
        waitFor("the drill's popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Daily Drills"));
        clickDialogButton("Exit");
        waitFor("drill finished", () -> mc.get().isFinishing());
        // The player is taken through pause, stop and destroy so its teardown runs before the test
        // goes on.
        mc.pause().stop().destroy();
    }

    /** The category ids of the answers the server holds for the user. */
    private static String serverAnswered(String email) {
        JSONObject progress = TestSupport.serverUser(email).optJSONObject("progress");
        // A missing progress object or answered array yields an empty string; ids are
        // space-separated, so contains("1401") finds a category.
        JSONArray answered = progress == null ? null : progress.optJSONArray("answered");
        StringBuilder cats = new StringBuilder();
        for (int i = 0; answered != null && i < answered.length(); i++) cats.append(answered.optJSONObject(i).opt("cat_id")).append(' ');
        return cats.toString();
    }

    /** How many last-active events (Log action 15) the server holds for the user. */
    private static int lastActiveEvents(String email) {
        JSONArray logs = TestSupport.serverUser(email).optJSONArray("logs");
        int n = 0;
        // Only log entries whose action is 15 are counted, and a missing logs array counts as
        // none.
        for (int i = 0; logs != null && i < logs.length(); i++) if (logs.optJSONObject(i).optInt("action") == 15) n++;
        return n;
    }

    /** The ids of the app's API requests still waiting for their answer. */
    @SuppressWarnings("unchecked")
    private static Set<Integer> requestsInFlight() {
        try {
            // API keeps pending requests in a private map keyed by id. Reflection reads it, and
            // the keys are copied so later changes to the map leave the snapshot as it was.
            Field active = API.class.getDeclaredField("activeRequestsByID");
            active.setAccessible(true);
            return new HashSet<>(((Map<Integer, ?>) active.get(API.getManager())).keySet());
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test with an assertion error.
            throw new AssertionError(e);
        }
    }

    private static int count(Application app, String sql) {
        // The query must return one row holding one number, as a count(*) does.
        try (android.database.Cursor c = DBUpdateUtil.getDBReader(app).rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static void clickDialogButton(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the search text, ignoring case.
        // The next line keeps only exact matches, so "Reset" cannot pick a longer text that
        // includes it.
        d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !text.contentEquals(((TextView) v).getText()));
        // The failure message lists the dialog's texts, so a missing button shows what was there
        // instead.
        assertFalse("no button " + text + " in " + TestSupport.texts(d.getWindow().getDecorView()), found.isEmpty());
        found.get(0).performClick();
    }

    /** The shown question page numbered "n.", or null. */
    private static View question(McqLsacActivity a, int n) {
        List<View> found = new ArrayList<>();
        // Matches are collected over the whole window, and the first one in tree order is
        // returned.
        collect(a.getWindow().getDecorView(), n, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View v, int n, List<View> out) {
        // isShown is false when the view or any ancestor is not visible, so only the page on
        // screen can match.
        if (!v.isShown()) return;
        // An index reading exactly "n." marks the question. The climb stops at the first ancestor
        // that holds option A, which is the page whose options the caller taps.
        if (v.getId() == R.id.questionIndex && (n + ".").contentEquals(((TextView) v).getText())) {
            View root = v;
            while (root.findViewById(R.id.optionAContainer) == null) root = (View) root.getParent();
            out.add(root);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), n, out);
        }
    }
}
