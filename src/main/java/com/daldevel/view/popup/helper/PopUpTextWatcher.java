package com.daldevel.view.popup.helper;

import com.daldevel.view.popup.PopUpController;

/**
 * Told the whole current value of a pop-up input after each change.
 */
public interface PopUpTextWatcher {
    void afterTextChanged(PopUpController controller, String text);
}
