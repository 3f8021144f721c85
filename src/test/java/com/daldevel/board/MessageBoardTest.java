/*
 * Robolectric tests that drive the message board screens against a server whose per-user state is
 * kept in a JSON file on disk. Before each test, a new user is registered, the content update runs
 * to completion, and a content sync follows. Each test opens MessageBoardActivity, either directly
 * or from an intent that another screen recorded, with "id", "type" and "cat_id" extras. The list
 * loads asynchronously, so every read is preceded by a polling wait until the progress bar is gone
 * and every adapter row is laid out. Some tests change the JSON state file directly and then sync,
 * or read it to check what the app sent.
 */
package com.daldevel.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.MessageBoardActivity;
import com.daldevel.MyApplication;
import com.daldevel.NewMessageActivity;
import com.daldevel.R;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.TestSupport;
import com.daldevel.UserProfileActivity;
import com.daldevel.VideoPlayerActivity;
import com.daldevel.util.ContentSyncManager;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.database.PurchasesDBUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The message board as a signed-in user meets it: the inbox and search from the menu, the board of a
 * question (player) and of a video lecture, a thread with its replies, and posting, which only
 * full-course students may do (others are offered the store).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")   // tall enough for every row of these lists
public class MessageBoardTest {

    /**
     * Application context, set in signIn and used by every helper that starts activities or reads
     * preferences.
     */
    private Context ctx;
    /**
     * Email of the user registered for this test; its lower-case form is the key under "users" in
     * the server state file.
     */
    private String email;

    /** Signs a new user in and runs the content update and sync that the main screen starts with. */
    @Before
    public void signIn() {
        ctx = RuntimeEnvironment.getApplication();
        email = TestSupport.registerNewUser(ctx, "secret123");
        // A one-element array lets the completion callback flip a flag that the lambda can still
        // capture; waitFor polls it until the update reports done, and only then does the sync
        // run.
        boolean[] updated = {false};
        ContentUpdateManager.startUpdate(ctx, () -> updated[0] = true);
        TestSupport.waitFor("content update", () -> updated[0]);
        sync();
    }

    /**
     * Opens a question board with type "10" and checks both tab orders. The same two threads come
     * back in reverse order depending on which tab is active.
     */
    @Test
    public void questionBoardListsItsThreadsRecentAndActive() {
        // From the player: MessageBoardActivity.startActivity(this, questionId, "10", sectionId).
        MessageBoardActivity board = openBoard("300301", "10", "3003");
        assertEquals("Recent", text(board, R.id.inbox));
        assertEquals("Active", text(board, R.id.search));
        assertEquals(View.VISIBLE, board.findViewById(R.id.new_message).getVisibility());

        // Switching tabs reloads the list asynchronously, so the rows are only read after
        // waitLoaded confirms the new ones are laid out.
        board.findViewById(R.id.search).performClick();
        waitLoaded(board);
        // Most replies first.
        assertEquals(List.of("Why \"some ... are not\"?", "Diagramming tip"), rowTitles(board));
        // After the reply-count sort, row 0 is the thread with two replies; its author line
        // combines the name and the reply count.
        assertEquals("By Alex (2 Replies)", rowText(board, 0, R.id.replies));

        board.findViewById(R.id.inbox).performClick();
        waitLoaded(board);
        // Newest activity first: "Diagramming tip" was answered two days ago, the other five.
        assertEquals(List.of("Diagramming tip", "Why \"some ... are not\"?"), rowTitles(board));
    }

    /**
     * The video player shows a board icon whose drawable encodes the thread count; tapping it
     * records an intent for the lecture's board.
     */
    @Test
    public void videoScreenShowsTheBoardCountAndOpensTheVideoBoard() {
        Intent video = new Intent(ctx, VideoPlayerActivity.class)
                .putExtra("VIDEO_NAME", "Intro to LR - iPad.m4v")
                .putExtra("VIDEO_TITLE", "Intro to Logical Reasoning Video")
                .putExtra("VIDEO_CAT_ID", "2003")
                .putExtra("origin_activity", "ActionActivity");
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup();
        // The icon's drawable is swapped once the thread count arrives, so the check compares its
        // source resource id with the one getIconCountMessageBoard picks for a count of 1.
        android.widget.ImageView icon = player.get().findViewById(R.id.message_board);
        // MessageBoardStatus: the lecture has one thread.
        TestSupport.waitFor("thread count", () -> shadowOf(icon.getDrawable()).getCreatedFromResId()
                == com.daldevel.util.CommonUtils.getIconCountMessageBoard(1));

        icon.performClick();
        // Under Robolectric the click only records the intent, and reading it removes it from the
        // queue; open() then starts the board from that same intent.
        Intent next = shadowOf(player.get()).getNextStartedActivity();
        assertEquals("11", next.getStringExtra("type"));
        MessageBoardActivity board = open(next);
        assertEquals(1, rowTitles(board).size());
        // With one thread listed, the empty-question view must be hidden.
        assertEquals(View.GONE, board.findViewById(R.id.question_empty).getVisibility());
    }

    @Test
    public void aThreadOpensWithItsReplies() {
        // Row order depends on the default tab, so rows are found by title and never by a fixed
        // index.
        MessageBoardActivity board = openBoard("300301", "10", "3003");
        clickRow(board, rowTitles(board).indexOf("Why \"some ... are not\"?"));
        // A thread shows its opening post as row 0 followed by one row per reply, which gives 3
        // rows for a thread with 2 replies.
        waitRows(board, 3);

        assertEquals("ID #300301", text(board, R.id.title));
        assertEquals("I picked the answer that reversed the first statement. Why is that wrong?", rowText(board, 0, R.id.message));
        assertTrue(rowText(board, 1, R.id.message).startsWith("\"All A are B\" does not tell you"));
        assertEquals("That makes sense now, thank you!", rowText(board, 2, R.id.message));
        // In thread mode the reply input is shown and navigate_view is hidden; backToList relies
        // on the input container disappearing again.
        assertEquals(View.VISIBLE, board.findViewById(R.id.input_container).getVisibility());
        assertEquals(View.GONE, board.findViewById(R.id.navigate_view).getVisibility());

        // Back returns to the list.
        backToList(board);
        assertEquals(2, rowTitles(board).size());
    }

    @Test
    public void searchListsAnExamsSectionsAndQuestions() {
        // From the menu: MessageBoardActivity.startActivity(this, "0", TYPE_INBOX, "0").
        MessageBoardActivity inbox = openBoard("0", "12", "0");
        assertEquals("Inbox", text(inbox, R.id.inbox));
        assertEquals(View.GONE, inbox.findViewById(R.id.new_message).getVisibility());
        // A new user's inbox holds the introduction thread.
        assertEquals(List.of("Homework Question!"), rowTitles(inbox));

        inbox.findViewById(R.id.search).performClick();
        // The search tab first lists exams, and only exam rows have an examName view; checking it
        // on row 0 tells the exam list apart from the thread list still on screen.
        TestSupport.waitFor("exams", () -> rowCount(inbox) > 0 && recycler(inbox).getChildAt(0).findViewById(R.id.examName) != null);
        View juneExam = recycler(inbox).getChildAt(0);
        assertEquals("June 2007 ", ((TextView) juneExam.findViewById(R.id.examName)).getText().toString());
        // Tapping an exam expands its sections inside the same row, in the listViewSections group,
        // instead of opening a new list.
        juneExam.findViewById(R.id.main).performClick();
        TestSupport.waitFor("sections", () -> sectionsOf(inbox).getChildCount() == 4);
        assertEquals("Section 1 - Logical Reasoning", ((TextView) sectionsOf(inbox).getChildAt(0).findViewById(R.id.sectionName)).getText().toString());

        // The section's questions are not on the device: MessageBoardQuestionFetch brings them.
        sectionsOf(inbox).getChildAt(0).performClick();
        // Question rows have no examName view, so its absence, together with a count of 5, shows
        // the list has switched from exams to questions.
        TestSupport.waitFor("questions", () -> rowCount(inbox) == 5 && recycler(inbox).getChildAt(0).findViewById(R.id.examName) == null);
        assertEquals("Question 1", rowText(inbox, 0, R.id.title));

        clickRow(inbox, 0);
        // Tapping a question starts a new board for that question rather than changing this one;
        // the intent's extras carry its id, type and section id.
        Intent next = shadowOf(inbox).getNextStartedActivity();
        assertEquals("500101", next.getStringExtra("id"));
        assertEquals("10", next.getStringExtra("type"));
        assertEquals("5001", next.getStringExtra("cat_id"));
        MessageBoardActivity question = open(next);
        assertEquals(List.of("Contrapositive on the first question"), rowTitles(question));
    }

    @Test
    public void aStudentWithoutTheFullCourseIsOfferedTheStoreOnPosting() {
        // Posting requires the full course: the new-message button opens a dialog whose "Unlock"
        // button leads to the store.
        MessageBoardActivity board = openBoard("300301", "10", "3003");
        board.findViewById(R.id.new_message).performClick();
        clickInLatestDialog("Unlock");
        assertEquals(TestMaxStoreActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());

        // Replying inside a thread is gated in the same way as starting one.
        clickRow(board, rowTitles(board).indexOf("Diagramming tip"));
        waitRows(board, 2);
        replyBox(board).setText("Is the chain always the fastest way?");
        board.findViewById(R.id.submit).performClick();
        clickInLatestDialog("Unlock");
        assertEquals(TestMaxStoreActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        // Each gate starts exactly one activity, so once both store intents are taken, the queue
        // is empty.
        assertNull(shadowOf(board).getNextStartedActivity());
    }

    @Test
    public void aFullCourseStudentStartsAThreadAndTheReplyLandsUnderIt() throws Exception {
        // The purchase has to be in the local table before the board opens, so the board sees a
        // full-course student from the start.
        grantFullCourse();
        // A question nobody has discussed yet.
        MessageBoardActivity board = openBoard("300305", "10", "3003");
        // With no threads, the empty view is shown, and its start_discussion button opens
        // NewMessageActivity.
        assertEquals(View.VISIBLE, board.findViewById(R.id.question_empty).getVisibility());

        // New thread: no username yet, so the profile asks for one first.
        board.findViewById(R.id.start_discussion).performClick();
        Intent compose = shadowOf(board).getNextStartedActivity();
        assertEquals(NewMessageActivity.class.getName(), compose.getComponent().getClassName());
        ActivityController<NewMessageActivity> newMessage = Robolectric.buildActivity(NewMessageActivity.class, compose).setup();
        ((EditText) newMessage.get().findViewById(R.id.subject)).setText("Chains");
        ((EditText) newMessage.get().findViewById(R.id.message)).setText("How long can a chain get?");
        newMessage.get().findViewById(R.id.submit).performClick();
        // The first submit is refused because there is no username; the dialog's "Okay" leads to
        // the profile screen.
        clickInLatestDialog("Okay");
        Intent profile = shadowOf(newMessage.get()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Characters 5 to 12 of the email make the username differ between registered users; this
        // needs an email at least 13 characters long.
        String username = "chain_" + email.substring(5, 13);
        try (ActivityController<UserProfileActivity> p = Robolectric.buildActivity(UserProfileActivity.class, profile).setup()) {
            ((EditText) p.get().findViewById(R.id.username)).setText(username);
            // Pausing and stopping the profile is what saves the username, and the save finishes
            // asynchronously, so the test polls the stored preference.
            p.pause().stop();
            TestSupport.waitFor("username saved", () -> username.equals(com.daldevel.util.SharedPreferenceUtility.getUserName(ctx)));
        }

        // The second submit posts the thread; success is signalled by the activity finishing with
        // RESULT_OK.
        newMessage.get().findViewById(R.id.submit).performClick();
        TestSupport.waitFor("posted", () -> newMessage.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(newMessage.get()).getResultCode());
        // Robolectric does not route the result back by itself; receiveResult hands it to the
        // board as onActivityResult would, and the board then reloads its list.
        shadowOf(board).receiveResult(compose, Activity.RESULT_OK, null);
        waitRows(board, 1);
        assertEquals(List.of("Chains"), rowTitles(board));
        assertEquals("By " + username + " (0 Replies)", rowText(board, 0, R.id.replies));

        // Reply.
        clickRow(board, 0);
        waitRows(board, 1);
        replyBox(board).setText("Answering myself: as long as the rules allow.");
        board.findViewById(R.id.submit).performClick();
        waitRows(board, 2);
        assertEquals("Answering myself: as long as the rules allow.", rowText(board, 1, R.id.message));
        assertEquals(3, recycler(board).getAdapter().getItemViewType(1));   // shown as the user's own
        // A reply that was sent clears the input box.
        assertEquals("", replyBox(board).getText().toString());

        // The server keeps it under that thread: the list shows one reply on it.
        backToList(board);
        assertEquals(List.of("Chains"), rowTitles(board));
        assertEquals("By " + username + " (1 Replies)", rowText(board, 0, R.id.replies));
    }

    @Test
    public void aVisitOfAMinuteOrMoreIsLoggedAsTheLastActivePlace() throws Exception {
        // The controller is built directly, not through open(), so the test can later pause this
        // exact activity.
        ActivityController<MessageBoardActivity> board = Robolectric.buildActivity(MessageBoardActivity.class,
                new Intent(ctx, MessageBoardActivity.class).putExtra("id", "300301").putExtra("type", "10").putExtra("cat_id", "3003")).setup();
        waitLoaded(board.get());
        // A minute on the board (the real clock runs under Robolectric): the visit started 61 s ago.
        java.lang.reflect.Field start = MessageBoardActivity.class.getDeclaredField("mTimeStart");
        start.setAccessible(true);
        start.set(board.get(), new java.util.Date(System.currentTimeMillis() - 61_000));
        // Pausing the activity is what sends the log; it reaches the server asynchronously, so the
        // test polls the state file.
        board.pause();
        TestSupport.waitFor("log", () -> lastActiveLogs().size() > 0);
        JsonObject event = lastActiveLogs().get(0);
        assertEquals(7, event.get("event_id").getAsInt());   // message board
        // action_id and menu_id match the intent's cat_id 3003 and type 10.
        assertEquals(3003, event.get("action_id").getAsInt());
        assertEquals(10, event.get("menu_id").getAsInt());
    }

    // ------------------------------------------------------------------ helpers

    /** The last-active events (Log action 15) the stand-in server holds for this user. */
    private List<JsonObject> lastActiveLogs() {
        // Reads the state file, selects this user by lower-case email, and collects the "obj" of
        // each log whose action is 15. A user without "logs" gives an empty list, and a read
        // failure becomes an AssertionError so that the test fails.
        List<JsonObject> out = new ArrayList<>();
        try {
            JsonObject user = new Gson().fromJson(Files.readString(stateFile()), JsonObject.class)
                    .getAsJsonObject("users").getAsJsonObject(email.toLowerCase());
            if (user.has("logs")) {
                for (com.google.gson.JsonElement log : user.getAsJsonArray("logs")) {
                    if (log.getAsJsonObject().get("action").getAsInt() == 15) {
                        out.add(log.getAsJsonObject().getAsJsonObject("obj"));
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    private static Path stateFile() {
        // STUB_RUN_DIR, when set, locates the server's run directory; otherwise the relative
        // default path resolves against the working directory.
        String dir = System.getenv("STUB_RUN_DIR");
        return Paths.get(dir != null ? dir : "stubs/server/run", "state.json");
    }

    private void sync() {
        // The sync runs asynchronously; waiting until ContentSyncManager clears its static syncing
        // flag means the local tables are already filled.
        MyApplication.syncUserContentGet(ctx);
        TestSupport.waitFor("sync", () -> !ContentSyncManager.sIsCurrentlySyncing);
    }

    /**
     * Billing is always unpaid: the test gives the user the full course (package 1) in the stand-in
     * server's state file, and the app's sync stores it in the purchases table.
     */
    private void grantFullCourse() throws Exception {
        Path state = stateFile();
        JsonObject data = new Gson().fromJson(Files.readString(state), JsonObject.class);
        JsonArray purchases = new JsonArray();
        purchases.add(1);
        data.getAsJsonObject("users").getAsJsonObject(email.toLowerCase()).add("purchases", purchases);
        // The new JSON goes to a sibling temp file first and then replaces state.json in an atomic
        // move, so the server never reads a half-written file. Being in the same directory keeps
        // the move on one filesystem.
        Path tmp = state.resolveSibling("state.json.test");
        Files.writeString(tmp, new Gson().toJson(data), StandardCharsets.UTF_8);
        Files.move(tmp, state, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        // The sync then stores the server's purchases locally, and the assertion checks that the
        // purchases table now reports a full-course student.
        sync();
        assertTrue(PurchasesDBUtil.isFullCourseStudent(ctx, false));
    }

    private MessageBoardActivity openBoard(String id, String type, String catId) {
        return open(new Intent(ctx, MessageBoardActivity.class)
                .putExtra("id", id).putExtra("type", type).putExtra("cat_id", catId));
    }

    private MessageBoardActivity open(Intent intent) {
        // setup() runs create, start and resume; the returned board is already waiting on its
        // first list request.
        MessageBoardActivity board = Robolectric.buildActivity(MessageBoardActivity.class, intent).setup().get();
        waitLoaded(board);
        return board;
    }

    private static void backToList(MessageBoardActivity board) {
        // Passing null as the view works because the test expects onClickBack to act the same
        // without one; list mode is detected by the reply input container leaving the view tree.
        board.onClickBack(null);
        TestSupport.waitFor("the list", () -> board.findViewById(R.id.input_container) == null);
        waitLoaded(board);
    }

    private static void waitRows(Activity a, int n) {
        // Both the adapter count and the laid-out children must equal n; the adapter alone can
        // reach n before layout, when getChildAt would still return null.
        TestSupport.waitFor(n + " rows", () -> rowCount(a) == n && recycler(a).getChildCount() == n);
    }

    /** Waits until the list's request has answered and its rows are laid out. */
    private static void waitLoaded(Activity a) {
        // An empty list counts as loaded only when the empty-question view is shown, so a list
        // that has not answered yet is not mistaken for an empty one. Child count can match the
        // item count because the tall screen configuration lays out every row.
        TestSupport.waitFor("rows", () -> a.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && recycler(a).getChildCount() == rowCount(a)
                && (rowCount(a) > 0 || a.findViewById(R.id.question_empty).getVisibility() == View.VISIBLE));
    }

    private static RecyclerView recycler(Activity a) {
        return a.findViewById(R.id.recycler);
    }

    private static int rowCount(Activity a) {
        RecyclerView r = recycler(a);
        // Returns 0 while the recycler or its adapter is not yet in place, so polling lambdas can
        // call it safely during loading.
        return r == null || r.getAdapter() == null ? 0 : r.getAdapter().getItemCount();
    }

    private static List<String> rowTitles(Activity a) {
        List<String> out = new ArrayList<>();
        // Titles are read from the laid-out children, not from the adapter, so this only sees rows
        // on screen.
        for (int i = 0; i < recycler(a).getChildCount(); i++) {
            out.add(((TextView) recycler(a).getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    private static String rowText(Activity a, int row, int id) {
        return ((TextView) recycler(a).getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void clickRow(Activity a, int row) {
        recycler(a).getChildAt(row).findViewById(R.id.main).performClick();
        // Idling the main looper runs work that the click posted, such as a fragment switch or an
        // intent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ViewGroup sectionsOf(Activity a) {
        return recycler(a).getChildAt(0).findViewById(R.id.listViewSections);
    }

    private static EditText replyBox(Activity a) {
        return a.findViewById(R.id.input_container).findViewById(R.id.message);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void clickInLatestDialog(String label) {
        // Idling first lets a dialog requested by the previous click actually appear; after the
        // click, idling again runs the button's handler.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no pop-up", dialog);
        assertTrue(dialog.isShowing());
        View button = findText(dialog.getWindow().getDecorView(), label);
        assertNotNull("no \"" + label + "\" in the pop-up", button);
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View findText(View v, String label) {
        // A depth-first search that returns the first TextView whose text matches the label
        // exactly, or null when nothing matches.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = findText(((ViewGroup) v).getChildAt(i), label);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
