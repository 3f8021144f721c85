package com.daldevel.section_intro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.section_intro.helper.RegistrationManager;
import com.daldevel.section_intro.view.RegistrationActivity;
import com.daldevel.util.CommonUtils;
import com.daldevel.view.TMaxEditText;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

/**
 * This class is responsible for creating the Registration Screen.
 */
public class CreateAccountFragment extends Fragment {

    /**
     * Key for the Deactivating State.
     */
    private static final String KEY_DEACTIVATING = "KEY_DEACTIVATING";
    /**
     * Key for the Registering State.
     */
    private static final String KEY_REGISTERING = "KEY_REGISTERING";

    /**
     * Key for the Name Field.
     */
    private static final String KEY_NAME = "KEY_NAME";

    /**
     * Key for the Email Field.
     */
    private static final String KEY_EMAIL = "KEY_EMAIL";

    /**
     * Key for the Password Field.
     */
    private static final String KEY_PASSWORD = "KEY_PASSWORD";

    /**
     * Key for the Deactivation Error Message.
     */
    private static final String KEY_DEACTIVATION_ERROR = "KEY_DEACTIVATION_ERROR";
    /**
     * Stores the Name of the User.
     */
    private String mFullName;

    /**
     * Stores the Email Address of the User.
     */
    private String mEmail;

    /**
     * Stores the Password of the User.
     */
    private String mPassword;

    /**
     * Input field for the user's name.
     */
    private TMaxEditText mNameView;

    /**
     * Input field for the user's email address.
     */
    private TMaxEditText mEmailView;

    /**
     * Input field for the user's password.
     */
    private TMaxEditText mPassView;

    /**
     * The register button.
     */
    private CardView mRegisterButton;

    /**
     * Toggles the register button's activated state and content description.
     */
    private IntroManager.TextWatcher mRegisterButtonWatcher;

    /**
     * Stores the reference of the progress view.
     */
    private View mRegStatusView;

    /**
     * Stores the reference of the form view.
     */
    private View mRegFormView;

    /**
     * Stores a boolean to indicate if registration is in progress.
     */
    private boolean mRegistering;

    /**
     * Stores a boolean to indicate if deactivating data is in progress.
     */
    private boolean mDeactivating;

    /**
     * Stores the error message shown in the deactivation dialog.
     */
    private String mDeactivationError = "This device has already been associated with another account.  Please contact support@company.example for assistance.";

    /**
     * Receiver for the registration result broadcasts.
     */
    ReceiveMessages myReceiver = null;

    /**
     * Boolean to check if the receiver is registered or not
     */
    boolean myReceiverIsRegistered = false;
    /**
     * Stores an object of {@link IntroManager} class.
     */
    private IntroManager mIntroManager;

    /**
     * Inflates without attaching, because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_account, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must run before the restore step, because restoring writes into the views that init
        // looks up.
        init(view);
        getSavedInstanceData(savedInstanceState);
        // A restored deactivation dialog takes precedence: the progress view is not shown even if
        // a registration flag was also saved.
        if (mDeactivating) {
            showDeactivationDialog();
        } else if (mRegistering) {
            showProgress(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag stops a second registration of the same receiver when onResume runs again
        // without an onPause in between.
        if (!myReceiverIsRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("KEY_NOTIF_DEACTIVATION");
            intentFilter.addAction("KEY_NOTIF_ERROR");
            intentFilter.addAction("KEY_NOTIF_SUCCESS");
            // If the fragment is not attached, the flag stays false, so the next onResume tries
            // again.
            if (getActivity() != null) {
                // Not exported, so only broadcasts from this app's own package reach the receiver.
                getActivity().registerReceiver(myReceiver, intentFilter,
                        Context.RECEIVER_NOT_EXPORTED);
                myReceiverIsRegistered = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts sent while the fragment is paused are not delivered to it.
        if (myReceiverIsRegistered && getActivity() != null) {
            getActivity().unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
    }

    /**
     * Helper method to initialize the UI components and View
     *
     * @param rootView The root view
     */
    private void init(@NonNull View rootView) {
        // A new receiver is created on each view creation. onViewCreated runs before onResume, so
        // onPause unregisters the same instance that onResume registered.
        myReceiver = new CreateAccountFragment.ReceiveMessages();
        mNameView = rootView.findViewById(R.id.namePrompt);
        mEmailView = rootView.findViewById(R.id.emailPrompt);
        mPassView = rootView.findViewById(R.id.passwordPrompt);
        mRegisterButton = rootView.findViewById(R.id.registerButton);
        // Activated means all fields are valid, and enabled means no request is in progress. A tap
        // only registers when the button is both.
        mRegisterButton.setOnClickListener(v -> {
            if (v.isActivated()) {
                attemptRegistration();
            }
        });
        mRegisterButton.setActivated(false);
        mRegisterButton.setEnabled(true);
        mRegFormView = rootView.findViewById(R.id.reg_form);
        mRegStatusView = rootView.findViewById(R.id.reg_status);
        AppCompatTextView termsAndPolicy = rootView.findViewById(R.id.terms_and_policy);
        CommonUtils.deleteUnderline(termsAndPolicy);
        termsAndPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        String registerActivateDesc = getString(R.string.register_content_desc);
        String registerDeactivateDesc = getString(R.string.register_content_desc_disabled);
        // The two descriptions are read once here, so each state change only swaps strings.
        mRegisterButtonWatcher = (status) -> {
            mRegisterButton.setActivated(status);
            mRegisterButton.setContentDescription(status ? registerActivateDesc : registerDeactivateDesc);
        };
        // Any edit re-checks all three fields, not only the one that changed.
        mEmailView.setTextChangedCallBack(this::checkValidFields);
        mPassView.setTextChangedCallBack(this::checkValidFields);
        mNameView.setTextChangedCallBack(this::checkValidFields);

        mNameView.setEnterButtonListener(() -> mEmailView.requestFocus());
        mEmailView.setEnterButtonListener(() -> mPassView.requestFocus());
        mPassView.setEnterButtonListener(() -> MyApplication.hideCurrentKeyboard(getActivity()));
        mIntroManager = new IntroManager();
    }

    /**
     * Helper method to check all the text fields and toggles the next button based on that
     */
    private void checkValidFields() {
        // The button activates only when password, email and name all pass.
        mRegisterButtonWatcher.changeState(IntroManager.doesPasswordMeetReq(mPassView.getText()) &&
                mIntroManager.isEmailValid(mEmailView.getText()) && IntroManager.isNameValid(mNameView.getText()));
    }

    /**
     * Gets the required data from saved instance to re-render the fragment on configuration change.
     *
     * @param savedInstanceState The saved instance state of the view
     */
    private void getSavedInstanceData(Bundle savedInstanceState) {
        // On first creation the bundle is null, and the fields keep their initial values.
        if (savedInstanceState != null) {
            mNameView.restoreInstanceState(savedInstanceState.getParcelable(KEY_NAME));
            mEmailView.restoreInstanceState(savedInstanceState.getParcelable(KEY_EMAIL));
            mPassView.restoreInstanceState(savedInstanceState.getParcelable(KEY_PASSWORD));
            mDeactivating = savedInstanceState.getBoolean(KEY_DEACTIVATING, false);
            // This restores mRegistering and blocks back navigation while it is true. For example,
            // a saved true gives backPressedAllowed = false.
            RegistrationActivity.backPressedAllowed = !(mRegistering = savedInstanceState.getBoolean(KEY_REGISTERING, false));
            // If the key is absent, the default message is used.
            mDeactivationError = savedInstanceState.getString(KEY_DEACTIVATION_ERROR,
                    "This device has already been associated with another account.  Please contact support@company.example for assistance.");
            // Refreshes the cached name, email and password from the restored text. The
            // deactivation callbacks send these values after recreation.
            getText();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_NAME, mNameView.saveInstanceState());
        outState.putParcelable(KEY_EMAIL, mEmailView.saveInstanceState());
        outState.putParcelable(KEY_PASSWORD, mPassView.saveInstanceState());
        outState.putBoolean(KEY_DEACTIVATING, mDeactivating);
        outState.putBoolean(KEY_REGISTERING, mRegistering);
        outState.putString(KEY_DEACTIVATION_ERROR, mDeactivationError);
    }

    /**
     * Helper method to get the text from the views
     */
    private void getText() {
        // Name and email are trimmed. The password is kept exactly as typed, so leading and
        // trailing spaces count.
        mFullName = mNameView.getText().trim();
        mEmail = mEmailView.getText().trim();
        mPassword = mPassView.getText();
    }

    /**
     * Helper method used to attempt registration
     */
    private void attemptRegistration() {
        // This runs before the guard, so a repeat tap while busy shows progress without sending a
        // second request.
        showProgress(true);
        //hiding the keyboard
        MyApplication.hideCurrentKeyboard(getActivity());
        if (!mRegistering && !mDeactivating) {
            getText();
            mRegistering = true;
            // Back navigation is allowed again by the error and deactivation broadcasts, but not
            // by success.
            RegistrationActivity.backPressedAllowed = false;
            RegistrationManager.registerAccount(getActivity().getApplicationContext(), mEmail, mFullName, mPassword);
        }
    }

    /**
     * Helper method to display the deactivation dialog.
     */
    private void showDeactivationDialog() {
        // The flag is set before the attachment check, so the dialog state is saved and shown
        // again after recreation.
        mDeactivating = true;
        if (getActivity() == null) {
            return;
        }
        PopUpHeader header = new PopUpHeader(getActivity(), R.drawable.popup_caution, R.string.deactivate_device, mDeactivationError);
        PopUpButton button1 = new PopUpButton(getActivity(), PopUpButton.ButtonStyle.ColoredRoundedEnabled, R.string.deactivate_now, (popUpController, view) -> {
            popUpController.dismissPopUp();
            // Uses the email cached by getText, which is either the last attempt or the restored
            // state.
            RegistrationManager.deactivateUserAccount(mEmail, getActivity().getApplicationContext(), (result, errorMsg) -> {
                // The flag is cleared before the UI work is posted, so a later tap is not blocked
                // by it.
                mDeactivating = false;
                // UI work is posted to the main looper whatever thread runs the callback.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (getActivity() == null) {
                        return;
                    }
                    // On success, progress stays visible while registration is sent again with the
                    // cached details. On failure, the form returns.
                    showProgress(result);
                    if (result) {
                        RegistrationManager.registerAccount(getActivity().getApplicationContext(), mEmail, mFullName, mPassword);
                    } else {
                        new PopUpController(getLifecycle(), getActivity(), R.drawable.popup_caution, R.string.deactivation_error, errorMsg, R.string.dismiss);
                    }
                });
            });
        });
        PopUpButton button2 = new PopUpButton(getActivity(), PopUpButton.ButtonStyle.TransparentRoundedEnabled, R.string.cancel, (popUpController, view) -> {
            // Clearing the flag lets a later tap on the register button attempt registration
            // again.
            mDeactivating = false;
            popUpController.dismissPopUp();
        });
        PopUpButtonGroup group = new PopUpButtonGroup(getActivity(), PopUpButtonGroup.ButtonOrientation.Vertical, button1, button2);
        new PopUpController(getActivity(), header, null, group, null).createPopUp(true);
    }

    /**
     * Displays / hides the fragment title
     *
     * @param show a boolean to show / hide the toolbar header
     */
    private void showCreateAccountTitle(boolean show) {
        if (getActivity() != null)
            ((RegistrationActivity) getActivity()).showToolbar(show);
    }

    /**
     * Shows the progress UI and hides the registration form.
     */
    private void showProgress(final boolean showProgress) {
        // Disabling the button during progress blocks taps even though it stays activated.
        mRegisterButton.setEnabled(!showProgress);
        showCreateAccountTitle(!showProgress);
        IntroManager.showProgress(getActivity(), mRegStatusView, mRegFormView, showProgress);
    }

    /**
     * Receives the registration result broadcasts and updates the UI accordingly.
     */
    private class ReceiveMessages extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle the result on the main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                String result = intent.getAction();
                switch (result) {
                    // The message from the broadcast replaces the default text, and it is saved
                    // across recreation.
                    case "KEY_NOTIF_DEACTIVATION":
                        mDeactivationError = intent.getStringExtra("KEY_ERROR_MESSAGE");
                        showDeactivationDialog();
                        RegistrationActivity.backPressedAllowed = true;
                        break;
                    case "KEY_NOTIF_SUCCESS":
                        if (getActivity() != null) {
                            ((RegistrationActivity) getActivity()).accountCreatedSuccessfully();
                        }
                        break;
                    case "KEY_NOTIF_ERROR":
                        String error = intent.getStringExtra("KEY_ERROR_MESSAGE");
                        IntroManager.showErrorDialog(getActivity(), R.string.registration_error, error);
                        RegistrationActivity.backPressedAllowed = true;
                        break;
                }
                // This runs after every handled action, including deactivation, where the dialog
                // is already open. It hides progress and clears the registering flag.
                showProgress(false);
                mRegistering = false;
            });
        }
    }
}
