/*
 * Checks what WelcomeActivity does on launch. A new user sees five intro pages with both "Get
 * started" and "Log in"; a stored signed-in state instead forwards the user to the main screen or
 * to phone verification. Each test builds the activity through Robolectric in a try-with-resources
 * block, so the controller is closed when the test ends. The routing tests write the preferences
 * before the activity is built, because the welcome screen reads them while being set up.
 */
package com.daldevel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.daldevel.R;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.section_intro.adapter.RegistrationAdapter;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.section_intro.view.RegistrationActivity;
import com.daldevel.section_intro.view.WelcomeActivity;
import com.daldevel.util.SharedPreferenceUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * What the launcher screen shows, and where a returning user starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newUserSeesIntroPagesAndBothButtons() {
        try (ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup()) {
            WelcomeActivity activity = c.get();
            ViewPager pager = activity.findViewById(R.id.welcome_intro_pager);
            // The intro pager holds exactly five pages.
            assertEquals(5, pager.getAdapter().getCount());
            pager.setCurrentItem(1, false);
            // Running the main looper lets the pager lay out the page it was moved to before its
            // text is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Page index 1 shows the first intro heading; the check only accepts text that is
            // actually on screen.
            assertTrue(isShownText(pager, activity.getString(R.string.heading_intro_1)));

            View getStarted = activity.findViewById(R.id.welcome_get_started);
            View logIn = activity.findViewById(R.id.welcome_log_in);
            assertTrue(getStarted.isShown());
            assertTrue(logIn.isShown());

            // "Log in" swaps the intro for the login form; "Get started" opens the sign-up screen.
            logIn.performClick();
            assertTrue(activity.findViewById(R.id.welcome_login_form).isShown());
            // Back leaves the login form before "Get started" is tapped.
            activity.onBackPressed();
            getStarted.performClick();
            // Get rather than peek, since this test reads the started screen only once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void signedInUserWithoutVerificationStartsOnMainScreen() {
        // Signed in, with no phone owed: the state a verified user leaves behind.
        SharedPreferenceUtility.setLoggedIn(context, true);
        IntroManager.setNeedsPNum(context, false);
        try (ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup()) {
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // The welcome screen closes itself, so it is not left under the main screen.
            assertTrue(c.get().isFinishing());
        }
    }

    @Test
    public void signedInUserOwingPhoneNumberStartsOnVerification() {
        SharedPreferenceUtility.setLoggedIn(context, true);
        // The same signed-in state, but still owing a phone number.
        IntroManager.setNeedsPNum(context, true);
        try (ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup()) {
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
            // The start page extra sends the registration screen straight to verification; -1
            // means the extra is missing.
            assertEquals(RegistrationAdapter.VERIFICATION, next.getIntExtra(RegistrationActivity.KEY_START_PAGE, -1));
        }
    }

    /**
     * Depth-first search for a visible TextView whose text contains the given string; it stops at
     * the first match.
     */
    private static boolean isShownText(View v, String text) {
        // isShown also requires every parent to be visible, so text on a hidden pager page does
        // not count.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (isShownText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // No view in this subtree matched.
        return false;
    }
}
