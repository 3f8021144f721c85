/*
 * Builds a bottom sheet dialog whose content is one inflated layout filled, in list order, with a
 * view per button. Each button builds its own view and is handed this sheet, so its click listener
 * can reach and close it.
 */
package com.daldevel.view.bottomSheetPopUp;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.daldevel.R;

import java.util.ArrayList;

public class BottomSheetPopUp extends BottomSheetDialog {

    public BottomSheetPopUp(Context context, ArrayList<BottomSheetPopUpButton> buttons) {
        super(context, R.style.BottomSheetDialog);

        LinearLayout buttonsRoot = (LinearLayout) getLayoutInflater().inflate(R.layout.bottom_sheet_popup, null);

        for (BottomSheetPopUpButton button : buttons) {
            buttonsRoot.addView(button.getButtonView(this));
        }

        setContentView(buttonsRoot);
        setDismissWithAnimation(true);
    }

    /**
     * Cancels the sheet, then runs the listener on the current thread's looper 200 ms later, so
     * the callback comes after the sheet has gone rather than at once.
     */
    public void dismiss(BottomSheetDismissListener dismissListener) {
        cancel();

        // notify once the hide animation has had time to finish
        new Handler().postDelayed(dismissListener::onDismissComplete, 200);
    }
}
