/*
 * Answers one practice section in the player and then checks its section review. The test signs
 * in, opens card 2 of course item 80, answers the five questions with fixed letters, and backs
 * out. It then builds the action screen again and takes the card's other button to
 * MCQReviewActivity. That screen must show the score, percentage and per-question outcomes, with
 * its statistics lying above the list. Tapping a row must reopen the player in review mode on that
 * question, showing the stored letter, explanations and timer label.
 */
package com.daldevel.practice;

import static com.daldevel.practice.PracticeSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.daldevel.ActionActivity;
import com.daldevel.MCQReviewActivity;
import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.section_mcq_lsac.activities.McqLsacActivity;
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The section review: the card's Review button -> MCQReviewActivity (root) -> a row -> the player in review mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SectionReviewTest {
    /**
     * The application Robolectric creates for this test; every helper, intent and database call
     * below goes through it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() throws Exception {
        // Runs before every test, so each test copies the bundled database afresh and the players
        // get this test's application rather than an earlier one.
        freshProcess(ctx);
    }

    @Test
    public void reviewListsTheSessionAndOpensTheTappedQuestion() {
        // Waits for the content update and user sync, so course item 80 and its section are in the
        // database before courseItem looks them up.
        signIn(ctx);
        // "Intro to Reading Comp" (menu 80): card 2 is the practice section 3080, one passage with five questions
        ActionActivity action = Robolectric.buildActivity(ActionActivity.class, courseItem(ctx, 80)).setup().get();
        // Runs the tasks the new screen posted to the main looper, so the cards exist before card2
        // is looked up.
        idle();
        View card = action.findViewById(R.id.card2);
        card.performClick();
        card.findViewById(R.id.button_start).performClick();
        // nextStarted fails unless the action screen started McqLsacActivity; building the player
        // from that exact intent gives it the section the card chose.
        McqLsacActivity player = Robolectric.buildActivity(McqLsacActivity.class, nextStarted(action, McqLsacActivity.class)).setup().get();
        // The Hide Passage check below needs the question page attached, so this wait comes first.
        waitForQuestion(player);
        assertNotNull(findText(screen(player), "Hide Passage"));
        String[] letters = {"B", "A", "C", "E", "C"};   // 308001..308005: correct, wrong, wrong, correct, wrong
        for (int i = 0; i < 5; i++) {
            // Each pass taps navigation entry i+1 to bring that question into view, picks its
            // option, confirms the popup with Yes, and waits until the model holds the letter
            // before moving to the next question.
            tapText(player.findViewById(R.id.recyclerNavigationContainer), String.valueOf(i + 1));
            currentQuestion(player).findViewById(PracticeSectionTest.optionId(player, letters[i])).performClick();
            idle();
            tapPopUp("Yes");
            // A local copy, because the lambda below can only capture an effectively final value,
            // not letters[i] with the changing i.
            String letter = letters[i];
            TestSupport.waitLive("answer " + letter, () -> letter.equals(model(player).getQuestionInView().getSelectedLetter()));
        }
        // Leaves the player; idle then runs whatever the back press posted to the main looper.
        player.onBackPressed();
        idle();

        // back on the action screen, the card's second button is the section review
        action = Robolectric.buildActivity(ActionActivity.class, courseItem(ctx, 80)).setup().get();
        idle();
        card = action.findViewById(R.id.card2);
        card.performClick();
        card.findViewById(R.id.button_other).performClick();
        Intent reviewIntent = nextStarted(action, MCQReviewActivity.class);
        // The review must be for section 3080, the same one card 2 started.
        assertEquals(3080, reviewIntent.getIntExtra("EXTRA_ID", 0));
        MCQReviewActivity review = start(MCQReviewActivity.class, reviewIntent);
        // The score loads after the screen starts, so the test polls for it. Questions 1 and 4 are
        // correct, giving 2 of 5, and 2/5 is the 40% checked next.
        TestSupport.waitLive("the section's score", () -> findText(screen(review), "2/5 Correct") != null);
        assertNotNull(findText(screen(review), "40%"));
        // texts gathers visible, non-empty texts in layout order, so the joined string must show
        // each row's label followed by its outcome, in question order.
        String rows = texts(screen(review)).toString();
        assertTrue(rows, rows.contains("Question 1, Correct, Question 2, Incorrect, Question 3, Incorrect, Question 4, Correct, Question 5, Incorrect"));
        // progress_view stays shown here (not a drill), so it must lie above the list, not over it
        int[] stats = new int[2], list = new int[2];
        // Both positions are window coordinates; index 1 is y. The bottom of progress_view (its
        // top plus its height) must not pass the list's top.
        review.findViewById(R.id.progress_view).getLocationInWindow(stats);
        review.findViewById(R.id.history_view).getLocationInWindow(list);
        assertTrue("progress_view covers the list", stats[1] + review.findViewById(R.id.progress_view).getHeight() <= list[1]);
        assertTrue("the list starts inside the window", list[1] < screen(review).getHeight());

        // tapText climbs from the Question 4 label to the nearest ancestor with a click listener,
        // which is the row itself.
        tapText(screen(review), "Question 4");
        Intent questionReview = nextStarted(review, McqLsacActivity.class);
        assertTrue(questionReview.getBooleanExtra("EXTRA_IS_REVIEW", false));
        McqLsacActivity reviewPlayer = Robolectric.buildActivity(McqLsacActivity.class, questionReview).setup().get();
        waitForQuestion(reviewPlayer);
        // Asking ViewModelProvider with the same activity as owner returns the model instance the
        // player already uses.
        McqLsacViewModel model = model(reviewPlayer);
        assertTrue(model.isReviewMode());
        assertEquals("Question 4", ((TextView) reviewPlayer.findViewById(R.id.subtitleText)).getText().toString());
        // The tapped fourth row must open question 308004, with the E chosen for it in the
        // answering loop.
        assertEquals(308004, (int) model.getQuestionInView().getQuestionID());
        assertEquals("E", model.getQuestionInView().getSelectedLetter());
        assertTrue(texts(currentQuestion(reviewPlayer)).toString().contains("Explanation"));
        // option E, the last one, shows its explanation too
        String optionE = ((TextView) currentQuestion(reviewPlayer).findViewById(R.id.optionEText)).getText().toString();
        assertTrue(optionE, optionE.contains("qualified acceptance") && optionE.contains("Correct. The passage supports this answer."));
        // The label keeps its trailing space.
        assertEquals("Time Spent: ", ((TextView) reviewPlayer.findViewById(R.id.timerName)).getText().toString());
    }
}
