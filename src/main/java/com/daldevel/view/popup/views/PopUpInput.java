/*
 * Describes a single popup input and builds its view through PopUpViewCreator, picking the view
 * type from InputType. The built view is kept so getInputToFocusOn can tell which view should get
 * the keyboard, so generateInput must run before it. updateInitVal later pushes a new value into a
 * timer input.
 */
package com.daldevel.view.popup.views;

import android.view.View;
import android.view.ViewGroup;

import com.daldevel.R;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.PopUpDialog;
import com.daldevel.view.popup.helper.PopUpTextWatcher;

public class PopUpInput {
    private InputType mInputType;
    private PopUpTextWatcher mTextWatcher;
    /**
     * Initial value; it is passed on only for AccommodationTimer.
     */
    private Object mInitVal;

    /**
     * Set by generateInput and null until it runs.
     */
    private View mPopUpInput;

    public PopUpInput(InputType inputType, Object initVal, PopUpTextWatcher textWatcher) {
        mInputType = inputType;
        mTextWatcher = textWatcher;
        mInitVal = initVal;
    }

    View generateInput(PopUpController owner, PopUpDialog parentLayout, ViewGroup parentGroup) {
        switch (mInputType) {
            case FourDigitCode:
                mPopUpInput = PopUpViewCreator.createPopUpView(owner, parentLayout, parentGroup, PopUpViewCreator.ViewType.FourDigitCodeInput, null, mTextWatcher);
                break;
            case AccommodationTimer:
                mPopUpInput = PopUpViewCreator.createPopUpView(owner, parentLayout, parentGroup, PopUpViewCreator.ViewType.AccommodationsTimer, mInitVal, mTextWatcher);
                break;
            case CustomText:
            case CustomPhone:
            default:
                // Text and phone inputs pass their Android input type constant as the value, so
                // PopUpViewCreator can configure the field.
                mPopUpInput = PopUpViewCreator.createPopUpView(owner, parentLayout, parentGroup, PopUpViewCreator.ViewType.CustomInput, mInputType.getInputType(), mTextWatcher);
                break;
        }

        return mPopUpInput;
    }

    /**
     * A four-digit code focuses its first box, popup_code_input_start, rather than the container.
     */
    View getInputToFocusOn() {
        if (mInputType == InputType.FourDigitCode) {
            return mPopUpInput.findViewById(R.id.popup_code_input_start);
        } else if (mInputType == InputType.AccommodationTimer) {
            // The timer takes no text, so no view should get the keyboard.
            return null;
        }
        return mPopUpInput;
    }

    public void updateInitVal(Object initVal) {
        if (mInputType == InputType.AccommodationTimer) {
            // Goes through the static helper in PopUpViewCreator and expects an Integer; for other
            // input types the call does nothing.
            PopUpViewCreator.sAccommodationsInputHelper.setAccommodationTimerVal((Integer) initVal);
        }
    }

    /**
     * Code and timer inputs carry -1 because only the custom text types use the Android input type
     * value.
     */
    public enum InputType {
        FourDigitCode(-1),
        AccommodationTimer(-1),
        CustomText(android.text.InputType.TYPE_CLASS_TEXT),
        CustomPhone(android.text.InputType.TYPE_CLASS_PHONE);

        private final int mInputType;
        InputType(int inputType) {
            mInputType = inputType;
        }
        public int getInputType() {
            return mInputType;
        }
    }
}
