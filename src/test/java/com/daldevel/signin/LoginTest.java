/*
 * Drives the welcome screen's login form against a live test server and checks where each outcome
 * leads: an account without a phone number is sent to verification, a wrong password raises the
 * server's message, and a device held by another account can be released. Each test registers a
 * fresh account through TestSupport, then acts on screens through the Screens helpers. The tests
 * share state through the application's preferences, the ANDROID_ID secure setting and the Screens
 * controller map. The helpers rely on the map being reset by appStart before every test.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Log in" on the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Robolectric's application context; preferences written through it are the ones every screen
     * in the same test reads.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears the Screens controller map so resume and next only find activities started by
        // this test.
        appStart();
    }

    @Test
    public void aUserWithoutPhoneIsSentToVerificationThenLogsInOnAFreshInstallStraightToTheMainScreen() throws Exception {
        String email = TestSupport.registerNewUser(ctx, "secret1");

        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        tap(welcome, R.id.welcome_log_in);
        type(welcome, R.id.welcome_login_email, email);
        type(welcome, R.id.welcome_login_password, "secret1");
        // The count is taken before the tap, so the wait below ends only on a success broadcast
        // sent after this login, not on one sent earlier.
        long answers = results(IntroManager.KEY_NOTIF_SUCCESS);
        // The screen is paused before the main thread runs, so the server's answer arrives while
        // it is in the background and is only acted on after the resume below.
        tapAndLeave(welcome, R.id.welcome_login_button);
        TestSupport.waitFor("server's answer", () -> results(IntroManager.KEY_NOTIF_SUCCESS) > answers);
        resume(welcome);
        // Peek leaves the intent in place, so next() further down can still take it from the same
        // activity.
        TestSupport.waitFor("next screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertTrue(SharedPreferenceUtility.isUserLoggedIn(ctx));
        // The account was registered without a phone number, so a successful login leaves the
        // phone-owed flag set.
        assertTrue(IntroManager.getNeedsPNum(ctx));
        // a start before the phone is verified opens the verification page again
        Intent restart = opened(start(WelcomeActivity.class, null), RegistrationActivity.class);
        // A missing extra yields -1, which fails the comparison instead of passing silently.
        assertEquals(RegistrationAdapter.VERIFICATION, restart.getIntExtra(RegistrationActivity.KEY_START_PAGE, -1));
        // Takes the intent from the first welcome screen, pauses that screen and starts the
        // verification page from it.
        RegistrationActivity reg = next(welcome, RegistrationActivity.class);
        assertEquals(RegistrationAdapter.VERIFICATION, page(reg));
        verifyPhone(reg, email);

        // a fresh install: nothing stored, the server knows the phone now
        ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().clear().commit();
        WelcomeActivity again = start(WelcomeActivity.class, null);
        // With nothing stored, the screen stays up showing the intro instead of forwarding
        // straight on.
        assertFalse(again.isFinishing());
        logIn(again, email, "secret1");
        TestSupport.waitFor("main screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        opened(again, MainActivity.class);
        // The server now holds a verified phone, so the login clears the flag and opens the main
        // screen rather than verification.
        assertFalse(IntroManager.getNeedsPNum(ctx));
        assertEquals(email, SharedPreferenceUtility.getUserEmail(ctx));
    }

    @Test
    public void aWrongPasswordShowsTheServersReason() {
        String email = TestSupport.registerNewUser(ctx, "secret1");

        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        logIn(welcome, email, "secret2");
        TestSupport.waitFor("error", () -> popUp().contains("The password you entered is incorrect."));
        // Null means the failed login opened no screen at all.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertFalse(SharedPreferenceUtility.isUserLoggedIn(ctx));
        // The button must be enabled again after the refusal so the user can retry.
        assertTrue(welcome.findViewById(R.id.welcome_login_button).isEnabled());
    }

    @Test
    public void aDeviceBoundToAnotherAccountIsReleasedAndTheLoginGoesThrough() {
        // A device id built from a fresh email keeps each run from colliding with device bindings
        // left on the server by earlier runs.
        String device = "device-" + TestSupport.newEmail();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        TestSupport.registerNewUser(ctx, "secret1");             // this device now serves that account
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, device + "-other");
        // Resets the stored user id between the two registrations.
        SharedPreferenceUtility.setUserId(ctx, -1);
        String email = TestSupport.registerNewUser(ctx, "secret2"); // another account, from another device
        // Back on the first device, which the server still links to the first account, the test
        // logs in as the second.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, device);

        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        logIn(welcome, email, "secret2");
        String deactivate = ctx.getString(R.string.deactivate_now);
        TestSupport.waitFor("deactivation offer", () -> popUp().contains(deactivate));
        // Nothing is stored as logged in while the deactivation offer is open.
        assertFalse(SharedPreferenceUtility.isUserLoggedIn(ctx));

        tapPopUpButton(deactivate);
        TestSupport.waitFor("next screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertTrue(SharedPreferenceUtility.isUserLoggedIn(ctx));
        assertEquals(email, SharedPreferenceUtility.getUserEmail(ctx));
    }
}
