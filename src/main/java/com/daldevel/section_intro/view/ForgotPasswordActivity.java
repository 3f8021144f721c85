/*
 * Runs a two-step password reset dialog: first the user enters an email and the screen posts a
 * "generate" request, then the user enters a code and a new password and the screen posts a
 * "reset" request carrying the encrypted, hex-encoded password. setView switches which fields
 * show, rebinds the continue button's validity watcher and reruns validation. processRequest locks
 * the screen and builds the form for the current mode, and requestServer posts it asynchronously.
 * The outcome arrives as a broadcast to the inner receiver, which unlocks the screen and then
 * advances, closes or shows an error. Mode, field contents, the in-flight flag and any shown error
 * survive recreation through the saved-instance bundle.
 */
package com.daldevel.section_intro.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.daldevel.BaseActivity;
import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.testMaxAPI.API;
import com.daldevel.util.MCrypt;
import com.daldevel.util.TMAXNetworkHelper;
import com.daldevel.view.TMaxEditText;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity {

    /**
     * The two values of mCurrentMode, which setView, checkValidFields, processRequest and the
     * error fallback in requestServer all branch on.
     */
    public static final int MODE_SEND_EMAIL = 1;
    public static final int MODE_ENTER_CODE = 2;
    private int mCurrentMode = MODE_SEND_EMAIL;
    private static final String KEY_REQUESTING = "KEY_REQUESTING";
    private static final String KEY_MODE = "KEY_MODE";
    private static final String KEY_EMAIL = "KEY_EMAIL";
    private static final String KEY_PASSWORD = "KEY_PASSWORD";
    private static final String KEY_CODE = "KEY_CODE";
    private static final String KEY_ERROR = "KEY_ERROR";
    private static final String KEY_ERROR_SHOWING = "KEY_ERROR_SHOWING";

    private View mFormView;
    private View mStatusView;
    private TMaxEditText mEmailView;
    private TMaxEditText mCodeView;
    private TMaxEditText mPassView;
    private CardView mContinueButton;
    private AppCompatTextView mContinueButtonTitle;
    private AppCompatTextView mTitleText;
    private AppCompatTextView mHeaderText;
    private AppCompatTextView mFooterText;
    private ImageView mLeftButton;
    private ImageView mRightButton;

    private String mEmail = "";
    private String mPassword = "";
    private String mCode = "";

    /**
     * True from processRequest until the receiver handles a result; while set, back, exit and the
     * mode-switch buttons do nothing.
     */
    private boolean mRequesting;
    /**
     * Kept with mErrorMessage so that an error dialog open during recreation is shown again by
     * onCreate.
     */
    private boolean mErrorShowing;
    private String mErrorMessage;

    private IntroManager.TextWatcher mContinueButtonWatcher;
    private IntroManager mIntroManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window being created.
        setTheme(R.style.DialogActivity);
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.anim_none);

        setContentView(R.layout.activity_forgot_password);

        init();

        // The receiver is registered for the life of the screen, so a result broadcast sent while
        // paused still reaches it. The flag stops a second registration.
        if(!myReceiverIsRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("KEY_NOTIF_SUCCESS");
            filter.addAction("KEY_NOTIF_ERROR");
            registerReceiver(myReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            myReceiverIsRegistered = true;
        }

        // Restoring must come after init, because it writes into the views that init looks up and
        // calls setView, which needs the button watcher views.
        getSavedInstanceData(savedInstanceState);

        if(mErrorShowing){
            IntroManager.showErrorDialog(this, R.string.reset_pass_error, mErrorMessage, (controller, view1) -> {
                controller.dismissPopUp();
                mErrorShowing = false;
            });
        }
        else if ( mRequesting )
            showProgress(true);
    }

    private void getSavedInstanceData(Bundle savedInstanceState){

        if (savedInstanceState != null) {
            mEmailView.restoreInstanceState(savedInstanceState.<Parcelable>getParcelable(KEY_EMAIL));
            mCodeView.restoreInstanceState(savedInstanceState.<Parcelable>getParcelable(KEY_CODE));
            mPassView.restoreInstanceState(savedInstanceState.<Parcelable>getParcelable(KEY_PASSWORD));
            mRequesting = savedInstanceState.getBoolean(KEY_REQUESTING, false);
            mCurrentMode = savedInstanceState.getInt(KEY_MODE, MODE_SEND_EMAIL);
            mErrorShowing = savedInstanceState.getBoolean(KEY_ERROR_SHOWING, false);
            // If no message was saved, the generic error description is used so that the dialog
            // never gets a null message.
            mErrorMessage = savedInstanceState.getString(KEY_ERROR, API.ErrorType.genericError.getErrorDescription());

            // Refreshes the cached strings from the restored fields; no trim is applied to the
            // password or the code.
            getText();

        } else
            mCurrentMode = MODE_SEND_EMAIL;


        // setView runs in both branches, so the visible fields and the button state always match
        // mCurrentMode after creation.
        setView(mCurrentMode);
    }

    private void getText(){
        mEmail = mEmailView.getText().trim();
        mPassword = mPassView.getText();
        mCode = mCodeView.getText();
    }

    @Override
    public void onBackPressed() {

        // While a request runs, back is swallowed. In code mode back steps to the email form
        // instead of closing.
        if(!mRequesting) {
            if (mCurrentMode == MODE_ENTER_CODE)
                setView(MODE_SEND_EMAIL);
            else
                super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // The keyboard is hidden before finishing, and the exit animation is set after
        // super.finish so that it replaces the default close transition.
        MyApplication.hideCurrentKeyboard(this);
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
    }


    /**
     * Unlike onBackPressed, this closes the screen straight from either mode, skipping the step
     * back to the email form.
     */
    public void onExitClicked(View v) {
        if(!mRequesting)
            super.onBackPressed();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(KEY_EMAIL, mEmailView.saveInstanceState());
        outState.putParcelable(KEY_PASSWORD, mPassView.saveInstanceState());
        outState.putParcelable(KEY_CODE, mCodeView.saveInstanceState());
        outState.putBoolean(KEY_REQUESTING, mRequesting);
        outState.putInt(KEY_MODE, mCurrentMode);
        outState.putBoolean(KEY_ERROR_SHOWING, mErrorShowing);
        outState.putString(KEY_ERROR, mErrorMessage);
    }

    /**
     * Guards registration in onCreate and unregistration in onDestroy so that each happens at most
     * once per instance.
     */
    boolean myReceiverIsRegistered = false;
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(myReceiverIsRegistered) {
            unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
    }

    ReceiveMessages myReceiver = null;

    /**
     * Handles only the two actions in the filter; any other action just clears progress and the
     * flags, because the switch has no default.
     */
    private class ReceiveMessages extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Work is posted to the main looper because it changes views and the activity's state
            // fields.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                String action = intent.getAction();
                showProgress(false);
                // Both flags are cleared before the switch so that any result unlocks the screen,
                // even an error.
                mRequesting = false;
                mErrorShowing = false;
                switch (action){
                    case "KEY_NOTIF_SUCCESS":

                        // Success after sending the email moves to code entry; success in code
                        // mode means the reset finished, so the screen closes.
                        if(mCurrentMode == MODE_SEND_EMAIL)
                            setView(MODE_ENTER_CODE);
                        else
                            finish();

                        break;

                    case "KEY_NOTIF_ERROR":

                        mErrorShowing = true;
                        // The message is stored as well as shown so that onSaveInstanceState can
                        // carry it if the screen is recreated while the dialog is open.
                        mErrorMessage = intent.getStringExtra("KEY_ERROR_MESSAGE");

                        IntroManager.showErrorDialog(ForgotPasswordActivity.this, R.string.reset_pass_error, mErrorMessage, (controller, view1) -> {
                            controller.dismissPopUp();
                            mErrorShowing = false;
                        });

                        break;
                }

            });
        }
    }

    private void init(){

        // The receiver must exist before onCreate registers it, which is why it is created here
        // and not at the field.
        myReceiver = new ReceiveMessages();

        mFormView = findViewById(R.id.fpFormView);
        mStatusView = findViewById(R.id.fpStatusView);
        mEmailView = findViewById(R.id.emailPrompt);
        mCodeView = findViewById(R.id.codePrompt);
        mPassView = findViewById(R.id.passwordPrompt);
        mContinueButton = findViewById(R.id.continueButton);
        mContinueButtonTitle = findViewById(R.id.continueButtonTitle);
        mTitleText = findViewById(R.id.forgotTitle);
        mHeaderText = findViewById(R.id.forgotPassHeader);
        mFooterText = findViewById(R.id.forgotFooterText);
        mLeftButton = findViewById(R.id.leftButton);
        mRightButton = findViewById(R.id.rightButton);

        // Enabled only controls whether clicks arrive; the activated state, set by the validity
        // watcher, decides whether a click sends a request.
        mContinueButton.setEnabled(true);
        mContinueButton.setOnClickListener(view -> {

            if (mContinueButton.isActivated())
                processRequest();
        });

        mLeftButton.setOnClickListener(v -> {
            if(!mRequesting) {
                MyApplication.hideCurrentKeyboard(this);
                setView(MODE_SEND_EMAIL);
            }
        });

        mRightButton.setOnClickListener(v -> {
            if(!mRequesting) {
                MyApplication.hideCurrentKeyboard(this);
                setView(MODE_ENTER_CODE);
            }
        });

        mEmailView.setEnterButtonListener(() -> MyApplication.hideCurrentKeyboard(com.daldevel.section_intro.view.ForgotPasswordActivity.this));

        // Enter on the code field moves focus to the password field, matching the order in which
        // the second step is filled in.
        mCodeView.setEnterButtonListener(() -> mPassView.requestFocus());

        mPassView.setEnterButtonListener(() -> MyApplication.hideCurrentKeyboard(com.daldevel.section_intro.view.ForgotPasswordActivity.this));

        mIntroManager = new IntroManager();
    }


    protected void setView(int mode) {

        this.mCurrentMode = mode;

        // The button is deactivated first so that stale validity from the other mode can't allow a
        // click before checkValidFields runs again.
        mContinueButton.setActivated(false);

        if (mode == MODE_ENTER_CODE) {
            mTitleText.setText(R.string.reset_pass);
            // Uses the field's untrimmed text, unlike processRequest and getText, so surrounding
            // spaces would appear in the header.
            mEmail = mEmailView.getText();

            String fullText = String.format("%s %s\n%s", "Check your email at", mEmail, "for the verification code and enter it below.");

            SpannableString mSpannableString = new SpannableString(fullText);
            int startIndexOfLink = fullText.indexOf(mEmail);
            int endIndexOfLink = startIndexOfLink + mEmail.length();

            mSpannableString.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.text_color_black, null)),
                    startIndexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mHeaderText.setText(mSpannableString);
            mFooterText.setText(R.string.prompt_new_code);
            mContinueButtonTitle.setText(R.string.reset_pass);
            // The footer reuses the arrow buttons' handlers, so the same mRequesting guard and
            // keyboard hiding apply.
            mFooterText.setOnClickListener(v -> mLeftButton.callOnClick());

            mEmailView.setVisibility(View.GONE);
            mCodeView.setVisibility(View.VISIBLE);
            mPassView.setVisibility(View.VISIBLE);
            mLeftButton.setVisibility(View.VISIBLE);
            mRightButton.setVisibility(View.INVISIBLE);

            String enabled = getString(R.string.reset_content_desc);
            String disabled = getString(R.string.reset_content_desc_disabled);

            // Rebuilt for each mode because the content descriptions differ per mode;
            // checkValidFields calls whichever watcher was set last.
            mContinueButtonWatcher = enabledState -> {

                mContinueButton.setActivated(enabledState);
                mContinueButton.setContentDescription(enabledState ? enabled : disabled);
            };

            // Each callback captures the mode passed to this call, so validation follows the mode
            // in force when it was installed.
            mPassView.setTextChangedCallBack(() -> checkValidFields(mode));
            mCodeView.setTextChangedCallBack(() -> checkValidFields(mode));

        } else {

            mTitleText.setText(R.string.forgot_pass);
            mHeaderText.setText(R.string.fp_form_text_one);
            mFooterText.setText(R.string.prompt_code);
            mContinueButtonTitle.setText(R.string.title_continue);
            mFooterText.setOnClickListener(v -> mRightButton.callOnClick());
            mEmailView.setVisibility(View.VISIBLE);
            mCodeView.setVisibility(View.GONE);
            mPassView.setVisibility(View.GONE);
            mLeftButton.setVisibility(View.INVISIBLE);
            mRightButton.setVisibility(View.VISIBLE);


            String enabled = getString(R.string.forgot_content_desc);
            String disabled = getString(R.string.forgot_content_desc_disabled);

            mContinueButtonWatcher = enabledState -> {

                mContinueButton.setActivated(enabledState);
                mContinueButton.setContentDescription(enabledState ? enabled : disabled);
            };

            mEmailView.setTextChangedCallBack(() -> checkValidFields(mode));
        }

        // This must run after mContinueButtonWatcher is assigned above, since checkValidFields
        // calls it immediately.
        checkValidFields(mode);

        // Sends an accessibility focus event to the header so that screen readers announce the new
        // step's instructions.
        mHeaderText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    private void checkValidFields(int mode) {

        boolean isValid;

        // Email mode checks only the email; code mode needs both a valid code and a password that
        // meets the requirements.
        if (mode == MODE_SEND_EMAIL)
            isValid = mIntroManager.isEmailValid(mEmailView.getText());

        else
            isValid = IntroManager.doesPasswordMeetReq(mPassView.getText()) && IntroManager.isCodeValid(mCodeView.getText());


        mContinueButtonWatcher.changeState(isValid);
    }

    /**
     * Shows the progress UI and hides the form.
     */
    private void showProgress(final boolean show) {

        // Disabling the button during progress blocks a second submission even though the
        // activated state is unchanged.
        mContinueButton.setEnabled(!show);
        IntroManager.showProgress(this, mStatusView, mFormView, show);
    }

    private void processRequest() {

        MyApplication.hideCurrentKeyboard(this);
        mEmail = mEmailView.getText().trim();
        // This is set before the request starts so that the back, exit and arrow buttons are
        // locked for the whole round trip.
        mRequesting = true;

        showProgress(true);

        if (mCurrentMode == MODE_SEND_EMAIL) {
            // The application context is passed so that the asynchronous callbacks don't depend on
            // this activity instance.
            sendVerificationEmail(getApplicationContext());
        } else {

            mCode = mCodeView.getText();
            mPassword = mPassView.getText();
            resetPassword(getApplicationContext());
        }
    }

    private void sendVerificationEmail(Context context) {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("action_type", "generate");
        builder.add("email", mEmail);

        requestServer(context, builder);
    }

    private void resetPassword(Context context) {

        FormBody.Builder builder = new FormBody.Builder();
        String encryptedPass = "";

        MCrypt crypto = new MCrypt();
        try {
            // If encryption throws, encryptedPass stays the empty string and that empty value is
            // what gets sent.
            encryptedPass = MCrypt.bytesToHex(crypto.encrypt(mPassword));
        } catch (Exception e) {
        }

        builder.add("action_type", "reset");
        builder.add("email", mEmail);
        builder.add("password", encryptedPass);
        builder.add("code", mCode);

        requestServer(context, builder);
    }

    private void requestServer(final Context context, FormBody.Builder builder){

        // The shared helper adds device parameters to both the generate and reset forms before the
        // body is built.
        TMAXNetworkHelper.addDeviceParameters(builder, context);

        FormBody body = builder.build();

        // A new client is built for each request, with a 180-second connect timeout and a
        // 360-second read timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(180, TimeUnit.SECONDS)
                .readTimeout(360, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url("https://admin.service.example/6l0LsrKn523VCel/P4fzn2t64URp8sU/userinter/passwordReset3-0.php")
                .post(body)
                .build();

        // enqueue runs the call on an OkHttp background thread, so neither callback touches views
        // directly; each reports only through IntroManager.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any transport failure, including a timeout, is reported as the network error
                // description.
                IntroManager.sendError(context, API.ErrorType.network.getErrorDescription());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String responseData = response.body() != null ? response.body().string() : null;

                    JSONObject json = new JSONObject(responseData);
                    // A missing or non-boolean "success" field counts as failure.
                    boolean success = json.optBoolean("success", false);

                    if (success) {

                        IntroManager.sendSuccess(context);

                    } else {
                        String reason = null;
                        try{

                            reason = json.getString("reason");

                        } catch (JSONException e){
                            reason = null;
                        }

                        // An empty or missing reason falls back by mode: the incorrect-email
                        // message for the first step, the incorrect-code message for the second.
                        if(TextUtils.isEmpty(reason))
                            reason = getString(mCurrentMode == MODE_SEND_EMAIL ? R.string.error_incorrect_email : R.string.error_incorrect_code);

                        IntroManager.sendError(context, reason);
                    }


                } catch (JSONException e) {
                    // A body that does not parse as JSON is reported as the generic error rather
                    // than as a network failure.
                    IntroManager.sendError(context, API.ErrorType.genericError.getErrorDescription());
                }
            }

        });


    }


}
