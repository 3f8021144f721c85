/*
 * Assembles one popup's content from an optional header, input and button group, plus display
 * attributes held for the caller. generatePopUpElements clears the given container and adds
 * whichever parts exist in a fixed order: header, input, then buttons. getInputToShowKeyboardOn
 * lets the caller find the view that should receive the keyboard, which can be null.
 */
package com.daldevel.view.popup.views;

import android.view.View;
import android.widget.LinearLayout;

import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.PopUpDialog;
import com.daldevel.view.popup.PopUpDisplayAttributes;

public class PopUpView {
    private PopUpHeader mPopUpHeader = null;
    private PopUpInput mPopUpInput = null;
    private PopUpButtonGroup mPopUpButtonGroup = null;
    private PopUpDisplayAttributes mPopUpDisplayAttributes = null;

    /**
     * Any part passed as null stays null and is left out of the popup.
     */
    public PopUpView(PopUpHeader header, PopUpInput input, PopUpButtonGroup buttonGroup, PopUpDisplayAttributes displayAttributes) {
        if (header != null) {
            mPopUpHeader = header;
        }
        if (input != null) {
            mPopUpInput = input;
        }
        if (buttonGroup != null) {
            mPopUpButtonGroup = buttonGroup;
        }
        if (displayAttributes != null) {
            mPopUpDisplayAttributes = displayAttributes;
        }
    }

    /**
     * Needs a button group; position indexes the group's list in insertion order.
     */
    public PopUpButton getButtonAtIndex(int position) {
        return mPopUpButtonGroup.getPopUpButton(position);
    }

    public PopUpDisplayAttributes getPopUpDisplayAttributes() {
        return mPopUpDisplayAttributes;
    }

    public void generatePopUpElements(PopUpController owner, PopUpDialog parentLayout, LinearLayout popUpContainer) {
        // Cleared first so that building the popup again replaces its content instead of appending
        // to it.
        popUpContainer.removeAllViews();

        if (mPopUpHeader != null) {
            popUpContainer.addView(mPopUpHeader.generateHeader(owner, parentLayout, popUpContainer));
        }

        if (mPopUpInput != null) {
            popUpContainer.addView(mPopUpInput.generateInput(owner, parentLayout, popUpContainer));
        }

        if (mPopUpButtonGroup != null) {
            popUpContainer.addView(mPopUpButtonGroup.generateButtonGroup(owner, parentLayout, popUpContainer));
        }
    }

    /**
     * Null when there is no input or the input is a timer; PopUpHelper.showKeyboard returns
     * without action on a null view.
     */
    public View getInputToShowKeyboardOn() {
        return mPopUpInput != null ? mPopUpInput.getInputToFocusOn() : null;
    }

    /**
     * Needs an input to be present; only a timer input acts on the value.
     */
    public void updateInitVal(Object initVal) {
        mPopUpInput.updateInitVal(initVal);
    }
}
