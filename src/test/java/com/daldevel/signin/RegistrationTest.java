/*
 * Covers sign-up from the welcome screen: the full path to the main screen, an email already
 * taken, a device held by another account, and a wrong phone PIN. Screens.signUp and createAccount
 * drive the registration pager page by page, and the tests read the current page to see where the
 * flow stopped. Accounts and device bindings live on the test server. Their results are checked
 * both in the app's stored preferences and in the screen opened next.
 */
package com.daldevel.signin;

import static com.daldevel.signin.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.section_intro.adapter.RegistrationAdapter;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.section_intro.view.RegistrationActivity;
import com.daldevel.section_intro.view.WelcomeActivity;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.database.TestDatesDbUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-up from the welcome screen: create account, student info, phone verification. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        appStart();
    }

    @Test
    public void newUserRegistersToTheMainScreenAndTheNextStartGoesStraightThere() throws Exception {
        String email = TestSupport.newEmail();
        // Goes through account, student info and phone verification, and fails unless the main
        // screen's intent is produced.
        signUp(email, "secret1");

        assertTrue(SharedPreferenceUtility.isUserLoggedIn(ctx));
        assertFalse(IntroManager.getNeedsPNum(ctx));
        assertTrue(SharedPreferenceUtility.isVerificationPhone(ctx));
        assertEquals(email, SharedPreferenceUtility.getUserEmail(ctx));
        // A positive id shows the server assigned one; -1 is the value used elsewhere for none.
        assertTrue(SharedPreferenceUtility.getUserId(ctx) > 0);
        // the defaults the pickers offered: the next exam date of the testdates table, score 165
        assertEquals(TestDatesDbUtil.getDates(ctx, 10, false).get(0), SharedPreferenceUtility.getExamDate(ctx));
        assertEquals("165", IntroManager.getUserTargetScore(ctx));

        WelcomeActivity next = start(WelcomeActivity.class, null);
        // With the user signed in and verified, the welcome screen finishes at once and forwards
        // to the main screen.
        assertTrue(next.isFinishing());
        opened(next, MainActivity.class);
    }

    @Test
    public void anEmailAlreadyTakenShowsTheServersReasonAndStaysOnTheForm() {
        String email = TestSupport.registerNewUser(ctx, "secret1");

        RegistrationActivity reg = createAccount(email, "other12");
        // The server's own wording is shown in the pop-up.
        TestSupport.waitFor("error", () -> popUp().contains("already exists"));
        assertEquals(RegistrationAdapter.CREATE_ACCOUNT, page(reg));
        // The registration screen keeps the back key enabled, so the user is not trapped on a form
        // that failed.
        assertTrue(RegistrationActivity.backPressedAllowed);
    }

    @Test
    public void aSecondUserOnTheSameDeviceReleasesItAndRegisters() {
        // A fresh device id, so only this test's first account holds it.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + TestSupport.newEmail());
        TestSupport.registerNewUser(ctx, "secret1");   // the first user's account holds this device

        // A second, new email on the same device triggers the server's offer to release the
        // device.
        RegistrationActivity reg = createAccount(TestSupport.newEmail(), "secret2");
        String deactivate = ctx.getString(R.string.deactivate_now);
        TestSupport.waitFor("deactivation offer", () -> popUp().contains(deactivate));
        assertEquals(RegistrationAdapter.CREATE_ACCOUNT, page(reg));

        tapPopUpButton(deactivate);
        // Accepting the offer releases the device and lets registration continue to the student
        // info page.
        TestSupport.waitFor("student info page", () -> page(reg) == RegistrationAdapter.STUDENT_INFO);
    }

    @Test
    public void aWrongPinIsRefusedAndTheUserStaysSignedOut() throws Exception {
        String email = TestSupport.registerNewUser(ctx, "secret1");
        // Starts directly on the verification page, as the welcome screen does for a signed-in
        // user who still owes a phone number.
        Intent intent = new Intent(ctx, RegistrationActivity.class)
                .putExtra(RegistrationActivity.KEY_START_PAGE, RegistrationAdapter.VERIFICATION);
        RegistrationActivity reg = start(RegistrationActivity.class, intent);

        type(reg, R.id.phoneNumberPrompt, PHONE);
        long answers = results(IntroManager.KEY_NOTIF_SUCCESS);
        tapAndLeave(reg, R.id.verifyButton);
        TestSupport.waitFor("server's answer", () -> results(IntroManager.KEY_NOTIF_SUCCESS) > answers);
        resume(reg);
        TestSupport.waitFor("PIN boxes", () -> reg.findViewById(R.id.codeInputLayout).isShown());
        String pin = codes(email).getString("phone_code");
        // Builds a PIN that always differs from the real one: add one, wrap at 10000 and pad to
        // four digits, so "0420" becomes "0421" and "9999" becomes "0000".
        enterPin(reg, String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));

        String refused = ctx.getString(R.string.phone_verification_incorrect_code);
        TestSupport.waitFor("error", () -> popUp().contains(refused));
        assertNull(shadowOf(reg).getNextStartedActivity());
        assertFalse(SharedPreferenceUtility.isUserLoggedIn(ctx));
        // Either a still-set phone-owed flag or no verified-phone mark shows the wrong PIN
        // verified nothing.
        assertTrue(IntroManager.getNeedsPNum(ctx) || !SharedPreferenceUtility.isVerificationPhone(ctx));
    }
}
