/*
 * Tests the magazine subscription screen: its address form opens only for owners of package 1, is
 * sent once, and rejects incomplete input. ServerState changes the test account on the test
 * server, and ServerState.sync is called before the screen is opened so the app sees those
 * changes. Each open() builds a new activity, so after a sync the test opens the screen again
 * instead of reusing the old one. Results are checked in the pop-up texts, in the account's
 * economist record on the server, and in the local subscription flag.
 */
package com.daldevel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.daldevel.EconomistSubscriptionActivity;
import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.testMaxAPI.API;
import com.daldevel.util.SharedPreferenceUtility;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EconomistSubscriptionTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** As the course's magazine item starts it: no extras. */
    private Activity open() {
        // Built without an intent, so the activity receives no extras.
        Activity a = Robolectric.buildActivity(EconomistSubscriptionActivity.class).setup().get();
        TestSupport.waitFor("screen", () -> true);
        return a;
    }

    /**
     * Reads the latest dialog only while it is showing; a closed or absent one gives an empty
     * string.
     */
    private static String popup() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : ServerState.texts(d.getWindow().getDecorView());
    }

    /**
     * Sets the five address fields only; the apartment and first-name fields keep whatever they
     * hold.
     */
    private static void fill(Activity a, String street, String city, String state, String zip, String country) {
        ((EditText) a.findViewById(R.id.editTextStreet)).setText(street);
        ((EditText) a.findViewById(R.id.editTextCity)).setText(city);
        ((EditText) a.findViewById(R.id.editTextState)).setText(state);
        ((EditText) a.findViewById(R.id.editTextZip)).setText(zip);
        ((EditText) a.findViewById(R.id.editTextCountry)).setText(country);
    }

    @Test
    public void addressFormIsSentOnceForOwnersOfTheFullCourse() throws Exception {
        String email = TestSupport.registerNewUser(ctx, "secret123");
        ServerState.sync(ctx);

        // Without package 1 the form stays closed.
        Activity a = open();
        a.findViewById(R.id.cardViewRedeemSubscription).performClick();
        TestSupport.waitFor("popup", () -> true);
        // The pop-up text is passed as the assertion message, so a failure prints what was
        // actually shown.
        assertTrue(popup(), popup().contains(a.getString(R.string.economist_for_premium_only)));
        // Without the purchase the address form stays gone.
        assertEquals(View.GONE, a.findViewById(R.id.relativeLayoutRegistrationPage).getVisibility());

        // Marks package 1 as bought on the server.
        ServerState.set(email, "purchases", JsonParser.parseString("[1]"));
        ServerState.sync(ctx);
        // A new screen is needed, since the first one was built before the purchase was synced.
        a = open();
        a.findViewById(R.id.cardViewRedeemSubscription).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativeLayoutRegistrationPage).getVisibility());

        fill(a, "1 Main St", "Springfield", "IL", "62701", "USA");
        a.findViewById(R.id.cardViewRegisterForEconomist).performClick();
        // The wait ends once the local subscription flag turns true after the server accepts the
        // form.
        TestSupport.waitFor("submission", () -> SharedPreferenceUtility.getActiveEconomistSubscriptionStatus(ctx));
        assertTrue(popup(), popup().contains(a.getString(R.string.success)));
        assertEquals("Springfield", ServerState.user(email).getAsJsonObject("economist").get("city").getAsString());
        // The apartment field was never filled, and the server record holds "-999" for it.
        assertEquals("-999", ServerState.user(email).getAsJsonObject("economist").get("apt_num").getAsString());

        // A second submission is refused by the server (error 14) and the button stays off.
        Activity b = open();
        b.findViewById(R.id.cardViewRedeemSubscription).performClick();
        fill(b, "2 Oak Ave", "Springfield", "IL", "62701", "USA");
        b.findViewById(R.id.cardViewRegisterForEconomist).performClick();
        // The expected text comes from the app's own error table, so the test matches whatever
        // wording the app shows.
        String duplicate = API.ErrorType.duplicateEconomistSubscription.getErrorDescription();
        TestSupport.waitFor("refusal", () -> popup().contains(duplicate));
        // After a duplicate refusal the send button stays disabled.
        assertFalse(b.findViewById(R.id.cardViewRegisterForEconomist).isEnabled());
        // The first address is kept; the second submission did not overwrite the street.
        assertEquals("1 Main St", ServerState.user(email).getAsJsonObject("economist").get("strt").getAsString());
    }

    @Test
    public void everyAddressFieldButTheApartmentIsRequired() throws Exception {
        String email = TestSupport.registerNewUser(ctx, "secret123");
        ServerState.set(email, "purchases", JsonParser.parseString("[1]"));
        ServerState.sync(ctx);
        Activity a = open();
        a.findViewById(R.id.cardViewRedeemSubscription).performClick();

        // Each row leaves out one required field: a street of a single space, an empty city, an
        // empty country. The single space shows that whitespace alone counts as missing.
        String[][] forms = {
                {" ", "Springfield", "IL", "62701", "USA"},
                {"1 Main St", "", "IL", "62701", "USA"},
                {"1 Main St", "Springfield", "IL", "62701", ""},
        };
        for (String[] f : forms) {
            fill(a, f[0], f[1], f[2], f[3], f[4]);
            a.findViewById(R.id.cardViewRegisterForEconomist).performClick();
            TestSupport.waitFor("popup", () -> true);
            assertTrue(popup(), popup().contains(a.getString(R.string.missing_input)));
            // Dismissing the dialog means the next check must find a new pop-up rather than the
            // old one.
            ShadowDialog.getLatestDialog().dismiss();
        }
        ((EditText) a.findViewById(R.id.editTestFirstName)).setText("");
        fill(a, "1 Main St", "Springfield", "IL", "62701", "USA");
        a.findViewById(R.id.cardViewRegisterForEconomist).performClick();
        TestSupport.waitFor("popup", () -> true);
        assertTrue(popup(), popup().contains(a.getString(R.string.missing_input)));

        // No refused form reached the server, and nothing was marked subscribed.
        assertNull(ServerState.user(email).get("economist"));
        assertFalse(SharedPreferenceUtility.getActiveEconomistSubscriptionStatus(ctx));
    }

    @Test
    public void aFailedSubmissionOtherThanADuplicateCanBeSentAgain() throws Exception {
        String email = TestSupport.registerNewUser(ctx, "secret123");
        ServerState.set(email, "purchases", JsonParser.parseString("[1]"));
        ServerState.sync(ctx);
        // Blocked after the sync, so the screen still opens the form and the refusal only comes on
        // submission.
        ServerState.set(email, "blocked", new JsonPrimitive(true));
        Activity a = open();
        a.findViewById(R.id.cardViewRedeemSubscription).performClick();
        fill(a, "1 Main St", "Springfield", "IL", "62701", "USA");
        a.findViewById(R.id.cardViewRegisterForEconomist).performClick();
        String refusal = API.ErrorType.userBlocked.getErrorDescription();
        TestSupport.waitFor("refusal", () -> popup().contains(refusal));

        // Not marked as subscribed, so the course item still opens the form, and the form can be sent again.
        assertFalse(SharedPreferenceUtility.getActiveEconomistSubscriptionStatus(ctx));
        // Unlike a duplicate refusal, this failure leaves the send button enabled.
        assertTrue(a.findViewById(R.id.cardViewRegisterForEconomist).isEnabled());
    }
}
