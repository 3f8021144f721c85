/*
 * Runs the forgot-password flow from the login form to a new password, then checks that only the
 * new password logs in. The reset code is read from the test server's stub codes endpoint through
 * Screens.codes, standing in for the email. ForgotPasswordActivity is started on top of the paused
 * welcome screen, and the welcome screen is resumed once it finishes. This order matters because
 * the later logins use the same welcome screen.
 */
package com.daldevel.signin;

import static com.daldevel.signin.Screens.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.section_intro.view.ForgotPasswordActivity;
import com.daldevel.section_intro.view.RegistrationActivity;
import com.daldevel.section_intro.view.WelcomeActivity;
import com.daldevel.util.SharedPreferenceUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Forgot password" on the login form: a code by email, then the code and a new password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        appStart();
    }

    @Test
    public void aResetPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        String email = TestSupport.registerNewUser(ctx, "secret1");
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        tap(welcome, R.id.welcome_log_in);
        // The forgot-password link is found by its text inside the password field, since it has no
        // id of its own to look it up by.
        View forgot = findText(welcome.findViewById(R.id.welcome_login_password), ctx.getString(R.string.action_forgot_password));
        assertNotNull(forgot);
        forgot.performClick();
        // Runs the main looper so the click's activity start is recorded before next() reads it.
        idle();

        ForgotPasswordActivity reset = next(welcome, ForgotPasswordActivity.class);
        type(reset, R.id.emailPrompt, email);
        // Counted before the tap so the wait ends on this request's success broadcast, not on an
        // earlier one.
        long answers = results(IntroManager.KEY_NOTIF_SUCCESS);
        tapAndLeave(reset, R.id.continueButton);
        TestSupport.waitFor("server's answer", () -> results(IntroManager.KEY_NOTIF_SUCCESS) > answers);
        // The answer was delivered while the screen was paused; resuming lets it act on it and
        // reveal the code form.
        resume(reset);
        TestSupport.waitFor("code form", () -> reset.findViewById(R.id.codePrompt).isShown());
        // The reset code comes from the server's stub endpoint instead of an email.
        type(reset, R.id.codePrompt, codes(email).getString("reset_code"));
        type(reset, R.id.passwordPrompt, "newpass2");
        tap(reset, R.id.continueButton);
        // The reset screen finishing is the sign that the server accepted the code and the new
        // password.
        TestSupport.waitFor("reset done", reset::isFinishing);
        // next() paused the welcome screen when the reset screen opened, so it has to come back to
        // the front before the login form is used again.
        resume(welcome);

        logIn(welcome, email, "secret1");
        TestSupport.waitFor("error", () -> popUp().contains("The password you entered is incorrect."));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // Closes the error pop-up before the second attempt.
        tapPopUpButton(ctx.getString(R.string.dismiss));

        logIn(welcome, email, "newpass2");
        TestSupport.waitFor("next screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        // The new password works, but the account still has no phone, so the login leads to
        // verification rather than the main screen.
        opened(welcome, RegistrationActivity.class);  // no phone number yet
        assertTrue(SharedPreferenceUtility.isUserLoggedIn(ctx));
    }
}
