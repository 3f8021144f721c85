/*
 * Runs a full exam from its course item (menu 500), through the exam's review, the review's filter
 * and one question reopened in review mode. Rx's computation scheduler is replaced by a single
 * TestScheduler, so the player's timers move only when the test advances them. seconds() and
 * answer() move that clock and then idle the UI, so each tick's effects are on screen before the
 * next assertion. Database counts and result intents, which the test passes back by hand, tie each
 * screen to the next.
 */
package com.daldevel.practice;

import static com.daldevel.practice.PracticeSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.daldevel.ActionActivity;
import com.daldevel.CustomFilterActivity;
import com.daldevel.NewDiagReviewActivity;
import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.section_mcq_lsac.activities.McqLsacActivity;
import com.daldevel.section_mcq_lsac.helper.McqLsacViewModel;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The free full exam (Diagnostics "June 2007 LSAT", menu 500): timed sections, the break, and its review. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FullExamTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /** The player's clock: its timers (countdown, break, auto-advance) run on Rx's computation scheduler. */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        freshProcess(ctx);
        // The handler ignores the default scheduler it is given and returns the same clock every
        // time, so all computation timers share one virtual time.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    }

    @After
    public void tearDown() {
        // Removes every RxJavaPlugins hook so later tests get real schedulers again.
        RxJavaPlugins.reset();
    }

    /**
     * Advances one second at a time and idles after each, so dialogs due at a given tick appear as
     * they would in real time. For example, seconds(1800) makes 1800 advances and runs 1800 idles.
     */
    private void seconds(long n) {
        for (long i = 0; i < n; i++) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            idle();
        }
    }

    /**
     * Taps the strip entry at the 0-based index, then the option, then moves the clock 300 ms so
     * the player's post-answer step has run before the next call.
     */
    private void answer(McqLsacActivity player, int index, String letter) {
        RecyclerView strip = player.findViewById(R.id.recyclerNavigationContainer);
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, so this
        // throws unless the strip shows that index.
        strip.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
        currentQuestion(player).findViewById(PracticeSectionTest.optionId(player, letter)).performClick();
        idle();
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS);
        idle();
    }

    @Test
    public void fullExamEndsInItsReviewWithTheScoreFromTheConversionChart() {
        signIn(ctx);
        ActivityController<ActionActivity> action = Robolectric.buildActivity(ActionActivity.class, courseItem(ctx, 500)).setup();
        idle();
        assertNotNull(findText(screen(action.get()), "Full Exam"));
        action.get().findViewById(R.id.card1).findViewById(R.id.button_start).performClick();
        Intent start = nextStarted(action.get(), McqLsacActivity.class);   // once the exam's package is downloaded (ContentDownload)
        // Both counts must be 5 before the player opens: five question types in category 5004 and
        // questions 500401 to 500405.
        assertTrue(count(ctx, "select count(*) from question_type where cat_id = 5004") == 5
                && count(ctx, "select count(*) from questions where id between 500401 and 500405") == 5);
        assertEquals("TYPE_FULL_EXAM", start.getStringExtra("EXTRA_TYPE"));

        ActivityController<McqLsacActivity> controller = Robolectric.buildActivity(McqLsacActivity.class, start).setup();
        // triggerActions runs the tasks due at the current virtual time without moving it, so
        // timers scheduled at zero start here.
        clock.triggerActions();
        McqLsacActivity player = controller.get();
        waitForQuestion(player);
        McqLsacViewModel model = model(player);
        assertEquals(McqLsacViewModel.StudyModes.testMode, model.getMStudyMode());
        assertEquals(-1, model.getCurrentSessionID());   // full exams count sessions down from -1
        seconds(1);
        // One virtual second after the start the timer reads 34:59, so the first section counts
        // down from 35:00.
        assertEquals("34:59", ((android.widget.TextView) player.findViewById(R.id.timerText)).getText().toString());

        // section 1 (LR): all five answered -> "Section 1 Complete!"; 500101 B, 500102 C, 500105 A right, 500103 and 500104 wrong
        answer(player, 0, "B"); answer(player, 1, "C"); answer(player, 2, "A"); answer(player, 3, "A"); answer(player, 4, "A");
        assertNotNull(findText(popUp().getWindow().getDecorView(), "Section 1 Complete!"));
        tapPopUp("Next section");
        // Section indexes start at 0, so 1 is the second section.
        assertEquals(1, model.getCurrentSectionIndex());
        // section 2's game setup shows whole, with the question and the number strip below it
        TestSupport.waitFor("the setup and the strip on screen", () -> PracticeSectionTest.onScreen(player.findViewById(R.id.headerSV))
                && PracticeSectionTest.onScreen(player.findViewById(R.id.recyclerNavigationContainer)));
        String setup = ((TextView) player.findViewById(R.id.passageText)).getText().toString();
        assertTrue(setup, setup.startsWith("Six cars"));
        // section 2 (LG): one wrong answer, then the time runs out: the 5-minute warning, "Time is up"
        answer(player, 0, "A");
        // With a 35-minute section, 1800 s leaves 5:00, which is when the warning shows. The next
        // 300 s bring it to 0:00 and "Time is up".
        seconds(1800);
        assertNotNull(findText(popUp().getWindow().getDecorView(), "5 minutes remaining"));
        tapPopUp("Dismiss");
        seconds(300);
        assertNotNull(findText(popUp().getWindow().getDecorView(), "Time is up"));
        tapPopUp("Next section");
        // the break after section 2 of 4
        assertNotNull(findText(popUp().getWindow().getDecorView(), "15 minute break"));
        seconds(2);
        String breakShown = texts(popUp().getWindow().getDecorView()).toString();
        // Texts are joined with ", ". Two seconds into a 15:00 break the countdown shows 14:58,
        // which matches the prefix ", 14:5".
        assertTrue(breakShown, breakShown.contains(", 14:5"));   // counting down from 15:00
        tapPopUp("Skip");
        // Skip ends the break and goes straight to the third section, index 2.
        assertEquals(2, model.getCurrentSectionIndex());
        // section 3 (LR): only the last question, 500305 A right -> "Next section" (a question left unanswered)
        answer(player, 4, "A");
        tapPopUp("Next section");
        // section 4 (RC), all answered: 500401 D, 500402..500404 A wrong, 500405 A right
        answer(player, 0, "D"); answer(player, 1, "A"); answer(player, 2, "A"); answer(player, 3, "A"); answer(player, 4, "A");
        assertNotNull(findText(popUp().getWindow().getDecorView(), "Section 4 Complete!"));
        tapPopUp("Complete exam");
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        // Only answered questions are stored: 5 + 1 + 1 + 5 = 12 rows across categories 5001 to
        // 5004, all in session -1.
        assertEquals(12, count(ctx, "select count(*) from answered where session_id = -1 and cat_id between 5001 and 5004"));

        // the action screen opens the exam review by itself
        shadowOf(action.get()).receiveResult(start, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        // Pausing and resuming runs the action screen's resume path, after which the exam review
        // is expected to start.
        action.pause().resume();
        Intent reviewIntent = nextStarted(action.get(), NewDiagReviewActivity.class);
        assertTrue(reviewIntent.getBooleanExtra("EXTRA_DID_JUST_COMPLETE_EXAM", false));
        ActivityController<NewDiagReviewActivity> reviewController = Robolectric.buildActivity(NewDiagReviewActivity.class, reviewIntent).setup();
        NewDiagReviewActivity review = reviewController.get();
        TestSupport.waitLive("the exam's scores", () -> findText(screen(review), "6.5") != null);
        String shown = texts(screen(review)).toString();
        // raw 5 of 20 -> scaled 136, 6.5 % below (conversion chart of test 500); sections 3/5, 0/5, 1/5, 1/5
        assertTrue(shown, shown.contains("25%, 5, 136"));
        assertTrue(shown, shown.contains("LR 1, 60%, LG , 0%, LR 2, 20%, RC , 20%"));
        assertNotNull(findText(screen(review), "6.5"));

        // filter: correct answers only
        review.findViewById(R.id.cardViewFilterSBTab).performClick();
        Intent filterIntent = nextStarted(review, CustomFilterActivity.class);
        CustomFilterActivity filter = start(CustomFilterActivity.class, filterIntent);
        ((CompoundButton) filter.findViewById(R.id.toggleIncorrect)).setChecked(false);
        filter.findViewById(R.id.applyButton).performClick();
        assertTrue(filter.isFinishing());
        // The filter's result is delivered by hand, the same way as the player's result above.
        shadowOf(review).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        idle();
        // The default is true, so this fails if the extra is missing as well as when it is true.
        assertFalse(shadowOf(filter).getResultIntent().getBooleanExtra(CustomFilterActivity.INCORRECT_FILTER, true));

        // a row opens the question in the player's review mode
        tapText(review.findViewById(R.id.linearLayoutTab2), "5");
        Intent questionReview = nextStarted(review, McqLsacActivity.class);
        assertTrue(questionReview.getBooleanExtra("EXTRA_IS_REVIEW", false));
        // The default is 0, so -1 shows that the exam's session id was passed to the player.
        assertEquals(-1, questionReview.getIntExtra("SESSION_ID", 0));
        McqLsacActivity reviewPlayer = Robolectric.buildActivity(McqLsacActivity.class, questionReview).setup().get();
        // The new player's timers are scheduled on the same clock and start only once their due
        // tasks are triggered.
        clock.triggerActions();
        waitForQuestion(reviewPlayer);
        assertTrue(model(reviewPlayer).isReviewMode());
        // The reopened question keeps the A chosen during the exam.
        assertEquals("A", model(reviewPlayer).getQuestionInView().getSelectedLetter());
    }
}
