package com.daldevel.view.bottomSheetPopUp;

import android.view.View;

/**
 * Click handler of a bottom sheet button; it gets the sheet so it can close it.
 */
public interface BottomSheetPopUpButtonListener {
    void onClick(BottomSheetPopUp bottomSheetPopUp, View view);
}
