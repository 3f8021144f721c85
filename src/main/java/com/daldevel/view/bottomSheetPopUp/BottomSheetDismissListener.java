package com.daldevel.view.bottomSheetPopUp;

/**
 * Called once a bottom sheet closed by BottomSheetPopUp.dismiss has finished hiding.
 */
public interface BottomSheetDismissListener {
    void onDismissComplete();
}
