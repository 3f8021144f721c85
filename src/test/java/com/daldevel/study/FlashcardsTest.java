/*
 * Robolectric tests of the flash-card flow, each starting from a fresh install and then signing in
 * with content. The first test opens a deck from the subcategory screen, flips and answers cards,
 * and checks each filter of the list menu; on finish it expects the answers in the
 * flashcard_answered table and on the server. Other tests check stored and synced answers against
 * FlashcardsDbUtil directly, the empty-filter fallback, and a menu closed without a choice.
 * Helpers open FlashActivity, pick menu options by index (0 Correctly Answered, 1 Incorrect &
 * Skipped, 2 Not Answered Only, 3 All Cards), read card fronts through the pager's fragments, and
 * pump the main looper after each click.
 */
package com.daldevel.study;

import static com.daldevel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daldevel.ActionActivity;
import com.daldevel.FlashActivity;
import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.section_course_flow.model.SubCategory;
import com.daldevel.model.Flashcard;
import com.daldevel.util.database.DBUpdateUtil;
import com.daldevel.util.database.FlashcardsDbUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FlashcardsTest {

    @Before
    public void freshInstall() {
        // Runs before every test, so each one begins from a fresh install before signing in.
        TestSupport.freshInstall();
    }

    /**
     * Flash Card card -> deck of 10: flip, answer one right and one wrong, each filter shows its
     * cards, and on finish the answers are stored with their times and pushed to the server.
     */
    @Test
    public void aDeckIsFlippedAnsweredFilteredAndSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The email is kept to look up this user's record on the server at the end.
        String email = TestSupport.signInWithContent(app);
        // The expected deck comes straight from the database, question to answer, so card order on
        // screen does not matter.
        Map<String, String> answers = deck(app, "Logical Reasoning Terms");
        assertEquals(10, answers.size());

        // The subcategory travels to ActionActivity as Gson JSON; its card3 is the one that lists
        // the "Logical Reasoning Terms" deck.
        Intent action = new Intent(app, ActionActivity.class).putExtra("EXTRA_SUBCATEGORY",
                new Gson().toJson(new SubCategory("Intro to Logical Reasoning", 3, "Logical Reasoning")));
        ActionActivity subcategory = Robolectric.buildActivity(ActionActivity.class, action).setup().get();
        // waitFor polls until card3 is shown, since the cards are not ready right after setup.
        waitFor("action cards", () -> subcategory.findViewById(R.id.card3).isShown());
        assertTrue(TestSupport.texts(subcategory.findViewById(R.id.card3)).contains("Logical Reasoning Terms"));
        subcategory.findViewById(R.id.card3).findViewById(R.id.button_start).performClick();
        // Robolectric only records the started intent; the test checks its target and then
        // launches FlashActivity itself through open.
        Intent flash = shadowOf(app).getNextStartedActivity();
        assertEquals(FlashActivity.class.getName(), flash.getComponent().getClassName());

        FlashActivity fa = open(flash);
        assertEquals("1 of 10", text(fa, R.id.flash_card_counter));

        // card 1: flip shows its answer; answered right, the deck moves on
        String first = front(fa, 0);
        // Flipping needs the looper pumped before the back text and the answer buttons can be
        // checked.
        page(fa, 0).findViewById(R.id.button_flash_card).performClick();
        idle();
        assertEquals(answers.get(first), text(page(fa, 0), R.id.flash_card_back));
        assertTrue(fa.findViewById(R.id.answer_buttons_layout).isShown());
        fa.findViewById(R.id.flash_card_correct_btn).performClick();
        idle();
        assertEquals("2 of 10", text(fa, R.id.flash_card_counter));
        // card 1, turned back to its front on leaving, still shows its own question
        assertEquals(first, front(fa, 0));

        // card 2: answered wrong
        String second = front(fa, 1);
        page(fa, 1).findViewById(R.id.button_flash_card).performClick();
        idle();
        assertEquals(answers.get(second), text(page(fa, 1), R.id.flash_card_back));
        fa.findViewById(R.id.flash_card_incorrect_btn).performClick();
        idle();

        // With 10 cards and two answered, 8 remain unanswered; Incorrect & Skipped then expects
        // those 8 plus the wrong card, 9 in all.
        Set<String> unanswered = new HashSet<>(answers.keySet());
        unanswered.remove(first);
        unanswered.remove(second);
        assertEquals(Set.of(first), filter(fa, 0));                 // Correctly Answered
        Set<String> incorrectAndSkipped = new HashSet<>(unanswered);
        incorrectAndSkipped.add(second);
        assertEquals(incorrectAndSkipped, filter(fa, 1));           // Incorrect & Skipped
        assertEquals(unanswered, filter(fa, 2));                    // Not Answered Only
        assertEquals(answers.keySet(), filter(fa, 3));              // All Cards

        // Finishing the screen is what stores the answers; the query orders by answer so "Correct"
        // sorts before "Incorrect".
        fa.finish();
        try (Cursor c = DBUpdateUtil.getDBReader(app).rawQuery("SELECT F.qtext, A.answer, A.timestamp FROM flashcard_answered A "
                + "JOIN flashcards F ON F.id = A.id ORDER BY A.answer", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(first + " Correct", c.getString(0) + " " + c.getString(1));
            // Timestamps are stored as "yyyy MM dd HH:mm:ss" with spaces, e.g. "2026 01 01
            // 10:00:00".
            assertTrue(c.getString(2).matches("\\d{4} \\d\\d \\d\\d \\d\\d:\\d\\d:\\d\\d"));
            c.moveToNext();
            assertEquals(second + " Incorrect", c.getString(0) + " " + c.getString(1));
        }
        // The push to the server runs apart from the test thread, so this polls until
        // progress.flashcards holds both answers; a user with no progress yet counts as not
        // pushed.
        waitFor("answers pushed", () -> {
            JSONArray pushed = TestSupport.serverUser(email).optJSONObject("progress") == null ? null
                    : TestSupport.serverUser(email).optJSONObject("progress").optJSONArray("flashcards");
            return pushed != null && pushed.length() == 2;
        });
    }

    /** A card's latest answer decides its filter; answers synced from elsewhere count the same way. */
    @Test
    public void theLatestAnswerDecidesWhichFilterShowsACard() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signInWithContent(app);
        HashMap<Integer, String> answer = new HashMap<>();
        HashMap<Integer, String> time = new HashMap<>();
        answer.put(400401, "Incorrect");
        time.put(400401, "2026 01 01 10:00:00");
        answer.put(400402, "Correct");
        time.put(400402, "2026 01 01 10:00:00");
        // First round: 400401 wrong and 400402 right at the same time.
        FlashcardsDbUtil.updateAnswer(answer, time, app);
        answer.put(400401, "Correct");                       // answered again later: now right
        time.put(400401, "2026 01 02 10:00:00");
        answer.put(400402, "Incorrect");                     // now wrong
        time.put(400402, "2026 01 02 10:00:00");
        // Same maps, later times, flipped answers: only the latest answer per card should decide
        // its filter.
        FlashcardsDbUtil.updateAnswer(answer, time, app);
        // A synced answer arrives in upper case ("CORRECT") and must still count as correct.
        JsonArray synced = JsonParser.parseString("[{\"fc_id\": 400403, \"answer\": \"CORRECT\", \"timestamp\": \"2026 01 03 10:00:00\"}]").getAsJsonArray();
        FlashcardsDbUtil.saveFCAnswered(synced, DBUpdateUtil.getDBWriter(app), app);

        // Right now: 400401 after its second answer, and 400403 from the sync.
        assertEquals(Set.of(400401, 400403), ids(app, 0));
        // Seven of the ten cards have no answer, and they count as skipped, plus 400402 whose
        // latest answer is wrong: 8.
        assertEquals(7 + 1, ids(app, 1).size());
        assertTrue(ids(app, 1).contains(400402));
        // Not Answered holds only the 7 untouched cards; 400402 has been answered, so it is left
        // out.
        assertEquals(7, ids(app, 2).size());
        assertFalse(ids(app, 2).contains(400402));
        assertEquals(10, ids(app, 3).size());
    }

    /** A filter that matches no card shows the whole deck with a notice, and the menu marks "All Cards". */
    @Test
    public void anEmptyFilterFallsBackToAllCards() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signInWithContent(app);
        FlashActivity fa = open(new Intent(app, FlashActivity.class).putExtra("CATEGORY_ID", 4004).putExtra("TOTAL_QUESTIONS", 10)
                .putExtra("EXTRA_TITLE", "Conditional Reasoning Terms").putExtra("KEY_SUBCATEGORY_MENU_ID", 4));

        // Nothing has been answered yet, so the Correctly Answered filter falls back to all 10
        // cards and the notice dialog is the newest one.
        assertEquals(10, filter(fa, 0).size());                     // nothing answered right yet
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(TestSupport.texts(notice.getWindow().getDecorView()).contains(app.getString(R.string.no_flashcards_available)));
    }

    /** The list menu closed without a choice leaves the cards listening: a flipped card still turns back on leaving it. */
    @Test
    public void aMenuClosedWithoutAChoiceStillTurnsCardsBack() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signInWithContent(app);
        FlashActivity fa = open(new Intent(app, FlashActivity.class).putExtra("CATEGORY_ID", 4004).putExtra("TOTAL_QUESTIONS", 10)
                .putExtra("EXTRA_TITLE", "Conditional Reasoning Terms").putExtra("KEY_SUBCATEGORY_MENU_ID", 4));

        fa.findViewById(R.id.flash_card_list_btn).performClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // cancel closes the menu as if dismissed, without an item click.
        menu.cancel();                                              // dismissed, no filter chosen
        idle();
        String first = text(page(fa, 0), R.id.flash_card);
        page(fa, 0).findViewById(R.id.button_flash_card).performClick();
        idle();
        // The flip hides the front layout, proving the card turned before the test moves on.
        assertFalse(page(fa, 0).findViewById(R.id.front_layout).isShown());
        fa.findViewById(R.id.flash_card_forward_btn).performClick();
        idle();
        assertEquals("2 of 10", text(fa, R.id.flash_card_counter));
        // After moving forward, card 1's front is shown again even though no filter was picked.
        assertEquals(first, front(fa, 0));                          // turned back to its front
    }

    /** Starts the flash-card screen with this intent and waits until its deck is shown. */
    private static FlashActivity open(Intent flash) {
        // setup drives the activity to resumed; the deck appears later, so this waits for an
        // adapter and a visible pager.
        FlashActivity fa = Robolectric.buildActivity(FlashActivity.class, flash).setup().get();
        ViewPager pager = fa.findViewById(R.id.pager);
        waitFor("deck", () -> pager.getAdapter() != null && pager.isShown());
        return fa;
    }

    private static Set<Integer> ids(Application app, int filter) {
        Set<Integer> ids = new HashSet<>();
        // Asks the database directly for category 4004 under its title, with the same filter index
        // the menu uses.
        for (Flashcard f : FlashcardsDbUtil.getFlashCardsForAction(app, 4004, "Conditional Reasoning Terms", filter)) ids.add(f.mID);
        return ids;
    }

    /** Picks a filter from the list menu and returns the questions of the cards the deck then holds. */
    private static Set<String> filter(FlashActivity fa, int option) {
        fa.findViewById(R.id.flash_card_list_btn).performClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        ListView list = menu.findViewById(R.id.fc_listview);
        // The clicked row view comes from the menu's own adapter so the list's item-click listener
        // sees a real row.
        list.performItemClick(list.getAdapter().getView(option, null, list), option, option);
        ViewPager pager = fa.findViewById(R.id.pager);
        // Waits for the menu to close and the rebuilt deck to show before reading it.
        waitFor("filtered deck", () -> !menu.isShowing() && pager.isShown());
        Set<String> shown = new HashSet<>();
        int n = pager.getAdapter().getCount();
        // Any filter restarts the counter at the first card.
        assertEquals("1 of " + n, text(fa, R.id.flash_card_counter));
        // Each page is visited in turn so its fragment exists before page looks it up; front also
        // asserts every card shows its front.
        for (int i = 0; i < n; i++) {
            pager.setCurrentItem(i);
            idle();
            shown.add(front(fa, i));
        }
        return shown;
    }

    /** The deck's cards as the server sent them: question -> answer. */
    private static Map<String, String> deck(Application app, String category) {
        Map<String, String> cards = new HashMap<>();
        // The category is bound as a query argument.
        try (Cursor c = DBUpdateUtil.getDBReader(app).rawQuery("SELECT qtext, atext FROM flashcards WHERE category = ?", new String[]{category})) {
            while (c.moveToNext()) cards.put(c.getString(0), c.getString(1));
        }
        return cards;
    }

    private static String front(FlashActivity fa, int position) {
        View card = page(fa, position);
        // Fails if the card shows its back, so callers also check that flipped cards turned back.
        assertTrue(card.findViewById(R.id.front_layout).isShown());
        return text(card, R.id.flash_card);
    }

    private static View page(FlashActivity fa, int position) {
        ViewPager pager = fa.findViewById(R.id.pager);
        // The tag matches the one FragmentPagerAdapter gives the page at this position; a page not
        // yet created has no fragment and the next line throws.
        Fragment f = fa.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
        return f.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(FlashActivity fa, int id) {
        // Looks ids up from the window's decor view, so views outside the pager pages are found
        // too.
        return text(fa.getWindow().getDecorView(), id);
    }

    private static void idle() {
        // Thirty rounds of running the main looper's pending tasks with 10 ms real sleeps, about
        // 300 ms, so work posted from other threads between rounds also gets run.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
