/*
 * Drives the in-app store under Robolectric for a freshly registered user. Each test can write
 * purchases or expired packages into the server's state through ServerState and syncs them into
 * the app. It then opens the store through Utility.loadTheStore and checks the package cards, the
 * Continue button's text and what tapping it does. Results are checked on both sides: the local
 * purchases table and question database, and the user's entry in the server state.
 */
package com.daldevel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldevel.R;
import com.daldevel.TestMaxStoreActivity;
import com.daldevel.TestSupport;
import com.daldevel.testMaxAPI.API;
import com.daldevel.util.ContentDownloadManager;
import com.daldevel.util.Utility;
import com.daldevel.util.database.DBUpdateUtil;
import com.daldevel.util.database.PurchasesDBUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Robolectric's application, passed to the app code under test and to the database helpers
     * below.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A signed-in user whose purchases (none, or those the test granted) the app has synced. */
    private String newUser(String grant) throws Exception {
        // The returned email is the key ServerState finds the user by, lowercased there.
        String email = TestSupport.registerNewUser(ctx, "secret123");
        // With null nothing is written and the user owns no package; otherwise grant is JSON text
        // such as "[20]" that replaces the purchases array on the server.
        if (grant != null) {
            ServerState.set(email, "purchases", JsonParser.parseString(grant));
        }
        // The sync runs after the write so the app's purchases table holds the grant before any
        // store screen reads it.
        ServerState.sync(ctx);
        return email;
    }

    /** The store as Utility.loadTheStore starts it (the menu's and the unlock pop-ups' way in). */
    private Activity openStore() {
        // A plain activity acts as the caller, so the intent the store is started with can be read
        // from its shadow.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.loadTheStore(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The store must be reached by an explicit intent to TestMaxStoreActivity that carries no
        // extras.
        assertEquals(TestMaxStoreActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getExtras());
        Activity store = Robolectric.buildActivity(TestMaxStoreActivity.class, intent).setup().get();
        TestSupport.waitFor("store", () -> true);
        return store;
    }

    private static String card(Activity store, int i) {
        ViewGroup cards = store.findViewById(R.id.package_options_ll);
        // Every visible text under the i-th package card, trimmed, so a test can look for a name,
        // a price or the PURCHASED mark.
        return ServerState.texts(cards.getChildAt(i)).trim();
    }

    /**
     * A question's category is its id divided by 100 in integer math, so id 505107 counts for
     * 5051. The bound argument is a string, so it is cast to compare as a number.
     */
    private int questionsIn(int categoryId) {
        try (Cursor c = DBUpdateUtil.getDBReader(ctx).rawQuery(
                "SELECT count(*) FROM questions WHERE id / 100 = CAST(? AS INTEGER)", new String[]{String.valueOf(categoryId)})) {
            // count(*) always yields one row, so moveToFirst is enough before column 0 is read.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void storeListsPackagesAndAnUnpaidPurchaseUnlocksNothing() throws Exception {
        String email = newUser(null);
        Activity store = openStore();

        ViewGroup cards = store.findViewById(R.id.package_options_ll);
        // A user who owns nothing sees exactly two cards: the 180 package with $399 first, then
        // the 60 package with $299.
        assertEquals(2, cards.getChildCount());
        assertTrue(card(store, 0), card(store, 0).contains("LSATMax 180") && card(store, 0).contains("$399"));
        assertTrue(card(store, 1), card(store, 1).contains("LSATMax 60") && card(store, 1).contains("$299"));
        assertEquals("Continue", ((TextView) store.findViewById(R.id.continueButtonText)).getText().toString());

        // The best value package is selected; Continue goes to billing, which answers unpaid.
        store.findViewById(R.id.continueButton).performClick();
        TestSupport.waitFor("billing answer", () -> true);

        // The store records package 12 at 399.0, matching the $399 on the first card.
        assertEquals("399.0", TestMaxStoreActivity.mapPrice.get("12"));
        // An unpaid billing answer must leave no trace: no local package, no full-course flag and
        // an empty purchases array on the server.
        assertTrue(PurchasesDBUtil.getPurchasedPackages(ctx).isEmpty());
        assertFalse(PurchasesDBUtil.isFullCourseStudent(ctx, false));
        assertEquals(0, ServerState.user(email).getAsJsonArray("purchases").size());
        // The store stays open, and its button keeps the Continue text.
        assertFalse(store.isFinishing());
        assertEquals("Continue", ((TextView) store.findViewById(R.id.continueButtonText)).getText().toString());
    }

    @Test
    public void ownedPackageDownloadsItsContentWhileAnUnownedOneCannot() throws Exception {
        newUser("[20]");
        // Before any download the local database holds no questions in category 5051.
        assertEquals(0, questionsIn(5051));
        Activity store = openStore();

        // The owned package is listed as purchased and only it can be chosen.
        assertEquals(3, ((ViewGroup) store.findViewById(R.id.package_options_ll)).getChildCount());
        // The owned package adds a third card marked PURCHASED, and the button offers the download
        // instead of Continue.
        assertTrue(card(store, 2), card(store, 2).contains("PURCHASED"));
        assertEquals("Download Content", ((TextView) store.findViewById(R.id.continueButtonText)).getText().toString());

        store.findViewById(R.id.continueButton).performClick();
        // The wait ends only once the download flag is clear and category 5051 has rows; 5064 is
        // checked afterwards.
        TestSupport.waitFor("content download", () -> !ContentDownloadManager.sIsCurrentlyDownloading && questionsIn(5051) > 0);
        assertTrue(questionsIn(5064) > 0);
        // Two seconds of virtual time let work posted with a delay after the download run; the
        // store is expected to be finishing after that.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(store.isFinishing());

        // A package the user does not own is refused by the server and nothing is saved.
        AtomicReference<String> error = new AtomicReference<>();
        // This downloads package 12 directly, which the user does not own. onSuccess also sets the
        // reference, so the wait ends either way and the assertion tells which happened.
        ContentDownloadManager.startDownload(ctx, 12, 399.0, new ContentDownloadManager.ContentDownloadListener() {
            @Override public void onSuccess() { error.set("downloaded"); }
            @Override public void inProgress(int percentage) { }
            @Override public void onError(String message) { error.set(message); }
        });
        TestSupport.waitFor("refusal", () -> error.get() != null);
        // The server's refusal reaches the listener as the noPurchase description, and package 12
        // stays out of the local purchases.
        assertEquals(API.ErrorType.noPurchase.getErrorDescription(), error.get());
        assertFalse(PurchasesDBUtil.getPurchasedPackages(ctx).contains(12));
    }

    @Test
    public void expiredPackageShowsItsRenewalOnce() throws Exception {
        // registerNewUser and sync are called here instead of newUser because the grant is
        // expired_packages, not purchases.
        String email = TestSupport.registerNewUser(ctx, "secret123");
        // There is one expired entry: package 11 with an expiry timestamp that the store turns
        // into its renewal text.
        JsonObject expired = new JsonObject();
        expired.addProperty("pkgID", 11);
        expired.addProperty("expTs", "2026-11-01 10:00:00");
        JsonArray list = new JsonArray();
        list.add(expired);
        ServerState.set(email, "expired_packages", list);
        ServerState.sync(ctx);

        Activity store = openStore();
        // With an expired package, the renewal panel is shown and the paywall pager is hidden.
        assertEquals(View.VISIBLE, store.findViewById(R.id.renewAccessLayout).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.paywall_pager).getVisibility());
        String desc = ((TextView) store.findViewById(R.id.renewAccessDesc)).getText().toString();
        assertTrue(desc, desc.contains("Nov 01, 2026"));
        // The expired 60-day package is the one selected, with its renewal on the button.
        assertEquals(store.getString(R.string.renew_access_button_title, "60"),
                ((TextView) store.findViewById(R.id.continueButtonText)).getText().toString());

        // A second opening no longer shows the renewal and falls back to Continue, so the panel
        // appears only once.
        Activity again = openStore();
        assertEquals(View.GONE, again.findViewById(R.id.renewAccessLayout).getVisibility());
        assertEquals("Continue", ((TextView) again.findViewById(R.id.continueButtonText)).getText().toString());
    }
}
