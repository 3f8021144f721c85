/*
 * Decides at launch whether to skip ahead or show the intro, and runs the login round trip.
 * onCreate keeps any push deep link and, for a signed-in user, calls openNextScreen and stops
 * before any layout is set. Otherwise the login button sends email and password through
 * RegistrationManager.attemptToLogin. The result comes back as a broadcast to ReceiveMessages,
 * which is registered from onResume until onDestroy. mLoggingIn is set before each request and
 * cleared when its result arrives; the receiver ignores any result that comes while it is false. A
 * deactivation result opens a dialog that unbinds the device and then repeats the login with the
 * same stored credentials.
 */
package com.daldevel.section_intro.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.daldevel.BaseActivity;
import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.notifications.NotificationsManager;
import com.daldevel.section_intro.adapter.IntroductionPagerAdapter;
import com.daldevel.section_intro.adapter.RegistrationAdapter;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.section_intro.helper.RegistrationManager;
import com.daldevel.util.Constants;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.view.TMaxEditText;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

/**
 * Launcher screen. A signed-in user who needs no phone verification goes straight to the main
 * screen. Everyone else sees the intro pages with "Get started" (registration) and "Log in"
 * (email and password form, forgot password, device deactivation). A push notification opens this
 * screen with its deep link, which is handed on to the main screen.
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * Bundle keys that carry the form state through a recreation: whether the form is showing,
     * whether a request is running, and the state of both input views.
     */
    private static final String KEY_LOGIN_SHOWING = "KEY_LOGIN_SHOWING";
    private static final String KEY_LOGGING_IN = "KEY_LOGGING_IN";
    private static final String KEY_EMAIL = "KEY_EMAIL";
    private static final String KEY_PASSWORD = "KEY_PASSWORD";

    private View mIntroLayout;
    private View mLoginLayout;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TMaxEditText mEmailView;
    private TMaxEditText mPassView;
    private View mLoginButton;
    private IntroManager mIntroManager;

    /**
     * Snapshot of the fields taken by getText; the deactivation flow logs in again with these
     * values, not with whatever is in the fields at that moment.
     */
    private String mEmail;
    private String mPassword;
    /**
     * True from the moment a request is sent until its broadcast result is handled; it blocks back
     * navigation and double submits.
     */
    private boolean mLoggingIn;
    /**
     * True while the deactivation dialog or its request is pending, so attemptLogin does nothing
     * meanwhile.
     */
    private boolean mDeactivating;

    /**
     * Deep link of the push notification that opened this screen, if any.
     */
    private String mDeepLink;

    /**
     * Registered once in onResume and removed only in onDestroy, so a result still arrives while
     * another screen covers this one.
     */
    private final BroadcastReceiver mReceiver = new ReceiveMessages();
    private boolean mReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The click is logged once; a recreated screen gets the link back from its saved state.
        mDeepLink = savedInstanceState == null ? readDeepLink(getIntent())
                : savedInstanceState.getString(NotificationsManager.KEY_PUSH_DEEP_LINK);

        // Returning here leaves every view field null, which is why onSaveInstanceState and
        // onBackPressed check mLoginLayout before using views.
        if (isSignedIn()) {
            openNextScreen();
            return;
        }

        setContentView(R.layout.activity_welcome);
        mIntroManager = new IntroManager();

        IntroManager.addTopDresserAnimation(this, findViewById(R.id.welcome_top_dresser),
                (ImageView) findViewById(R.id.welcome_top_dresser_inner),
                (ImageView) findViewById(R.id.welcome_top_dresser_outer));

        ViewPager introPager = findViewById(R.id.welcome_intro_pager);
        introPager.setAdapter(new IntroductionPagerAdapter(getSupportFragmentManager()));

        mIntroLayout = findViewById(R.id.welcome_intro_layout);
        mLoginLayout = findViewById(R.id.welcome_login_layout);
        mLoginFormView = findViewById(R.id.welcome_login_form);
        mLoginStatusView = findViewById(R.id.welcome_login_status);
        mEmailView = findViewById(R.id.welcome_login_email);
        mPassView = findViewById(R.id.welcome_login_password);
        mLoginButton = findViewById(R.id.welcome_login_button);

        findViewById(R.id.welcome_get_started).setOnClickListener(v -> {
            // Records that the user chose registration rather than login before
            // RegistrationActivity opens.
            SharedPreferenceUtility.setTypeLogin(this, Constants.TYPE_LOGIN_GET_STARTED);
            startActivity(new Intent(this, RegistrationActivity.class));
        });
        findViewById(R.id.welcome_log_in).setOnClickListener(v -> showLogin(true));
        findViewById(R.id.welcome_login_close).setOnClickListener(v -> onBackPressed());

        // Activated means both fields are valid; enabled means no request is running.
        mLoginButton.setOnClickListener(v -> {
            // Taps are ignored until checkValidFields has activated the button, so a request is
            // never sent with an invalid email or a password that fails the rule.
            if (v.isActivated()) {
                attemptLogin();
            }
        });
        // Starts inactive; only a text change in either field can activate it.
        mLoginButton.setActivated(false);
        mEmailView.setTextChangedCallBack(this::checkValidFields);
        mPassView.setTextChangedCallBack(this::checkValidFields);
        mEmailView.setEnterButtonListener(() -> mPassView.requestFocus());
        mPassView.setEnterButtonListener(() -> MyApplication.hideCurrentKeyboard(this));
        mPassView.setForgotPasswordCallBack(() -> IntroManager.forgotPasswordEmail(this));

        if (savedInstanceState != null) {
            mEmailView.restoreInstanceState(savedInstanceState.getParcelable(KEY_EMAIL));
            mPassView.restoreInstanceState(savedInstanceState.getParcelable(KEY_PASSWORD));
            // A recreation in the middle of a request restores the flag, so the progress view
            // comes back and the pending result is still accepted.
            mLoggingIn = savedInstanceState.getBoolean(KEY_LOGGING_IN, false);
            showLogin(savedInstanceState.getBoolean(KEY_LOGIN_SHOWING, false));
            // Refills mEmail and mPassword from the restored fields, which a deactivation re-login
            // needs after recreation.
            getText();
            if (mLoggingIn) {
                showProgress(true);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String deepLink = readDeepLink(intent);
        // A later intent without a link keeps the earlier link rather than clearing it.
        if (deepLink != null) {
            mDeepLink = deepLink;
        }
        // A notification tapped while this screen is already open goes on immediately if the user
        // is signed in.
        if (isSignedIn()) {
            openNextScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When onCreate has already called openNextScreen and finish, no receiver is registered
        // for a screen that is closing.
        if (isFinishing()) {
            return;
        }
        if (!mReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(IntroManager.KEY_NOTIF_SUCCESS);
            intentFilter.addAction(IntroManager.KEY_NOTIF_ERROR);
            intentFilter.addAction(IntroManager.KEY_NOTIF_DEACTIVATION);
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            mReceiverRegistered = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored before the null check so the link survives even when no layout was inflated.
        outState.putString(NotificationsManager.KEY_PUSH_DEEP_LINK, mDeepLink);
        if (mLoginLayout == null) {
            return;
        }
        outState.putBoolean(KEY_LOGIN_SHOWING, mLoginLayout.getVisibility() == View.VISIBLE);
        outState.putBoolean(KEY_LOGGING_IN, mLoggingIn);
        outState.putParcelable(KEY_EMAIL, mEmailView.saveInstanceState());
        outState.putParcelable(KEY_PASSWORD, mPassView.saveInstanceState());
    }

    @Override
    public void onBackPressed() {
        // The login form goes back to the intro pages, unless a request is running.
        if (mLoginLayout != null && mLoginLayout.getVisibility() == View.VISIBLE) {
            if (!mLoggingIn) {
                MyApplication.hideCurrentKeyboard(this);
                showLogin(false);
            }
            return;
        }
        super.onBackPressed();
    }

    /**
     * Logs the notification click and returns its deep link, or null without one.
     */
    private String readDeepLink(Intent intent) {
        // Only an intent that carries the deep-link extra counts as a notification click; other
        // launches log nothing.
        if (intent == null || intent.getExtras() == null
                || !intent.hasExtra(NotificationsManager.KEY_PUSH_DEEP_LINK)) {
            return null;
        }
        return NotificationsManager.readNotifIntentInfo(getApplicationContext(), intent.getExtras());
    }

    private boolean isSignedIn() {
        return SharedPreferenceUtility.isUserLoggedIn(this);
    }

    /**
     * A signed-in user who still owes a phone number goes to the verification page, everyone else
     * to the main screen with the notification's deep link.
     */
    private void openNextScreen() {
        Intent intent;
        // The verification page is opened directly through RegistrationActivity's KEY_START_PAGE
        // extra, skipping the earlier sign-up pages.
        if (IntroManager.getNeedsPNum(this)) {
            intent = new Intent(this, RegistrationActivity.class);
            intent.putExtra(RegistrationActivity.KEY_START_PAGE, RegistrationAdapter.VERIFICATION);
        } else {
            intent = new Intent(this, Constants.getNextActivityPostRegistration());
            // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target already in the
            // task is brought forward and receives this intent through onNewIntent instead of a
            // new copy being created; the screens above it are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (mDeepLink != null) {
                intent.putExtra(NotificationsManager.KEY_PUSH_DEEP_LINK, mDeepLink);
            }
        }
        startActivity(intent);
        finish();
    }

    private void showLogin(boolean show) {
        if (show) {
            // Only opening the form records the login type; closing it leaves the stored type
            // unchanged.
            SharedPreferenceUtility.setTypeLogin(this, Constants.TYPE_LOGIN_EXISTING_STUDENT);
        }
        mLoginLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        mIntroLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void checkValidFields() {
        // Re-evaluated on every keystroke in either field, so clearing one field deactivates the
        // button again.
        mLoginButton.setActivated(mIntroManager.isEmailValid(mEmailView.getText())
                && IntroManager.doesPasswordMeetReq(mPassView.getText()));
    }

    private void getText() {
        // Surrounding spaces are removed from the email only; the password is sent exactly as
        // typed.
        mEmail = mEmailView.getText().trim();
        mPassword = mPassView.getText();
    }

    private void attemptLogin() {
        MyApplication.hideCurrentKeyboard(this);
        // The keyboard is hidden first so it closes even when the tap is ignored.
        if (mLoggingIn || mDeactivating) {
            return;
        }
        getText();
        // Set before the request so that the receiver, which drops results while the flag is
        // false, accepts this one.
        mLoggingIn = true;
        showProgress(true);
        RegistrationManager.attemptToLogin(getApplicationContext(), mEmail, mPassword);
    }

    private void showProgress(boolean show) {
        // Disabling the button stops new taps while the progress view is shown; the activated
        // state, which reflects field validity, is left as it is.
        mLoginButton.setEnabled(!show);
        IntroManager.showProgress(this, mLoginStatusView, mLoginFormView, show);
    }

    /**
     * This device is bound to another account: offers to unbind it, then logs in again with the
     * same email and password.
     */
    private void showDeactivationDialog(String message) {
        // Set as soon as the dialog appears and cleared by Cancel or by the deactivation result.
        mDeactivating = true;
        PopUpHeader header = new PopUpHeader(this, R.drawable.popup_caution, R.string.deactivate_device, message);
        PopUpButton deactivateButton = new PopUpButton(this, PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.deactivate_now, (popUpController, view) -> {
            popUpController.dismissPopUp();
            // Re-armed because the receiver cleared the flag when it handled the deactivation
            // broadcast, and the repeated login's result must be accepted.
            mLoggingIn = true;
            showProgress(true);
            RegistrationManager.deactivateUserAccount(mEmail, getApplicationContext(), (result, errorMsg) ->
                    // The delegate runs on a network thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mDeactivating = false;
                        if (result) {
                            // mLoggingIn stays true, so the success or error of this repeated
                            // login is handled by ReceiveMessages like a first attempt.
                            RegistrationManager.attemptToLogin(getApplicationContext(), mEmail, mPassword);
                        } else {
                            // On a failed unbind the form is unlocked and the user can edit the
                            // fields and try again.
                            mLoggingIn = false;
                            showProgress(false);
                            IntroManager.showErrorDialog(this, R.string.deactivation_error, errorMsg);
                        }
                    }));
        });
        PopUpButton cancelButton = new PopUpButton(this, PopUpButton.ButtonStyle.TransparentRoundedEnabled, R.string.cancel, (popUpController, view) -> {
            mDeactivating = false;
            popUpController.dismissPopUp();
        });
        PopUpButtonGroup group = new PopUpButtonGroup(this, PopUpButtonGroup.ButtonOrientation.Vertical, deactivateButton, cancelButton);
        new PopUpController(this, header, null, group, null).createPopUp(true);
    }

    /**
     * Receives the login and registration results that RegistrationManager broadcasts.
     */
    private class ReceiveMessages extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The handling is posted to the main thread because it changes views and may start the
            // next screen.
            new Handler(Looper.getMainLooper()).post(() -> {
                String action = intent.getAction();
                // Results of the registration and password screens above this one are theirs.
                if (action == null || isFinishing() || !mLoggingIn) {
                    return;
                }
                switch (action) {
                    case IntroManager.KEY_NOTIF_SUCCESS:
                        // Cleared before leaving so a late duplicate broadcast finds the flag
                        // false and is dropped.
                        mLoggingIn = false;
                        openNextScreen();
                        break;
                    case IntroManager.KEY_NOTIF_ERROR:
                        mLoggingIn = false;
                        showProgress(false);
                        IntroManager.showErrorDialog(WelcomeActivity.this, R.string.login_error,
                                intent.getStringExtra(IntroManager.KEY_ERROR_MESSAGE));
                        break;
                    case IntroManager.KEY_NOTIF_DEACTIVATION:
                        // The request is over, so the form is unlocked before the dialog decides
                        // whether to start a deactivation.
                        mLoggingIn = false;
                        showProgress(false);
                        showDeactivationDialog(intent.getStringExtra(IntroManager.KEY_ERROR_MESSAGE));
                        break;
                }
            });
        }
    }
}
