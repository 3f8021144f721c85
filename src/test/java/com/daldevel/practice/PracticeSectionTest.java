/*
 * Tests practising a section from a course item's card: opening the player, answering in study and
 * test modes, saving and pushing the results, and reopening them. Native graphics mode gives real
 * text layout, so the drag in highlight() lands on characters. Each test starts from freshProcess
 * and signs in. Tests that need the timer install their own TestScheduler, and tearDown resets the
 * Rx hooks after every test. The package-visible helpers optionId() and onScreen() are also used
 * by FullExamTest.
 */
package com.daldevel.practice;

import static com.daldevel.practice.PracticeSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.daldevel.ActionActivity;
import com.daldevel.MCQReviewActivity;
import com.daldevel.R;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.TestSupport;
import com.daldevel.section_intro.helper.RegistrationManager;
import com.daldevel.section_mcq_lsac.activities.McqLsacActivity;
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel;
import com.daldevel.util.SharedPreferenceUtility;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Practising a section from a course item: ActionActivity -> McqLsacActivity -> section review. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text layout: the highlighter maps touch positions to characters
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PracticeSectionTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() throws Exception {
        freshProcess(ctx);
    }

    @After
    public void tearDown() {
        // Clears any scheduler handler a test installed. For tests that set none, this changes
        // nothing.
        RxJavaPlugins.reset();
    }

    /** Course item "Intro to Logical Reasoning" (menu 3): its second card is the practice section 3003. */
    private ActivityController<ActionActivity> openIntroToLR() {
        ActivityController<ActionActivity> action = Robolectric.buildActivity(ActionActivity.class, courseItem(ctx, 3)).setup();
        idle();
        return action;
    }

    /**
     * Fails unless the card's head is fully visible. It taps the card, waits until its Start
     * button is fully on screen, taps Start, and returns the McqLsacActivity intent that was
     * started.
     */
    private Intent startCard(ActionActivity action, int card) {
        View view = action.findViewById(card);
        assertTrue("the card's head is off screen", onScreen(view));
        view.performClick();
        TestSupport.waitFor("the card's Start on screen", () -> onScreen(view.findViewById(R.id.button_start)));
        view.findViewById(R.id.button_start).performClick();
        return nextStarted(action, McqLsacActivity.class);   // an exam's part downloads the exam's package first
    }

    /**
     * The strip shows 1-based numbers, so index 0 is the label "1". The idle lets the confirm
     * dialog appear before "Yes" is tapped, and the wait ends once the model holds the letter. No
     * clock moves here, since study mode stays on the question.
     */
    private static void answerInStudyMode(McqLsacActivity player, int index, String letter) {
        tapText(player.findViewById(R.id.recyclerNavigationContainer), String.valueOf(index + 1));
        currentQuestion(player).findViewById(optionId(player, letter)).performClick();
        idle();
        tapPopUp("Yes");
        TestSupport.waitLive("answer " + letter, () -> letter.equals(model(player).getQuestionInView().getSelectedLetter()));
    }

    /**
     * Looks the id up by name: "B" gives optionBContainer. getIdentifier returns 0 when no such id
     * exists.
     */
    static int optionId(McqLsacActivity player, String letter) {
        return player.getResources().getIdentifier("option" + letter + "Container", "id", player.getPackageName());
    }

    /** The whole view lies in the window, so a user sees and can tap it. */
    static boolean onScreen(View v) {
        Rect r = new Rect();
        // isShown also needs every ancestor to be visible. getGlobalVisibleRect gives the clipped
        // visible part, so a 100 px view with 20 px cut off gives a height of 80 and fails.
        return v.isShown() && v.getGlobalVisibleRect(r) && r.height() == v.getHeight() && r.width() == v.getWidth();
    }

    /** Long press, then a drag over the text, as the highlighter takes it. */
    private static void highlight(View text, float fromX, float toX) {
        // The long click starts the gesture, so no ACTION_DOWN is sent. The moves and the up are
        // 50 ms apart at a fixed y, one third of the view's height, so the drag runs along one
        // horizontal line.
        text.performLongClick();
        long t = SystemClock.uptimeMillis();
        float y = text.getHeight() / 3f;
        text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, fromX, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    @Test
    public void practisedSectionIsSavedPushedReviewedAndBackAfterReinstall() throws Exception {
        // The email is kept to read what was pushed and to log in again after the reinstall.
        String email = signIn(ctx);
        ActivityController<ActionActivity> action = openIntroToLR();
        Intent start = startCard(action.get(), R.id.card2);
        // Installed after startCard but before the player is built, so the timer the player
        // creates during setup runs on this clock.
        TestScheduler clock = new TestScheduler();   // the player's timer runs on Rx's computation scheduler
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        ActivityController<McqLsacActivity> controller = Robolectric.buildActivity(McqLsacActivity.class, start).setup();
        clock.triggerActions();
        McqLsacActivity player = controller.get();
        waitForQuestion(player);
        McqLsacViewModel model = model(player);
        assertEquals(McqLsacViewModel.StudyModes.studyMode, model.getMStudyMode());
        assertEquals("Question 1", ((android.widget.TextView) player.findViewById(R.id.subtitleText)).getText().toString());
        // Three one-second ticks before the first answer give the "0:03" on screen and the stored
        // time of 3 for question 300301.
        for (int i = 0; i < 3; i++) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            idle();
        }
        assertEquals("0:03", ((android.widget.TextView) player.findViewById(R.id.timerBar)).getText().toString());

        // question 1: highlight part of it, star it, answer B (correct)
        View questionText = currentQuestion(player).findViewById(R.id.questionText);
        // Drags from x=5 to 5 px short of the right edge, so the highlighted range is not empty.
        highlight(questionText, 5, questionText.getWidth() - 5);
        String highlights = model.getQuestionInView().getHighlightJSON();
        // Accepts exactly one entry of type 2, with any start and a length of at least 1.
        assertTrue(highlights, highlights.matches("\\[\\{\"type\":2,\"start\":\\d+,\"length\":[1-9]\\d*}]"));
        player.findViewById(R.id.btn_star).performClick();
        answerInStudyMode(player, 0, "B");
        // question 2: flag it, strike out A, answer C (correct)
        tapText(player.findViewById(R.id.recyclerNavigationContainer), "2");
        currentQuestion(player).findViewById(R.id.flagButton).performClick();
        currentQuestion(player).findViewById(R.id.eliminateAButton).performClick();
        assertTrue(model.getQuestionInView().getAnswers().get("A").isEliminated());
        answerInStudyMode(player, 1, "C");
        // questions 3-5: A (wrong, wrong, correct)
        answerInStudyMode(player, 2, "A");
        answerInStudyMode(player, 3, "A");
        answerInStudyMode(player, 4, "A");

        assertNotNull(findText(popUp().getWindow().getDecorView(), "Section Complete!"));   // every question answered
        tapPopUp("Exit");
        assertTrue(player.isFinishing());
        Intent result = shadowOf(player).getResultIntent();
        assertTrue(result.getBooleanExtra("OPEN_REVIEW", false));
        controller.pause().stop().destroy();   // the ViewModel is cleared: highlights saved, content pushed

        // Like the queries below, these must run after destroy, since saving happens when the
        // ViewModel is cleared.
        assertEquals(5, count(ctx, "select count(*) from answered where cat_id = 3003 and session_id = 1"));
        // count() returns the value the query selects, so this compares the stored time with the 3
        // seconds ticked before the first answer.
        assertEquals(3, count(ctx, "select time from answered_time where q_id = 300301 and session_id = 1"));
        assertEquals(1, count(ctx, "select count(*) from flagged where q_id = 300302 and flagged = 1"));
        assertEquals(1, count(ctx, "select count(*) from starred_question where id = 300301"));
        assertEquals(1, count(ctx, "select count(*) from highlights_bridge where content_id = 300301 and content_type = 'q' and session_id = 1"));
        assertTrue(count(ctx, "select count(*) from mc_highlights") > 0);

        // the section returns OPEN_REVIEW and the action screen opens the section review
        shadowOf(action.get()).receiveResult(start, shadowOf(player).getResultCode(), result);
        Intent review = nextStarted(action.get(), MCQReviewActivity.class);
        MCQReviewActivity reviewScreen = start(MCQReviewActivity.class, review);
        // B, C and the last A are right and the third and fourth answers are wrong, which gives
        // 3/5.
        TestSupport.waitLive("the section's score", () -> findText(screen(reviewScreen), "3/5 Correct") != null);

        // pushed to the server (ContentSyncPush)
        TestSupport.waitFor("the push", () -> pushed(email).getAsJsonArray("bridges") != null);
        JsonObject server = pushed(email);
        // The pushed arrays match the rows checked above: 5 answers, a time of 3, question 300302
        // flagged, and the highlight bridge for 300301.
        assertEquals(5, server.getAsJsonArray("answered").size());
        assertEquals(3, server.getAsJsonArray("times").get(0).getAsJsonObject().get("time").getAsInt());
        assertEquals(300302, server.getAsJsonArray("flagged").get(0).getAsJsonObject().get("q_id").getAsInt());
        assertEquals(300301, server.getAsJsonArray("bridges").get(0).getAsJsonObject().get("content_id").getAsInt());

        // a new install of the app: the user logs in (its answers come with the login), the main
        // screen syncs, and the section review shows them again
        reinstall(ctx);
        // The reinstall leaves no answers, so the 5 found later can only come from the login and
        // the sync.
        assertEquals(0, count(ctx, "select count(*) from answered"));
        RegistrationManager.attemptToLogin(ctx, email, "secret123");
        // A user id above 0 means the login has finished and stored the account.
        TestSupport.waitFor("login", () -> SharedPreferenceUtility.getUserId(ctx) > 0);
        syncAsMainScreen(ctx);
        assertEquals(5, count(ctx, "select count(*) from answered where cat_id = 3003 and session_id = 1"));
        ActionActivity again = openIntroToLR().get();
        // After the card is opened, its other button starts the section review instead of the
        // player.
        again.findViewById(R.id.card2).performClick();
        again.findViewById(R.id.card2).findViewById(R.id.button_other).performClick();
        MCQReviewActivity reviewAgain = start(MCQReviewActivity.class, nextStarted(again, MCQReviewActivity.class));
        TestSupport.waitLive("the section's score after the reinstall", () -> findText(screen(reviewAgain), "3/5 Correct") != null);
    }

    @Test
    public void studyModeAsksBeforeItRevealsTheAnswer() {
        signIn(ctx);
        ActivityController<ActionActivity> action = openIntroToLR();
        Intent start = startCard(action.get(), R.id.card2);
        TestScheduler clock = new TestScheduler();   // the player's clock: the move after an answer waits 250 ms on it
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        McqLsacActivity player = Robolectric.buildActivity(McqLsacActivity.class, start).setup().get();
        clock.triggerActions();
        waitForQuestion(player);
        McqLsacViewModel model = model(player);

        // Option D of the first question in study mode asks for confirmation before anything is
        // recorded.
        currentQuestion(player).findViewById(R.id.optionDContainer).performClick();
        idle();
        assertNotNull(findText(popUp().getWindow().getDecorView(), "Choose answer D?"));
        tapPopUp("Cancel");
        // After Cancel nothing is selected and no explanation is shown, in either the found views
        // or the gathered texts.
        assertEquals("", model.getQuestionInView().getSelectedLetter());
        assertTrue(findText(currentQuestion(player), "Explanation") == null
                && !texts(currentQuestion(player)).toString().contains("Explanation"));

        currentQuestion(player).findViewById(R.id.optionDContainer).performClick();
        idle();
        tapPopUp("Yes");
        // 300 ms runs past the player's wait after an answer.
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS);
        idle();
        assertEquals("D", model.getQuestionInView().getSelectedLetter());
        // twoToOneMap maps the position in view to a question index. 0 means the player is still
        // on the first question.
        assertEquals(0, (int) model.getTwoToOneMap().get(model.getPositionInView()));  // study mode stays on the question
        assertTrue(texts(currentQuestion(player)).toString().contains("Explanation"));   // revealed with explanations
        // Once answered, option A has no click listener, so the answer can't be changed.
        assertFalse(currentQuestion(player).findViewById(R.id.optionAContainer).hasOnClickListeners());
    }

    @Test
    public void examPartIsInTestModeAndMovesOnAfterEachAnswer() {
        signIn(ctx);
        ActionActivity action = Robolectric.buildActivity(ActionActivity.class, courseItem(ctx, 500)).setup().get();
        idle();
        Intent start = startCard(action, R.id.card2);   // "Part 1" of the free full exam
        // Card 2 of menu 500 starts part 5001.
        assertEquals(5001, start.getIntExtra("EXTRA_ID", 0));
        McqLsacActivity player = Robolectric.buildActivity(McqLsacActivity.class, start).setup().get();
        // No TestScheduler is installed, so the real computation scheduler runs and waitLive below
        // polls until the move happens.
        waitForQuestion(player);
        McqLsacViewModel model = model(player);
        assertEquals(McqLsacViewModel.StudyModes.testMode, model.getMStudyMode());

        currentQuestion(player).findViewById(R.id.optionBContainer).performClick();
        idle();
        // The answer is recorded on the first question of the first section.
        assertEquals("B", model.getCurrentSectionArray().get(0).getQuestions().get(0).getSelectedLetter());
        // Index 1 is the second question, reached without any further tap.
        TestSupport.waitLive("the next question", () -> model.getTwoToOneMap().get(model.getPositionInView()) == 1);
    }

    @Test
    public void eachPractiseOfASectionIsANewSession() {
        signIn(ctx);
        // The second round opens a section that already has an answer, which brings up the Resume
        // / Restart dialog.
        for (int session = 1; session <= 2; session++) {
            ActionActivity action = openIntroToLR().get();
            View card = action.findViewById(R.id.card2);
            card.performClick();
            card.findViewById(R.id.button_start).performClick();
            if (session == 2) {
                TestSupport.waitLive("Resume / Restart", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
                tapPopUp("Restart");   // a section with answers offers Resume / Restart
            }
            McqLsacActivity player = Robolectric.buildActivity(McqLsacActivity.class, nextStarted(action, McqLsacActivity.class)).setup().get();
            waitForQuestion(player);
            // The first round runs as session 1 and the round after Restart as session 2.
            assertEquals(session, model(player).getCurrentSessionID());
            answerInStudyMode(player, 0, session == 1 ? "A" : "B");
            // Going back closes the player before the next round opens a new action screen.
            player.onBackPressed();
            idle();
        }
        // Each session keeps its own row for question 300301: session 1 holds the id of answer A
        // and session 2 that of answer B, so Restart did not overwrite the first.
        assertEquals(3003011, count(ctx, "select answer_id from answered where q_id = 300301 and session_id = 1"));
        assertEquals(3003012, count(ctx, "select answer_id from answered where q_id = 300301 and session_id = 2"));
    }

    @Test
    public void aLockedItemOpensTheStore() {
        signIn(ctx);
        // "Sufficient and Necessary Conditions" (menu 4) is sold; a new user owns nothing
        ActionActivity action = Robolectric.buildActivity(ActionActivity.class, courseItem(ctx, 4)).setup().get();
        idle();
        View card = action.findViewById(R.id.card2);
        card.performClick();
        card.findViewById(R.id.button_start).performClick();
        nextStarted(action, TestMaxStoreActivity.class);
        // No second activity was started, so the locked item never opens the player.
        assertEquals(null, shadowOf(action).getNextStartedActivity());
    }

    /** What the user's devices pushed, as the stand-in server holds it. */
    private static JsonObject pushed(String email) {
        try {
            return JsonParser.parseString(TestSupport.serverGet("/stub/progress?email=" + email)).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
