/*
 * Runs a two-step phone verification screen: the user types a phone number, it is sent to the
 * server, and on success the screen switches to four single-digit fields whose PIN is sent the
 * same way. setView swaps which controls are visible and rebuilds the verify button's state
 * callback, and checkValidFields turns that button on or off from the current input. The server
 * callbacks never touch views; they pass results through IntroManager, and the screen reacts in
 * ReceiveMessages, which handles two intent actions on the main thread. Mode, the in-flight flag,
 * error state and typed digits are saved to the Bundle and restored right after init.
 */
package com.daldevel.section_intro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.section_intro.view.RegistrationActivity;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.BarMaxUtils;
import com.daldevel.util.ContentUpdateManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.view.TMaxEditText;
import com.daldevel.view.popup.helper.PopUpHelper;

import java.util.Objects;

public class VerificationFragment extends Fragment
{
    /**
     * mCurrentMode always holds one of these; setView treats any other value like MODE_ENTER_PNUM
     * through its default branch.
     */
    public static final int MODE_ENTER_PNUM = 1;
    public static final int MODE_ENTER_PIN = 2;

    /**
     * Bundle keys for onSaveInstanceState; KEY_CODE_P is only a prefix, with the digit index
     * appended, so the four fields use KEY_CODE_P0 to KEY_CODE_P3.
     */
    private static final String KEY_PHONE_NUM = "KEY_PHONE_NUM";
    private static final String KEY_REQUESTING = "KEY_REQUESTING";
    private static final String KEY_CODE_P = "KEY_CODE_P";
    private static final String KEY_MODE = "KEY_MODE";
    private static final String KEY_ERROR_SHOWING = "KEY_ERROR_SHOWING";
    private static final String KEY_ERROR = "KEY_ERROR";

    /**
     * The four PIN digit fields, in order; the array order decides which field receives focus on
     * typing and on delete.
     */
    private AppCompatEditText[] mCodeInputs;
    private AppCompatTextView mReenterNum, mResendPin;
    private CardView mVerifyButton;
    private AppCompatTextView mVerifyText;
    private TMaxEditText mPhoneView;
    private View mCodeLayout;
    private AppCompatTextView mPlaceHolderText;

    private View mVerFormView;
    private View mReqStatusView;

    /**
     * Replaced on each setView call so it carries the content descriptions of the current mode.
     */
    private IntroManager.TextWatcher mVerifyButtonWatcher;

    private int mCurrentMode;
    /**
     * Set only by checkValidFields when all four digit fields are non-empty; processRequest sends
     * it in PIN mode.
     */
    private String mCode;
    /**
     * True from processRequest until ReceiveMessages gets a result; restoring it after recreation
     * shows the progress view again instead of the form.
     */
    private boolean mRequesting;
    private boolean mErrorShowing;
    private String mErrorMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_verification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // init must run first: it looks up the views that the restore writes into and puts the
        // screen in phone mode, which the saved mode may then override.
        init(view);
        getSavedInstanceData(savedInstanceState);

        // Only one of three outcomes applies, in this priority: reopen an error dialog, show
        // progress for a request still running, or show the keyboard for the phone field.
        if (mErrorShowing)
        {
            IntroManager.showErrorDialog(
                    getActivity(),
                    R.string.phone_ver_error,
                    mErrorMessage,
                    (controller, v) ->
                    {
                        controller.dismissPopUp();
                        // Clearing the flag on dismiss keeps the dialog from reopening when the
                        // fragment is recreated.
                        mErrorShowing = false;
                    }
            );
        } else if (mRequesting)
        {
            showProgress(true);
        } else
        {
            mPhoneView.showKeyboad(getActivity());
        }
    }

    /**
     * Created in init; the flag stops onResume, which can run several times for one view, from
     * registering the receiver twice.
     */
    ReceiveMessages myReceiver = null;
    boolean myReceiverIsRegistered = false;

    @Override
    public void onResume()
    {
        super.onResume();

        // The receiver listens from onResume until onDestroyView, so an intent sent while paused
        // is still delivered here.
        if (!myReceiverIsRegistered)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("KEY_NOTIF_SUCCESS");
            intentFilter.addAction("KEY_NOTIF_ERROR");
            if (getActivity() != null)
            {
                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app's own package.
                getActivity().registerReceiver(myReceiver, intentFilter,
                        Context.RECEIVER_NOT_EXPORTED);
                myReceiverIsRegistered = true;
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (myReceiverIsRegistered && getActivity() != null)
        {
            // Unregistering is tied to the view's lifetime because the handler updates views that
            // are gone after this point.
            getActivity().unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
    }

    private void init(View view)
    {
        myReceiver = new ReceiveMessages();
        mPhoneView = view.findViewById(R.id.phoneNumberPrompt);
        mCodeLayout = view.findViewById(R.id.codeInputLayout);
        mReenterNum = view.findViewById(R.id.reenterNumber);
        mResendPin = view.findViewById(R.id.resendPin);
        mVerifyButton = view.findViewById(R.id.verifyButton);
        mVerifyText = view.findViewById(R.id.verifyText);
        mVerFormView = view.findViewById(R.id.verifyFormView);
        mReqStatusView = view.findViewById(R.id.requestStatusView);
        mPlaceHolderText = view.findViewById(R.id.pnum_placeholder);

        mCodeInputs = new AppCompatEditText[4];
        mCodeInputs[0] = view.findViewById(R.id.c1);
        mCodeInputs[1] = view.findViewById(R.id.c2);
        mCodeInputs[2] = view.findViewById(R.id.c3);
        mCodeInputs[3] = view.findViewById(R.id.c4);
        for (int i = 0; i < mCodeInputs.length; i++)
        {
            // Each watcher gets its index so it knows its previous and next neighbours in
            // mCodeInputs.
            mCodeInputs[i].addTextChangedListener(
                    getTextWatcherForCodeInput(getContext(), i)
            );
        }

        // The click is posted to the main looper, so the activation check runs after the current
        // event is handled; activated, not enabled, decides whether a request is sent.
        mVerifyButton.setOnClickListener(
                v -> new Handler(Looper.getMainLooper()).post(
                        () ->
                        {
                            if (mVerifyButton.isActivated())
                            {
                                processRequest();
                            }
                        }
                )
        );
        // The button stays enabled so taps are received while it is deactivated; showProgress
        // disables it only while a request runs.
        mVerifyButton.setEnabled(true);

        mReenterNum.setOnClickListener(v -> setView(MODE_ENTER_PNUM));
        // Switching to phone mode first makes processRequest send the phone number again rather
        // than the code, and setView also clears the typed digits.
        mResendPin.setOnClickListener(
                v ->
                {
                    setView(MODE_ENTER_PNUM);
                    processRequest();
                }
        );

        mPhoneView.setEnterButtonListener(() -> MyApplication.hideCurrentKeyboard(getActivity()));
        mCurrentMode = MODE_ENTER_PNUM;
        setView(MODE_ENTER_PNUM);
    }

    /**
     * Wires delete-key focus movement for one digit field and returns the watcher that moves focus
     * forward and keeps the field to one character.
     */
    private TextWatcher getTextWatcherForCodeInput(Context context, int pos)
    {
        AppCompatEditText prev = pos - 1 >= 0 ? mCodeInputs[pos - 1] : null;
        AppCompatEditText current = mCodeInputs[pos];
        AppCompatEditText next = pos + 1 < mCodeInputs.length ? mCodeInputs[pos + 1] : null;

        // On delete, move focus back to the previous digit field
        current.setOnKeyListener(
                (v, keyCode, event) ->
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        if (keyCode == KeyEvent.KEYCODE_DEL)
                        {
                            if (prev != null)
                            {
                                // The last field always steps back on delete; a middle field steps
                                // back only if the previous or next field is empty. For example,
                                // deleting in c2 while c1 and c3 both hold digits leaves focus on
                                // c2.
                                if (next == null || TextUtils.isEmpty(prev.getText()) ||
                                        TextUtils.isEmpty(next.getText()))
                                {
                                    prev.requestFocus();
                                }
                            }
                        }
                    }
                    // Returning false lets the delete key still reach the field, so the character
                    // is removed as well as focus moved.
                    return false;
                }
        );

        return new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Once the field holds exactly one character, focus moves to the next field, or
                // the keyboard is hidden after the fourth.
                if (Objects.requireNonNull(current.getText()).toString().length() == 1)
                {
                    if (next != null)
                    {
                        next.requestFocus();
                    } else
                    {
                        PopUpHelper.hideKeyboard(context, current);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Keeps only the newest character: typing 7 into a field holding 3 gives "37",
                // delete(0, 1) leaves "7", and the cursor moves to the end.
                if (s.length() > 1)
                {
                    s.delete(0, 1);
                    Selection.setSelection(s, s.length());
                }
                // Limited to PIN mode because setView clears these fields in phone mode, and that
                // would otherwise re-evaluate the button with the PIN rules.
                if (mCurrentMode == MODE_ENTER_PIN)
                {
                    checkValidFields();
                }
            }
        };
    }

    private void processRequest()
    {
        if (getActivity() != null)
        {
            MyApplication.hideCurrentKeyboard(getActivity());
        }

        // The flag is set before the call so a recreated fragment during the request still shows
        // progress.
        mRequesting = true;
        showProgress(true);
        boolean isPhoneNumberCheck = true;
        String input;
        if (mCurrentMode == MODE_ENTER_PNUM)
        {
            input = mPhoneView.getText();
        } else
        {
            isPhoneNumberCheck = false;
            input = mCode;
        }

        verifyPhoneNumberOnServer(getActivity(), input, isPhoneNumberCheck);
    }

    /**
     * Activates the verify button only for complete input: in PIN mode the four digits are joined,
     * so 1, 2, 3, 4 gives "1234", and any empty field deactivates the button and leaves mCode
     * unchanged; in phone mode any non-empty number activates it.
     */
    private void checkValidFields()
    {
        boolean state;
        if (mCurrentMode == MODE_ENTER_PIN)
        {
            StringBuilder builder = new StringBuilder();
            for (AppCompatEditText input : mCodeInputs)
            {
                Editable text = input.getText();
                if (TextUtils.isEmpty(text))
                {
                    mVerifyButtonWatcher.changeState(false);
                    return;
                }
                builder.append(text);
            }
            mCode = builder.toString();
            mVerifyButtonWatcher.changeState(true);
        } else
        {
            state = mPhoneView.getText().length() > 0;
            mVerifyButtonWatcher.changeState(state);
        }
    }

    /**
     * Does nothing on a first start; otherwise puts back the phone text, each digit, flags, mode
     * and error text, then reapplies the saved mode's layout.
     */
    private void getSavedInstanceData(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            mPhoneView.restoreInstanceState(savedInstanceState.getParcelable(KEY_PHONE_NUM));

            for (int i = 0; i < mCodeInputs.length; i++)
            {
                String code_pin = savedInstanceState.getString(KEY_CODE_P + i);
                mCodeInputs[i].setText(code_pin);
            }

            mRequesting = savedInstanceState.getBoolean(KEY_REQUESTING, false);
            mCurrentMode = savedInstanceState.getInt(KEY_MODE, MODE_ENTER_PNUM);
            mErrorShowing = savedInstanceState.getBoolean(KEY_ERROR_SHOWING, false);
            mErrorMessage = savedInstanceState.getString(KEY_ERROR,
                    API.ErrorType.genericError.getErrorDescription()
            );
            setView(mCurrentMode);
        }
    }

    /**
     * Switches the screen between phone entry and PIN entry, sets the button label and
     * accessibility texts, and re-evaluates the button for the new mode.
     */
    private void setView(int mode)
    {
        int visibility1, visibility2;
        int descID1, descID2;
        mCurrentMode = mode;
        switch (mode)
        {
            case MODE_ENTER_PIN:
                mVerifyText.setText(R.string.verify_pin);

                descID1 = R.string.verify_pin_content_desc;
                descID2 = R.string.verify_pin_content_desc_disabled;

                if (getActivity() != null)
                {
                    PopUpHelper.showKeyboard(getContext(),
                            getActivity().getWindow(), mCodeInputs[0]);
                }

                visibility1 = View.GONE;
                visibility2 = View.VISIBLE;
                break;
            case MODE_ENTER_PNUM:
            default:
                // Clearing the digits means a later PIN screen always starts empty, for instance
                // after re-entering the number.
                for (AppCompatEditText text : mCodeInputs)
                {
                    text.setText("");
                }
                mVerifyText.setText(R.string.verify_num);

                descID1 = R.string.verify_num_content_desc;
                descID2 = R.string.verify_num_content_desc_disabled;

                // Lets edits to the phone number re-evaluate the verify button.
                mPhoneView.setTextChangedCallBack(this::checkValidFields);

                visibility1 = View.VISIBLE;
                visibility2 = View.GONE;
                break;
        }

        String descr1 = getString(descID1);
        String descr2 = getString(descID2);

        // The new callback captures this mode's two descriptions, so accessibility services
        // announce whether the button is active.
        mVerifyButtonWatcher =
                activated ->
                {
                    mVerifyButton.setActivated(activated);
                    mVerifyButton.setContentDescription(activated ? descr1 : descr2);
                };
        // Resets to inactive and then recomputes from the fields, so returning to phone mode with
        // a number still typed reactivates the button at once.
        mVerifyButtonWatcher.changeState(false);
        checkValidFields();

        // visibility1 covers the phone controls and visibility2 the PIN controls; each mode shows
        // exactly one group.
        mPhoneView.setVisibility(visibility1);
        mPlaceHolderText.setVisibility(visibility1);
        mCodeLayout.setVisibility(visibility2);
        mReenterNum.setVisibility(visibility2);
        mResendPin.setVisibility(visibility2);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_PHONE_NUM, mPhoneView.saveInstanceState());
        for (int i = 0; i < mCodeInputs.length; i++)
        {
            outState.putString(KEY_CODE_P + i, String.valueOf(mCodeInputs[i].getText()));
        }
        outState.putBoolean(KEY_REQUESTING, mRequesting);
        outState.putInt(KEY_MODE, mCurrentMode);
        outState.putBoolean(KEY_ERROR_SHOWING, mErrorShowing);
        outState.putString(KEY_ERROR, mErrorMessage);
    }


    /**
     * While a request runs, the button is disabled, the toolbar hidden and the status view shown
     * in place of the form; false reverses all three.
     */
    private void showProgress(boolean show)
    {
        mVerifyButton.setEnabled(!show);
        showPhoneVerifTitle(!show);
        IntroManager.showProgress(getActivity(), mReqStatusView, mVerFormView, show);
    }

    private void showPhoneVerifTitle(boolean show)
    {
        // The host activity is cast to RegistrationActivity, so this fragment expects that
        // activity as its host.
        if (getActivity() != null)
        {
            ((RegistrationActivity) getActivity()).showToolbar(show);
        }
    }

    private void verifyPhoneNumberOnServer(final Context context, String input, final boolean isPhoneNumberCheck)
    {
        // The same server action serves both steps; only the parameter key differs, number for the
        // phone step and code for the PIN step.
        Parameter.ID key = isPhoneNumberCheck ? Parameter.ID.number : Parameter.ID.code;
        Parameter param = new Parameter(key, input);
        APIRequest request = new APIRequest(context, API.Action.ValidationPhone, param);

        API.getManager().process(context, request, new ProcessAPIResponse()
        {

            @Override
            public void onSuccess(APIResult result)
            {
                try
                {
                    // The decoded value is not used; decoding only checks the reply, and any
                    // failure is sent on as an error.
                    result.decodeResult(String.class);

                    IntroManager.sendSuccess(context);

                } catch (API.TestMaxException e)
                {
                    onError(e.getErrorType());

                } catch (Exception e)
                {
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType)
            {
                String errorMess;
                // A generic error gets a step-specific message: on the phone step, "+15551234"
                // gives the incorrect-number text while "5551234" gives the country-code text; on
                // the PIN step it gives the incorrect-code text. Other error types use their own
                // description.
                if (errorType == API.ErrorType.genericError)
                {
                    if (isPhoneNumberCheck)
                    {
                        errorMess = context.getString(input.startsWith("+") ? R.string.phone_verification_incorrect_number : R.string.phone_verification_incorrect_country_code);
                    } else
                    {
                        errorMess = context.getString(R.string.phone_verification_incorrect_code);
                    }
                } else
                {
                    errorMess = errorType.getErrorDescription();
                }

                IntroManager.sendError(context, errorMess);
            }
        });
    }

    /**
     * Applies server results to the screen; it reacts only to the success and error actions
     * registered in onResume.
     */
    private class ReceiveMessages extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Posted to the main looper because the handler updates views and fragment state.
            new Handler(Looper.getMainLooper()).post(() ->
            {
                String action = intent.getAction();

                // Each result ends the request and clears any earlier error before the action is
                // handled.
                showProgress(false);
                mRequesting = false;
                mErrorShowing = false;

                switch (action)
                {
                    case "KEY_NOTIF_SUCCESS":
                        // Success in phone mode moves on to PIN entry; success in PIN mode
                        // finishes verification.
                        if (mCurrentMode == MODE_ENTER_PNUM)
                        {
                            setView(MODE_ENTER_PIN);
                        } else
                        {
                            // Records the verified number, marks the user as logged in, then, if
                            // the activity is still attached, starts the content update, opens
                            // MainActivity and syncs user content.
                            IntroManager.setPhoneNumVerificationComplete(
                                    context, mPhoneView.getText());
                            Toast.makeText(context, "Successful", Toast.LENGTH_LONG).show();

                            SharedPreferenceUtility.setLoggedIn(context.getApplicationContext(), true);

                            if (getActivity() != null)
                            {
                                ContentUpdateManager.startUpdate(getActivity().getApplicationContext());
                                MainActivity.startActivity(getActivity());
                                MyApplication.syncUserContentGet(getActivity().getApplicationContext());
                                if (!RegistrationActivity.isLSATMax)
                                {
                                    BarMaxUtils.updateBarMaxSuperProp(getActivity().getApplicationContext());
                                }
                            }
                        }
                        break;
                    case "KEY_NOTIF_ERROR":
                        // The flag and message are stored so onSaveInstanceState keeps them and
                        // the dialog can be reopened after recreation.
                        mErrorShowing = true;
                        mErrorMessage = intent.getStringExtra("KEY_ERROR_MESSAGE");
                        IntroManager.showErrorDialog(
                                getActivity(),
                                R.string.phone_ver_error,
                                mErrorMessage,
                                (controller, v) ->
                                {
                                    controller.dismissPopUp();
                                    mErrorShowing = false;
                                }

                        );
                        break;
                }
            });
        }
    }
}
