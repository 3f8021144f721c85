/*
 * Runs the tutoring booking flow from the tutoring page through TutoringSessionLogicActivity's
 * pager, with the user's minutes set directly in the server's state. A session chosen with no
 * hours goes to checkout, and a declined card payment leaves the balance at zero. With hours, the
 * session goes to confirmation, and booking takes its minutes off both the app's Tutoring balance
 * and the server's tutor_minutes. The flow's static durationPurchased and pendingSession show what
 * the flow holds between its pages.
 */
package com.daldevel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.TutoringSessionLogicActivity;
import com.daldevel.fragment.tutoring.TutoringFragment;
import com.daldevel.model.tutoring_model.Tutoring;
import com.daldevel.testMaxAPI.API;
import com.daldevel.util.TutoringManager;
import com.google.gson.JsonPrimitive;
import com.stripe.android.view.CardInputWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TutoringTest {
    /**
     * Slots are half hours from midnight, so slot 20 is 20 × 30 = 600 minutes, that is 10:00.
     */
    private static final int TEN_AM = 20;   // start slot (half hours from midnight)
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The tutoring page (the main pager's page, the Tutoring menu entry) with the hours the server counts. */
    private FragmentActivity tutoringPage(String hoursShown) {
        // A bare FragmentActivity hosts the fragment, and commitNow attaches it at once so its
        // views can be looked up on the next lines.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TutoringFragment()).commitNow();
        TextView hours = host.findViewById(R.id.tutoring_hours_available);
        // The wait ends when the hours label reads the given figure, which shows the fragment has
        // the server's count: 180 minutes show as "3" and 600 as "10".
        TestSupport.waitFor("hours", () -> hours.getText().toString().equals(
                host.getString(R.string.tutoring_hours_available, hoursShown)));
        return host;
    }

    private TutoringSessionLogicActivity startBooking(FragmentActivity page) {
        // In Robolectric the tap only records the started intent, so the flow activity is built
        // from that intent by hand.
        page.findViewById(R.id.tutoring_schedule_button).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        TutoringSessionLogicActivity flow = Robolectric.buildActivity(TutoringSessionLogicActivity.class, intent).setup().get();
        TestSupport.waitFor("flow", () -> true);
        return flow;
    }

    /** Chooses a session from 10:00AM lasting the given minutes and taps Next. */
    private static void choose(TutoringSessionLogicActivity flow, int minutes) {
        ((Spinner) flow.findViewById(R.id.tutoring_start_spinner)).setSelection(TEN_AM);
        ((Spinner) flow.findViewById(R.id.tutoring_end_spinner))
                .setSelection(TEN_AM + minutes / 30 - TutoringManager.END_TIMES_OFFSET);
        // Next is tapped after both spinners are set. The end index is the end slot less
        // END_TIMES_OFFSET; for 120 minutes the end slot is 20 + 4 = 24.
        flow.findViewById(R.id.tutoring_selection_next).performClick();
        TestSupport.waitFor("next", () -> true);
    }

    private static int page(TutoringSessionLogicActivity flow) {
        // The index of the flow pager's current page, compared against the PAGE_ constants.
        return ((ViewPager) flow.findViewById(R.id.tutoring_flow_pager)).getCurrentItem();
    }

    private static String popup() {
        // The latest dialog counts only while it is showing, so a dismissed one yields an empty
        // string and contains checks on it fail.
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : ServerState.texts(d.getWindow().getDecorView());
    }

    @Test
    public void sessionIsCheckedOutUnpaidThenBookedWithHoursBought() throws Exception {
        // A fresh user has no tutor_minutes entry, so the page shows 0 hours.
        String email = TestSupport.registerNewUser(ctx, "secret123");
        FragmentActivity page = tutoringPage("0");

        // No hours: the session goes to checkout, and the card payment ends unpaid.
        TutoringSessionLogicActivity flow = startBooking(page);
        choose(flow, 120);
        // With no hours to spend, Next leads to checkout instead of confirmation.
        assertEquals(TutoringSessionLogicActivity.PAGE_CHECKOUT, page(flow));
        flow.findViewById(R.id.tutoring_complete_order_button).performClick();
        TestSupport.waitFor("payment popup", () -> ShadowDialog.getLatestDialog() != null);
        Dialog stripe = ShadowDialog.getLatestDialog();
        // The flow keeps the chosen 120 minutes as the duration to pay for.
        assertEquals(120, TutoringSessionLogicActivity.durationPurchased);
        CardInputWidget card = stripe.findViewById(R.id.card_input_widget);
        // The card entry is complete, so tapping done sends a payment, and the dialog's status
        // text shows the stripeError answer.
        card.setCardNumber("4242424242424242");
        card.setExpiryDate(12, 2030);
        card.setCvcCode("123");
        stripe.findViewById(R.id.dialog_stripe_done).performClick();
        TextView status = stripe.findViewById(R.id.processing_text);
        TestSupport.waitFor("payment answer",
                () -> status.getText().toString().equals(API.ErrorType.stripeError.getErrorDescription()));
        // The failed payment credits nothing on the device or on the server.
        assertEquals(0, Tutoring.getInstance(ctx).getTimeAvailable());
        assertFalse(TutoringManager.isPaidTutoring(ctx));
        assertFalse(ServerState.user(email).has("tutor_minutes"));

        // With three hours bought (granted by the test), the same session is confirmed and booked.
        ServerState.set(email, "tutor_minutes", new JsonPrimitive(180));
        page = tutoringPage("3");
        flow = startBooking(page);
        choose(flow, 120);
        assertEquals(TutoringSessionLogicActivity.PAGE_CONFIRM, page(flow));
        flow.findViewById(R.id.tutoring_confirm_button).performClick();
        TestSupport.waitFor("booking", () -> popup().contains(ctx.getString(R.string.tutoring_session_booked)));
        // Booking 120 of the 180 minutes leaves 60 on the device and on the server, and the server
        // keeps the session with its 120-minute duration.
        assertEquals(60, Tutoring.getInstance(ctx).getTimeAvailable());
        assertEquals(60, ServerState.user(email).get("tutor_minutes").getAsInt());
        assertEquals(120, ServerState.user(email).getAsJsonArray("tutor_sessions").get(0)
                .getAsJsonObject().get("duration").getAsInt());
    }

    @Test
    public void sessionShorterThanTheMinimumIsRefused() throws Exception {
        String email = TestSupport.registerNewUser(ctx, "secret123");
        // 600 minutes, shown as 10 hours, so the balance cannot be what refuses the short session.
        ServerState.set(email, "tutor_minutes", new JsonPrimitive(600));
        TutoringSessionLogicActivity flow = startBooking(tutoringPage("10"));

        choose(flow, 30);
        // A 30-minute choice brings up the duration error, and the flow stays on selection with no
        // pending session.
        assertTrue(popup(), popup().contains(API.ErrorType.duration.getErrorDescription()));
        assertEquals(TutoringSessionLogicActivity.PAGE_SESSION_SELECTION, page(flow));
        assertNull(TutoringSessionLogicActivity.pendingSession);

        // The error dialog is dismissed first so popup() stops reporting it; then 60 minutes is
        // accepted and held as the pending session.
        ShadowDialog.getLatestDialog().dismiss();
        choose(flow, 60);
        assertEquals(TutoringSessionLogicActivity.PAGE_CONFIRM, page(flow));
        assertEquals(60, TutoringSessionLogicActivity.pendingSession.getDuration());
    }
}
