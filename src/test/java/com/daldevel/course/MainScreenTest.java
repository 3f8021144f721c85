/*
 * Robolectric tests of MainActivity after sign-in, which check course pages, filters, menus,
 * server alerts and syncing of answers between installs. Before each test, the database helper
 * singleton is reset and a random ANDROID_ID is set, so each test behaves like a new device.
 * signIn registers a user and marks them logged in; startMain then builds the activity and waits
 * until both the content update and the sync flags have cleared. The tests read the screen by
 * walking the shown view tree for texts or content descriptions, and read the database with count
 * queries. Some tests post answers to the server under another device id and pull them back with a
 * sync.
 */
package com.daldevel.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.viewpager.widget.ViewPager;

import com.daldevel.AnalyticsActivity;
import com.daldevel.DailyDrillsActivity;
import com.daldevel.DownloadManagerActivity;
import com.daldevel.ExamDateSelectionActivity;
import com.daldevel.MessageBoardActivity;
import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.TestSupport;
import com.daldevel.UserProfileActivity;
import com.daldevel.section_course_flow.adapter.MainAdapter;
import com.daldevel.section_course_flow.fragment.AssignmentFragment;
import com.daldevel.section_course_flow.helper.CourseViewHelper;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.section_intro.helper.RegistrationManager;
import com.daldevel.section_office_hrs.view.OfficeHoursActivity;
import com.daldevel.section_study_cal.view.StudyCalActivity;
import com.daldevel.util.ContentSyncManager;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.database.CustomDatabaseHelper;
import com.daldevel.util.database.DBUpdateUtil;
import com.daldevel.util.database.MultipleChoiceActivityDbUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The main screen after sign-in (course screens, filters, menus, content from the server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    /**
     * Application context for preferences, the database and the secure settings used as a device
     * identity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() throws Exception {
        // Each test is a new install: the database helper singleton must not outlive the last test's files.
        Field helper = CustomDatabaseHelper.class.getDeclaredField("cdHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        // A random ANDROID_ID gives each test a device identity different from the last one.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
    }

    @Test
    public void oldCourseScreenShowsTheBundledItemsOfTheActiveFilter() {
        signIn();
        try (ActivityController<MainActivity> c = startMain()) {
            MainActivity a = c.get();
            // The user turns the new course screen off in the profile and comes back.
            CourseViewHelper.setDisplayNewCourseUI(context, false);
            c.pause().resume();
            // The pager switch may happen after resume returns, so the test polls the current
            // page.
            TestSupport.waitFor("old course page", () -> currentPage(a) == MainAdapter.FRAGMENT_POS_COURSE_OLD);

            TextView title = a.findViewById(R.id.main_title);
            assertEquals("Full Course", title.getText().toString());
            List<String> shown = texts(oldCoursePage(a));
            assertTrue(shown.toString(), shown.contains("Must Be True"));
            assertTrue(shown.contains("Getting Started"));

            // Tapping the title opens the filter dropdown, and click() then taps the entry that
            // shows "Logic Games".
            a.findViewById(R.id.main_title_container).performClick();
            click(a.findViewById(R.id.main_filter_dropdown), "Logic Games");
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("Logic Games", title.getText().toString());
            // The chosen filter is saved in preferences, and "Logic Games" is stored there as 10.
            assertEquals(10, SharedPreferenceUtility.getFilterSelected(context));
            shown = texts(oldCoursePage(a));
            assertTrue(shown.toString(), shown.contains("Sequencing Games"));
            assertTrue(shown.contains("Game Types"));
            assertFalse(shown.contains("Must Be True"));

            // Recreated (e.g. rotated), the screen keeps its restored pages: another filter still changes them.
            c.recreate();
            MainActivity b = c.get();
            b.findViewById(R.id.main_title_container).performClick();
            click(b.findViewById(R.id.main_filter_dropdown), "Full Course");
            shadowOf(Looper.getMainLooper()).idle();
            shown = texts(oldCoursePage(b));
            assertTrue(shown.toString(), shown.contains("Must Be True"));
        }
    }

    @Test
    public void theGreetingAlertShowsUnderALocaleWithOtherDigits() {
        signIn();
        Locale before = Locale.getDefault();
        // Locale.setDefault changes the JVM-wide default, so the finally block restores it and
        // later tests keep their locale.
        Locale.setDefault(new Locale("ar"));
        try (ActivityController<MainActivity> c = startMain()) {
            View page = c.get().findViewById(R.id.studyContainer);
            TestSupport.waitFor("alert from the server", () -> texts(page).stream().anyMatch(t -> t.startsWith("Hey Test, welcome")));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void theServersFeatureFlagSwitchesToTheNewCourseScreen() {
        signIn();
        // The user was on the old course screen; the server's flag (new_course_ui = 1) comes with the sync.
        CourseViewHelper.setDisplayNewCourseUI(context, false);
        try (ActivityController<MainActivity> c = startMain()) {
            assertTrue(CourseViewHelper.getDisplayNewCourseUI(context));
            assertEquals(MainAdapter.FRAGMENT_POS_COURSE_NEW, currentPage(c.get()));
        }
    }

    @Test
    public void newCourseScreenShowsTimelinePracticeTabAndServerAlertsAndPromos() {
        signIn();
        try (ActivityController<MainActivity> c = startMain()) {
            MainActivity a = c.get();
            // The content update at start (large: saved behind a progress view) filled the database.
            assertTrue(count("SELECT count(*) FROM questions") > 0);
            assertTrue(count("SELECT count(*) FROM office_hours_session") > 0);
            assertEquals(MainAdapter.FRAGMENT_POS_COURSE_NEW, currentPage(a));
            View page = a.findViewById(R.id.studyContainer);
            // Alerts and promos arrive from the server (NewUIContentUpdater) and the page refreshes.
            TestSupport.waitFor("alert from the server", () -> texts(page).stream().anyMatch(t -> t.startsWith("Hey Test, welcome")));
            assertTrue(texts(a.findViewById(R.id.topContainer)).contains("Unlock the full course"));

            List<String> study = texts(page);
            assertTrue(study.toString(), study.contains("Course Introduction") && study.contains("Linear Games"));
            assertTrue(study.contains("6"));
            assertFalse(study.contains("September 2007 LSAT"));
            // A null text makes click() tap the root view itself, here the load-more button.
            click(a.findViewById(R.id.loadMoreButton), null);
            // Loading more adds later days asynchronously, so the test polls for a text that only
            // appears once they are shown.
            TestSupport.waitFor("day 8", () -> texts(page).contains("December 2007 LSAT"));

            a.findViewById(R.id.practiceTab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            List<String> practice = texts(a.findViewById(R.id.practiceContainer));
            assertTrue(practice.toString(), practice.contains("June 2007 LSAT") && practice.contains("September 2007 LSAT"));
            assertTrue(practice.stream().anyMatch(t -> t.contains("to see where you stand")));

            // A link in an alert and a promo open their screens.
            a.findViewById(R.id.studyTab).performClick();
            // The alert's TextView is found by its full text; calling the first ClickableSpan's
            // onClick directly does what a tap on the link does.
            TextView alert = (TextView) find(page, texts(page).stream().filter(t -> t.startsWith("Hey Test")).findFirst().get());
            Spanned text = (Spanned) alert.getText();
            text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(alert);
            assertEquals(OfficeHoursActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            // A promo can switch the pager instead of starting an activity, so the check reads the
            // current page.
            click(a.findViewById(R.id.topContainer), "Work with a tutor");
            assertEquals(MainAdapter.FRAGMENT_POS_TUT, currentPage(a));
        }
    }

    @Test
    public void everyMenuEntryOpensItsScreen() {
        signIn();
        // LinkedHashMap keeps the insertion order, so entries are opened in a fixed order, and
        // each assertion message names the entry.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("Store", TestMaxStoreActivity.class);
        screens.put("Message board", MessageBoardActivity.class);
        screens.put("Office hours", OfficeHoursActivity.class);
        screens.put("Analytics", AnalyticsActivity.class);
        screens.put("Downloads", DownloadManagerActivity.class);
        screens.put("Daily drills", DailyDrillsActivity.class);
        screens.put("Profile", UserProfileActivity.class);
        screens.put("Exam date", ExamDateSelectionActivity.class);
        try (ActivityController<MainActivity> c = startMain()) {
            MainActivity a = c.get();
            // The new course screen has a menu on each side (MenuWidget).
            for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
                // In the new screen, Profile and Exam date are on the right menu and all the
                // others are on the left.
                int side = e.getKey().equals("Profile") || e.getKey().equals("Exam date") ? R.id.main_menu_right : R.id.main_menu_left;
                assertEquals(e.getKey(), e.getValue().getName(), openFromMenu(a, side, e.getKey()));
            }
            assertEquals(StudyCalActivity.class.getName(), openFromMenu(a, R.id.main_menu_left, "Study calendar"));
            openFromMenu(a, R.id.main_menu_left, "Tutoring");
            assertEquals(MainAdapter.FRAGMENT_POS_TUT, currentPage(a));
            // Referral goes back to the course page (and scrolls to its card); Support opens the chat stand-in.
            assertNull(openFromMenu(a, R.id.main_menu_right, "Refer a friend"));
            assertEquals(MainAdapter.FRAGMENT_POS_COURSE_NEW, currentPage(a));
            assertNull(openFromMenu(a, R.id.main_menu_right, "Support"));

            // The old course screen has the single drawer (MenuDialog).
            CourseViewHelper.setDisplayNewCourseUI(context, false);
            // After the switch to the old screen, every entry, including Profile and Exam date, is
            // reached from the left drawer.
            c.pause().resume();
            for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
                assertEquals(e.getKey(), e.getValue().getName(), openFromMenu(a, R.id.main_menu_left, e.getKey()));
            }
        }
    }

    @Test
    public void progressFromAnotherInstallComesBackWithTheSync() throws Exception {
        String email = signIn();
        try (ActivityController<MainActivity> c = startMain()) {
            MainActivity a = c.get();
            // Before the push, no rows for category 3003 exist locally.
            assertEquals(0, answeredRows(3003));
            // Another install of the same user answers the 5 questions of "Intro to Logical
            // Reasoning Practice" and pushes them.
            pushFromOtherInstall(email, 1);

            // The next sync (as at every start) pulls them; the course screen refreshes.
            MyApplication.syncUserContentGet(context);
            // The sync pulls the other install's answers asynchronously; 5 rows means one session
            // of the five questions arrived.
            TestSupport.waitFor("answers of the other install", () -> answeredRows(3003) == 5);
            // Course progress is exposed as a content description, which is why descriptions() and
            // not texts() is read.
            TestSupport.waitFor("progress on the course screen", () ->
                    descriptions(a.findViewById(R.id.studyContainer)).contains("Intro to Logical Reasoning. 33% complete"));
        }
    }

    @Test
    public void aLargeSyncIsSavedByTheMainScreenBehindAProgressView() throws Exception {
        String email = signIn();
        try (ActivityController<MainActivity> c = startMain()) {
            // 300 rows: more than ContentSyncManager saves at once, so it parks them and tells the main screen.
            pushFromOtherInstall(email, 60);
            MyApplication.syncUserContentGet(context);
            TestSupport.waitLive("parked answers saved", () -> answeredRows(3003) == 300 && !ContentSyncManager.sIsCurrentlySyncing);
        }
    }

    /** What ContentSyncManager.pushUserContent of another install sends: the 5 questions of category 3003, once per session. */
    private static void pushFromOtherInstall(String email, int sessions) throws Exception {
        // Builds one row per question per session. For q = 1, q_id is 300301 and answer_id is
        // 300301 * 10 + 1 = 3003011; all sessions reuse the same five timestamps, and the
        // single-digit seconds field relies on q being at most 5.
        StringBuilder rows = new StringBuilder();
        for (int session = 1; session <= sessions; session++) {
            for (int q = 1; q <= 5; q++) {
                rows.append(rows.length() > 0 ? "," : "").append(String.format(
                        "{\"answer_id\":%d,\"cat_id\":3003,\"q_id\":%d,\"session_id\":%d,\"timestamp\":\"2030 01 01 10:00:0%d\"}",
                        (300300 + q) * 10 + 1, 300300 + q, session, q));
            }
        }
        // The request uses the udid "other-install", so the server sees a device different from
        // this test's.
        TestSupport.serverPost("/api", "{\"requestID\":\"1\",\"action\":8,\"params\":{\"email\":\"" + email
                + "\",\"udid\":\"other-install\",\"answered_array\":[" + rows + "]}}");
    }

    @Test
    public void progressPushedOnOneInstallComesBackOnAnotherAfterSignIn() throws Exception {
        String email = signIn();
        // The user answers the practice set on this install; the app pushes it.
        List<HashMap<String, Object>> answers = new ArrayList<>();
        // Uses the same question and answer ids as pushFromOtherInstall: q_id 300300 + q and
        // answer_id that value times 10 plus 1.
        for (int q = 1; q <= 5; q++) {
            HashMap<String, Object> answer = new HashMap<>();
            answer.put("id", 300300 + q);
            answer.put("SELECTED_ANSWER_ID", (300300 + q) * 10 + 1);
            answers.add(answer);
        }
        MultipleChoiceActivityDbUtil.insertAllanswersInDb(context, 3003, 1, answers);
        // The answered timestamp changes when the push completes, so its previous value is kept
        // and used as the completion signal.
        String before = SharedPreferenceUtility.getTimeStampAnswered(context);
        MyApplication.syncUserContentPush(context);
        TestSupport.waitFor("push", () -> !SharedPreferenceUtility.getTimeStampAnswered(context).equals(before));

        // Another install: the app's data is gone, it starts afresh on another device, the user signs in.
        clearAppData();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        // Confirms that the clear removed the local answers, so the 5 rows found later must come
        // from the server.
        assertEquals(0, answeredRows(3003));
        // Uses the same password that signIn registered.
        RegistrationManager.attemptToLogin(context, email, "secret1");
        TestSupport.waitFor("login", () -> SharedPreferenceUtility.isUserLoggedIn(context));
        IntroManager.setNeedsPNum(context, false);
        try (ActivityController<MainActivity> c = startMain()) {
            // No explicit sync call comes first: startMain's wait covers the sync at start, which
            // restores the pushed answers.
            assertEquals(5, answeredRows(3003));
            assertTrue(descriptions(c.get().findViewById(R.id.studyContainer)).contains("Intro to Logical Reasoning. 33% complete"));
        }
    }

    /** What "clear data" does: the database and preferences go, the process starts again. */
    private void clearAppData() throws Exception {
        // The open helper is closed and its singleton cleared before the file is deleted, so no
        // later call reuses a connection to the deleted database.
        CustomDatabaseHelper.getCustomDatabaseHelper(context).close();
        Field helper = CustomDatabaseHelper.class.getDeclaredField("cdHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        context.deleteDatabase("testmax2");
        // listFiles returns null when the directory does not exist, and that case is treated as no
        // files.
        File[] prefs = new File(context.getDataDir(), "shared_prefs").listFiles();
        for (File f : prefs == null ? new File[0] : prefs) {
            // Each preferences name is its file name without ".xml"; commit() clears
            // synchronously, before onCreate runs again.
            context.getSharedPreferences(f.getName().replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        ((MyApplication) context).onCreate();
    }

    // ---------------------------------------------------------------- helpers

    private String signIn() {
        // Registers with the password that the login test later reuses, then marks the user logged
        // in and turns off the phone-number need before the main screen starts.
        String email = TestSupport.registerNewUser(context, "secret1");
        SharedPreferenceUtility.setLoggedIn(context, true);
        IntroManager.setNeedsPNum(context, false);
        return email;
    }

    private ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen starts the content update and the sync itself; both static flags must be
        // clear before the tests read the database or the screen.
        TestSupport.waitLive("content update and sync", () -> !ContentUpdateManager.sIsCurrentlyUpdating && !ContentSyncManager.sIsCurrentlySyncing);
        return c;
    }

    private int count(String sql) {
        // The query must return one row with an integer first column, as a count(*) does; the
        // cursor is closed by try-with-resources.
        try (Cursor cur = DBUpdateUtil.getDBReader(context).rawQuery(sql, null)) {
            cur.moveToFirst();
            return cur.getInt(0);
        }
    }

    private int answeredRows(int catId) {
        // The category is passed as a bound argument and not pasted into the SQL.
        try (Cursor cur = DBUpdateUtil.getDBReader(context).rawQuery("SELECT count(*) FROM answered WHERE cat_id = ?", new String[]{String.valueOf(catId)})) {
            cur.moveToFirst();
            return cur.getInt(0);
        }
    }

    private static View oldCoursePage(MainActivity a) {
        // Returns the view of the first AssignmentFragment among the attached fragments, and fails
        // the test when there is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof AssignmentFragment) return f.getView();
        }
        throw new AssertionError("no old course page");
    }

    private static int currentPage(MainActivity a) {
        // The pager's current item is compared with MainAdapter's page position constants.
        return ((ViewPager) a.findViewById(R.id.main_pager)).getCurrentItem();
    }

    /** Opens a menu with its toolbar button, taps the entry, returns the class of the screen started (or null). */
    private static String openFromMenu(MainActivity a, int button, String entry) {
        // Taps the toolbar button, then idles so the menu dialog shows; the latest dialog must be
        // showing before the entry is tapped. It returns the next started activity's class name,
        // or null when none was started.
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        click(menu.getWindow().getDecorView(), entry);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Clicks the clickable view holding the text (null: the view itself). */
    private static void click(View root, String text) {
        // Text is often in a child of the clickable row, so the search climbs the parents from the
        // match to the first clickable view.
        View v = text == null ? root : find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        // Only shown views match, so texts on hidden pages or tabs are not found.
        if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out, false);
        return out;
    }

    private static List<String> descriptions(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out, true);
        return out;
    }

    private static void collect(View v, List<String> out, boolean descriptions) {
        if (!v.isShown()) return;
        // In description mode, the content description of every shown view is collected;
        // otherwise, only the text of shown TextViews is collected.
        CharSequence t = descriptions ? v.getContentDescription() : v instanceof TextView ? ((TextView) v).getText() : null;
        // Null and empty values are skipped; hidden subtrees were already left out by the isShown
        // check, and the result is in depth-first order.
        if (t != null && t.length() > 0) out.add(t.toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, descriptions);
        }
    }
}
