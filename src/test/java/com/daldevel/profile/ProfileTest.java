/*
 * Tests of the profile screen, the exam-date picker, the menu dialog and the analytics screen,
 * each run for a newly registered user. The tests click through screens and popups (ShadowDialog's
 * latest dialog) and hand activity results back with receiveResult. They then check three stores:
 * shared preferences, the local database, and the server's user record read by serverUser.
 * Asynchronous saves and loads are awaited with waitFor before any assertion. Some tests insert
 * rows straight into answered, flashcard_answered or lecture_progress to set up progress.
 */
package com.daldevel.profile;

import static com.daldevel.TestSupport.clickText;
import static com.daldevel.TestSupport.findText;
import static com.daldevel.TestSupport.serverUser;
import static com.daldevel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.AnalyticsActivity;
import com.daldevel.ExamDateSelectionActivity;
import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.UserProfileActivity;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DBUpdateUtil;
import com.daldevel.util.database.TestDatesDbUtil;
import com.daldevel.view.MenuDialog;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/** The profile, its progress resets, the exam date and the menu's analytics. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private Application app;
    private String email;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // A new account before every test, so server settings written by one test are never read
        // by another.
        email = TestSupport.registerNewUser(app, "secret1");
    }

    @Test
    public void profileShowsTheUserAndSendsUsernameNotificationsAndPhoto() throws Exception {
        ActivityController<UserProfileActivity> c = Robolectric.buildActivity(UserProfileActivity.class).setup();
        UserProfileActivity profile = c.get();
        assertEquals(email, ((TextView) profile.findViewById(R.id.email)).getText().toString());

        // nanoTime modulo 100000 adds at most five digits, giving a new name on most runs, so it
        // is not refused as already taken.
        String username = "reader" + System.nanoTime() % 100000;
        ((EditText) profile.findViewById(R.id.username)).setText(username);
        SwitchCompat notifications = profile.findViewById(R.id.notification);
        // The switch state after the single click below; the server's mb_notifications must equal
        // it.
        boolean wanted = !notifications.isChecked();
        notifications.performClick();

        // A photo from the camera: the permissions asked for are declared, the picture comes back as the capture result and is uploaded.
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // Only camera and write storage are granted; read storage is declared but left ungranted
        // here.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.avatar).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.upload_dp_camera));
        // The capture intent the camera option started. It is answered with a 64x48 bitmap, filled
        // with one colour, under the "data" extra.
        Intent capture = shadowOf(profile).getNextStartedActivity();
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The upload runs in the background; the test waits until preferences hold the photo's
        // address or path.
        waitFor("the uploaded photo's address", () -> SharedPreferenceUtility.getImageURLOrPath(app) != null);

        // pause before stop, the order the lifecycle requires.
        c.pause().stop();   // the username is sent when the screen stops
        waitFor("the username saved", () -> username.equals(SharedPreferenceUtility.getUserName(app)));

        JSONObject user = serverUser(email);
        assertEquals(username, user.getString("username"));
        assertEquals(wanted, user.getJSONObject("settings").getBoolean("mb_notifications"));
        // The stored address must end with the photo value the server recorded for the user.
        assertTrue(SharedPreferenceUtility.getImageURLOrPath(app).endsWith(user.getString("photo")));
    }

    @Test
    public void aTakenOrInvalidUsernameIsRefusedWithAMessage() {
        // One name the server already has and one containing a space; both must bring the same
        // toast and leave the username unsaved.
        for (String name : new String[]{"Jordan", "lsat fan"}) {
            // Cleared on each pass, so the toast checked belongs to this name and not to the
            // previous one.
            ShadowToast.reset();
            ActivityController<UserProfileActivity> c = Robolectric.buildActivity(UserProfileActivity.class).setup();
            ((EditText) c.get().findViewById(R.id.username)).setText(name);
            c.pause().stop();
            waitFor("the refusal of " + name, () -> "The username you requested is already taken.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("", SharedPreferenceUtility.getUserName(app));
        }
    }

    @Test
    public void extraTimeSubmitsThePercentageThePopupShows() {
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        View extraTime = profile.findViewById(R.id.accommodationTimerLayout);
        extraTime.performClick();
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickText(popup, app.getString(R.string.submit));   // untouched: the 0% shown
        assertEquals(0, SharedPreferenceUtility.getAccommodationTimerValue(app));

        extraTime.performClick();
        // Five taps on add and a submit store 25, so each tap adds 5. The later subtract is
        // cancelled, so the reopened popup still shows 25% rather than 20%.
        for (int i = 0; i < 5; i++) popup.findViewById(R.id.accommodationMultiplierAdd).performClick();
        clickText(popup, app.getString(R.string.submit));
        extraTime.performClick();
        popup.findViewById(R.id.accommodationMultiplierSubtract).performClick();
        clickText(popup, app.getString(R.string.cancel));
        extraTime.performClick();
        assertNotNull(findText(popup, "25%"));
        clickText(popup, app.getString(R.string.submit));
        assertEquals(25, SharedPreferenceUtility.getAccommodationTimerValue(app));
        assertEquals("25% Extra Time", ((TextView) profile.findViewById(R.id.accommodationTimerAdd)).getText().toString());
    }

    @Test
    public void aFutureExamLeavesTheOpenProfileWithoutADate() {
        // The stored yyyy-MM-dd value must show in the abbreviated month-day-year form below.
        SharedPreferenceUtility.setExamDate(app, "2027-06-12");   // chosen before
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        TextView examDate = profile.findViewById(R.id.exam_date);
        waitFor("the chosen date", () -> "Jun 12, 2027".contentEquals(examDate.getText()));

        examDate.performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        ExamDateSelectionActivity picker = Robolectric.buildActivity(ExamDateSelectionActivity.class, pick).setup().get();
        // Choosing a future exam stores FUTURE_EXAM_DATE at once, before any result reaches the
        // profile.
        clickText(picker.getWindow().getDecorView(), app.getString(R.string.future_exam));
        assertEquals(ExamDateSelectionActivity.FUTURE_EXAM_DATE, SharedPreferenceUtility.getExamDate(app));
        // The picker's own result intent is delivered to the profile, which then shows Not Set.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor("no date shown", () -> "Not Set".contentEquals(examDate.getText()));
    }

    @Test
    public void aResetRemovesOnlyItsKindOfProgress() {
        SQLiteDatabase db = DBUpdateUtil.getDBWriter(app);
        String ts = Utility.getGMTTimestamp();
        // Ids follow the answer helper below: 300301 times 10 plus 1 for A gives 3003011, and
        // cat_id is 300301/100 = 3003. Each of the three tables gets one row.
        db.execSQL("INSERT INTO answered (answer_id, cat_id, q_id, session_id, timestamp) VALUES (?, ?, ?, ?, ?)",
                new Object[]{3003011, 3003, 300301, 1, ts});
        db.execSQL("INSERT INTO flashcard_answered (id, answer, timestamp) VALUES (?, ?, ?)", new Object[]{400301, "1", ts});
        db.execSQL("INSERT INTO lecture_progress (lecture_name, course_id, progress, duration, updated_ts) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"Intro", 10, 30, 100, ts});

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // The answer reset is confirmed in its popup; only answered may empty, while the other two
        // tables keep their row.
        profile.findViewById(R.id.clear_history).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.reset));
        waitFor("answers cleared", () -> rows(db, "answered") == 0);
        assertEquals(1, rows(db, "flashcard_answered"));
        assertEquals(1, rows(db, "lecture_progress"));

        // The lecture reset must empty lecture_progress and still leave the flashcard row.
        profile.findViewById(R.id.clear_lecture_progress).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.reset));
        waitFor("lecture progress cleared", () -> rows(db, "lecture_progress") == 0);
        assertEquals(1, rows(db, "flashcard_answered"));
    }

    @Test
    public void aChosenExamDateIsSentAndTheMenuCountsTheDaysLeft() throws Exception {
        ArrayList<String> dates = TestDatesDbUtil.getDates(app, 10, false);
        // yyyy-MM-dd strings sort in date order, so index 0 is the earliest date returned.
        dates.sort(String::compareTo);
        String date = dates.get(0);
        String[] ymd = date.split("-");
        ExamDateSelectionActivity picker = Robolectric.buildActivity(ExamDateSelectionActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // Circles are found by content description in the form "Mon D, YYYY". A month part of "06"
        // becomes 6 and selects MONTHS[5]. The day part is used exactly as stored.
        picker.getWindow().getDecorView().findViewsWithText(found,
                Utility.MONTHS[Integer.parseInt(ymd[1]) - 1] + " " + ymd[2] + ", " + ymd[0], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        // The preference is set as soon as the circle is clicked; only the server copy is awaited.
        assertEquals(date, SharedPreferenceUtility.getExamDate(app));
        waitFor("the date on the server", () -> {
            try {
                JSONObject settings = serverUser(email).optJSONObject("settings");
                return settings != null && date.equals(settings.optString("test_date"));
            } catch (Exception e) {
                // serverUser throws checked exceptions, which the lambda cannot throw, so they are
                // rethrown as AssertionError.
                throw new AssertionError(e);
            }
        });

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuDialog menu = new MenuDialog(main);
        menu.show();
        // Rounds up whole days: a date 36 hours away gives 1.5, so 2 DAYS. Only exactly 1 uses the
        // singular label.
        long days = (long) Math.ceil((new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime()
                - new Date().getTime()) / 86_400_000.0);
        TextView daysLeft = menu.findViewById(R.id.days_left);
        waitFor("the days left", () -> daysLeft.getText().length() > 0);
        assertEquals(days + (days == 1 ? " DAY" : " DAYS"), daysLeft.getText().toString());

        // a stored date in another form reads as not set
        SharedPreferenceUtility.setExamDate(app, "06/14/2027");
        // A new dialog is built after the stored date changes, since the first dialog has already
        // filled its label.
        MenuDialog again = new MenuDialog(main);
        again.show();
        TextView unset = again.findViewById(R.id.days_left);
        waitFor("the date shown as not set", () -> String.valueOf(unset.getContentDescription()).startsWith("Your target exam date is not set"));
        // With no readable date, the label has empty text and only its content description
        // explains it.
        assertEquals("", unset.getText().toString());
    }

    /** Sabbath dates on, the picker lists each date once, also after the start's content update has read the dates again. */
    @Test
    public void withSabbathOnEachExamDateIsListedOnceAfterTheContentUpdate() {
        ExamDateSelectionActivity first = Robolectric.buildActivity(ExamDateSelectionActivity.class).setup().get();
        ((SwitchCompat) first.findViewById(R.id.sabbathToggleButton)).setChecked(true);
        boolean[] updated = {false};
        // The callback sets the flag once the update finishes, and the wait below polls that flag.
        ContentUpdateManager.startUpdate(app, () -> updated[0] = true);   // as the main screen does at start
        waitFor("the content update", () -> updated[0]);

        ExamDateSelectionActivity picker = Robolectric.buildActivity(ExamDateSelectionActivity.class).setup().get();
        assertTrue(((SwitchCompat) picker.findViewById(R.id.sabbathToggleButton)).isChecked());
        ArrayList<String> shown = new ArrayList<>();
        dateCircles(picker.findViewById(R.id.examDateList), shown);
        // More than one date makes the duplicate check meaningful; a HashSet the same size as the
        // list means no date repeats.
        assertTrue(shown.toString(), shown.size() > 1);
        assertEquals(shown.toString(), new HashSet<>(shown).size(), shown.size());
    }

    /** The full dates the exam-date circles under v read out. */
    private static void dateCircles(View v, ArrayList<String> out) {
        // Every view under v that has a content description is collected, each parent before its
        // children.
        if (v.getContentDescription() != null) out.add(v.getContentDescription().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dateCircles(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theMenuShowsEachSectionsShareOfCorrectAnswersAndOpensItsAnalytics() {
        SQLiteDatabase db = DBUpdateUtil.getDBWriter(app);
        // Logical Reasoning: 140101 right (its answer is "ABCDE"[id % 5] = B), 140102 wrong; Logic Games: 330101 right.
        answer(db, 140101, 'B');
        answer(db, 140102, 'A');
        // Logical Reasoning ends at 1 of 2 answers right (50%), Logic Games at 1 of 1 (100%), and
        // Reading Comp has no answers (0%).
        answer(db, 330101, 'B');

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuDialog menu = new MenuDialog(main);
        menu.show();
        View drawer = menu.getWindow().getDecorView();
        // The figures fill in after the dialog shows; once 50% appears, the other two are checked
        // without waiting.
        waitFor("the figures", () -> findText(drawer, "50%") != null);
        assertNotNull("Logic Games", findText(drawer, "100%"));
        assertNotNull("Reading Comp", findText(drawer, "0%"));

        clickText(drawer, app.getString(R.string.logical_reasoning));
        // Tapping the Logical Reasoning entry must start AnalyticsActivity.
        Intent analytics = shadowOf(main).getNextStartedActivity();
        assertEquals(AnalyticsActivity.class.getName(), analytics.getComponent().getClassName());
        AnalyticsActivity screen = Robolectric.buildActivity(AnalyticsActivity.class, analytics).setup().get();
        RecyclerView list = screen.findViewById(R.id.analytics_list);
        waitFor("the section's categories", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Row 1 is created and bound by hand, so its text can be checked before the list lays out
        // any children.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(1));
        adapter.bindViewHolder(row, 1);   // rows by name: Must Be True, Sufficient and Necessary, Weaken
        assertNotNull(findText(row.itemView, "Sufficient and Necessary"));
        // Both answered questions fall in this category, so it shows 1/2.
        assertNotNull("one right of two answered", findText(row.itemView, "1/2"));
        // The list itself must also lay out all three rows.
        waitFor("the three rows laid out in the list", () -> list.getChildCount() == 3);
    }

    /**
     * answer_id is the question id times 10 plus the letter's place (A=1 to E=5), and cat_id is
     * the id divided by 100. For example, 140102 with A gives 1401021 in category 1401.
     */
    private static void answer(SQLiteDatabase db, int questionId, char letter) {
        db.execSQL("INSERT INTO answered (answer_id, cat_id, q_id, session_id, timestamp) VALUES (?, ?, ?, ?, ?)",
                new Object[]{questionId * 10 + (letter - 'A' + 1), questionId / 100, questionId, 1, Utility.getGMTTimestamp()});
    }

    /**
     * Counts every row in the table.
     */
    private static long rows(SQLiteDatabase db, String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }
}
