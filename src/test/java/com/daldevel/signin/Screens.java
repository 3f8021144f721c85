package com.daldevel.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.section_intro.adapter.RegistrationAdapter;
import com.daldevel.section_intro.view.RegistrationActivity;
import com.daldevel.section_intro.view.WelcomeActivity;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.view.TMaxEditText;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.facebook.FacebookSdk;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the sign-in screens: start a screen with the intent the app sent, type,
 * tap, read the pop-up that shows; and the whole sign-up from the welcome screen.
 */
final class Screens {
    static final String PHONE = "+15551234567";

    private Screens() {
    }

    /**
     * What the device does at app start that Robolectric leaves out: it installs no content
     * providers, so the Facebook SDK's FacebookInitProvider (in the manifest) never runs.
     */
    static void appStart() {
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        CONTROLLERS.clear();
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The screen the activity opened, started; the opener pauses behind it as on a device. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = opened(from, cls);
        if (!from.isFinishing()) {
            CONTROLLERS.get(from).pause();
        }
        return start(cls, intent);
    }

    /** The screen comes back to the front when the one above it closed. */
    static void resume(Activity a) {
        CONTROLLERS.get(a).resume();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity opened (fails if none). */
    static Intent opened(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static void type(Activity a, int id, String text) {
        ((TMaxEditText) a.findViewById(id)).setText(text);
        idle();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Taps, and the user leaves the screen (home button, a call) before the main thread runs again,
     * so the server's answer comes while the screen is paused.
     */
    static void tapAndLeave(Activity a, int id) {
        a.findViewById(id).performClick();
        CONTROLLERS.get(a).pause();
    }

    /** How many result broadcasts of this kind the app has sent: one more means the server's answer came in. */
    static long results(String action) {
        return List.copyOf(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .filter(i -> action.equals(i.getAction())).count();
    }

    /** Gives focus to the input of a TMaxEditText, as a tap on it does. */
    static void focus(Activity a, int id) {
        View field = a.findViewById(id);
        ((ViewGroup) field).setFocusableInTouchMode(true);
        findInput(field).requestFocus();
        idle();
    }

    private static View findInput(View v) {
        if (v instanceof TextView && ((TextView) v).isFocusable()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findInput(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    /** The texts of the pop-up on screen, or "" without one. */
    static String popUp() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    static void tapPopUpButton(String text) {
        TextView button = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
        idle();
    }

    /** The login form of the welcome screen, filled in and sent. */
    static void logIn(WelcomeActivity welcome, String email, String password) {
        if (!welcome.findViewById(R.id.welcome_login_layout).isShown()) {
            tap(welcome, R.id.welcome_log_in);
        }
        type(welcome, R.id.welcome_login_email, email);
        type(welcome, R.id.welcome_login_password, password);
        tap(welcome, R.id.welcome_login_button);
    }

    static int page(Activity registration) {
        return ((ViewPager) registration.findViewById(R.id.registration_pager)).getCurrentItem();
    }

    static JSONObject codes(String email) throws Exception {
        return new JSONObject(TestSupport.serverGet("/stub/codes?email=" + email));
    }

    /**
     * Phone number, then the PIN the server sent, on the verification page; returns the main
     * screen's intent (the main screen itself belongs to the course screen's tests).
     */
    static Intent verifyPhone(RegistrationActivity reg, String email) throws Exception {
        type(reg, R.id.phoneNumberPrompt, PHONE);
        tap(reg, R.id.verifyButton);
        TestSupport.waitFor("PIN boxes", () -> reg.findViewById(R.id.codeInputLayout).getVisibility() == View.VISIBLE);
        enterPin(reg, codes(email).getString("phone_code"));
        TestSupport.waitFor("main screen", () -> shadowOf(reg).peekNextStartedActivity() != null);
        return opened(reg, MainActivity.class);
    }

    static void enterPin(RegistrationActivity reg, String pin) {
        int[] boxes = {R.id.c1, R.id.c2, R.id.c3, R.id.c4};
        for (int i = 0; i < 4; i++) {
            ((TextView) reg.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
        tap(reg, R.id.verifyButton);
    }

    /** Create account page filled in and sent; returns the registration screen (still on that page). */
    static RegistrationActivity createAccount(String email, String password) {
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        tap(welcome, R.id.welcome_get_started);
        RegistrationActivity reg = next(welcome, RegistrationActivity.class);
        assertEquals(RegistrationAdapter.CREATE_ACCOUNT, page(reg));
        type(reg, R.id.namePrompt, "Ada Lovelace");
        type(reg, R.id.emailPrompt, email);
        type(reg, R.id.passwordPrompt, password);
        tap(reg, R.id.registerButton);
        return reg;
    }

    /** The whole sign-up from the welcome screen to the main screen's intent. */
    static Intent signUp(String email, String password) throws Exception {
        RegistrationActivity reg = createAccount(email, password);
        TestSupport.waitFor("student info page", () -> page(reg) == RegistrationAdapter.STUDENT_INFO);
        TextView school = (TextView) findInput(reg.findViewById(R.id.schoolPrompt));
        type(reg, R.id.schoolPrompt, ((android.widget.AutoCompleteTextView) school).getAdapter().getItem(0).toString());
        focus(reg, R.id.yearPrompt);
        focus(reg, R.id.targetScorePrompt);
        focus(reg, R.id.examPrompt);
        tap(reg, R.id.submitButton);
        assertEquals(RegistrationAdapter.VERIFICATION, page(reg));
        return verifyPhone(reg, email);
    }
}
