package com.daldevel.view.popup.helper;

import android.view.View;

import com.daldevel.view.popup.PopUpController;

/**
 * Click handler of a pop-up button; it gets the pop-up's controller so it can dismiss the pop-up
 * or switch its view, and the clicked button.
 */
public interface PopUpButtonListener {
    void onClick(PopUpController controller, View view);
}
