/*
 * Runs a two-step phone verification popup: the first view takes a phone number and the second a
 * four-digit code, and each submit button sends its value to the server through
 * verifyPhoneNumberOnServer. The input callbacks write the latest value into StringBuilders that
 * the button lambdas read when clicked, and they enable or disable the button as the input
 * changes. A successful number check stores the number and switches to the second view. A
 * successful code check records completion with that stored number and closes the popup.
 */
package com.daldevel.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.daldevel.R;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.PopUpDisplayAttributes;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;
import com.daldevel.view.popup.views.PopUpInput;
import com.daldevel.view.popup.views.PopUpView;

import java.util.ArrayList;

public class VerificationPhoneView {

    /**
     * Set only after the server accepts the number and read when the code is accepted, so the
     * completion record uses the checked number, not whatever is typed later.
     */
    private String mValidatedPhoneNumber;

    public void showVerificationPhone(Activity activity) {
        StringBuilder sbPhoneNumber = new StringBuilder();
        StringBuilder sbPinCode = new StringBuilder();

        PopUpHeader header1 = new PopUpHeader(activity,
                R.drawable.popup_verification, R.string.verify_you_are_human, R.string.pnum_pholder);

        // Any non-empty text replaces the stored number and enables the button. Clearing the field
        // only disables the button, leaving the last number in the builder.
        PopUpInput input1 = new PopUpInput(PopUpInput.InputType.CustomPhone, null, (popUpController1, text) -> {
            if (text.length() > 0) {
                sbPhoneNumber.setLength(0);
                sbPhoneNumber.append(text);
                PopUpButton button = popUpController1.getButtonAtPosition(1);
                button.setButtonStyle(PopUpButton.ButtonStyle.ColoredRoundedEnabled);

            } else {
                PopUpButton button = popUpController1.getButtonAtPosition(1);
                button.setButtonStyle(PopUpButton.ButtonStyle.TransparentRoundedDisabled);

            }
        });

        // Starts disabled until the input callback enables it; the lambda reads the builder at
        // click time, not when the popup is built.
        PopUpButton submitOTPButton = new PopUpButton(activity, PopUpButton.ButtonStyle.TransparentRoundedDisabled, R.string.verify_number,
                (popUpController, v) ->
                        verifyPhoneNumberOnServer(activity, popUpController, v, true,
                                sbPhoneNumber.toString()));

        PopUpButtonGroup buttonGroup = new PopUpButtonGroup(activity, submitOTPButton);

        // Cancelling the first view triggers the activity's back navigation.
        PopUpDisplayAttributes rightIcon = new PopUpDisplayAttributes(false, true, true)
                .setCancelListener(dialogInterface -> activity.onBackPressed());

        PopUpView popUpView = new PopUpView(header1, input1, buttonGroup, rightIcon);

        PopUpHeader header2 = new PopUpHeader(activity, R.drawable.popup_verification, R.string.verify_you_are_human,
                R.string.next_enter_verification_code);

        PopUpInput input2 = new PopUpInput(PopUpInput.InputType.FourDigitCode, null, (popUpController1, text) -> {
            // Only exactly four characters store the code and enable the button; any other length
            // disables it.
            if (text.length() == 4) {
                sbPinCode.setLength(0);
                sbPinCode.append(text);
                PopUpButton button = popUpController1.getButtonAtPosition(1);
                button.setButtonStyle(PopUpButton.ButtonStyle.ColoredRoundedEnabled);

            } else {
                PopUpButton button = popUpController1.getButtonAtPosition(1);
                button.setButtonStyle(PopUpButton.ButtonStyle.TransparentRoundedDisabled);

            }
        });

        PopUpButton resendLinkButton = new PopUpButton(activity, PopUpButton.ButtonStyle.TransparentRoundedDisabled, R.string.submit_code,
                (popUpController, v) -> verifyPhoneNumberOnServer(activity, popUpController, v, false,
                        sbPinCode.toString()));

        PopUpButtonGroup resendButtonGroup = new PopUpButtonGroup(activity, resendLinkButton);

        PopUpView popUp2 = new PopUpView(header2, input2, resendButtonGroup, null);

        ArrayList<PopUpView> popUpList = new ArrayList<>();
        popUpList.add(popUpView);
        popUpList.add(popUp2);

        // Both views go to one controller in list order, so switchToNextView moves from the number
        // view to the code view.
        PopUpController controller = new PopUpController(activity, popUpList);
        controller.createPopUp(true);
    }

    /**
     * Sends the phone number or the verification code to the server for validation.
     */
    private void verifyPhoneNumberOnServer(Context context, PopUpController popUpController,
                                           View v, boolean isPhoneNumber, String input) {
        // The clicked view stays unclickable while the request runs. Only the error path makes it
        // clickable again, since success either moves on or closes the popup.
        v.setClickable(false);
        ArrayList<Parameter> parameters = new ArrayList<>();
        // Both steps use the same action; only the parameter id tells the number from the code.
        parameters.add(new Parameter(isPhoneNumber ? Parameter.ID.number : Parameter.ID.code, input));
        API.Action action = API.Action.ValidationPhone;

        APIRequest apiRequest = new APIRequest(context, action, parameters);
        API.getManager().process(context, apiRequest, new ProcessAPIResponse() {
            @Override
            public void onSuccess(APIResult result) {
                try {
                    // The decoded value is not used: decodeResult serves as the success check, and
                    // any exception it throws is routed to onError.
                    result.decodeResult(String.class);
                    if (isPhoneNumber) {
                        mValidatedPhoneNumber = input;
                        popUpController.switchToNextView();
                    } else {
                        IntroManager.setPhoneNumVerificationComplete(context, mValidatedPhoneNumber);
                        Toast.makeText(context, "Successful", Toast.LENGTH_LONG).show();
                        popUpController.dismissPopUp();
                    }
                } catch (API.TestMaxException e) {
                    onError(e.getErrorType());
                } catch (Exception e) {
                    // Any other failure is reported as a generic error.
                    onError(API.ErrorType.genericError);
                }
            }

            @Override
            public void onError(API.ErrorType errorType) {
                String msg;
                // For a generic error on the number step, input starting with "+" gets the
                // incorrect number message and input without it gets the incorrect country code
                // message. Other error types show their own description.
                if (errorType == API.ErrorType.genericError) {
                    if (isPhoneNumber) {
                        msg = input.startsWith("+") ?
                                context.getString(R.string.phone_verification_incorrect_number) :
                                context.getString(R.string.phone_verification_incorrect_country_code);
                    } else {
                        msg = context.getString(R.string.phone_verification_incorrect_code);
                    }
                } else {
                    msg = errorType.getErrorDescription();
                }

                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                v.setClickable(true);
            }
        });
    }
}
