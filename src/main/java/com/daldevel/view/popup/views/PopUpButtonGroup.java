/*
 * Holds an ordered list of popup buttons and lays them out in a row or a stack. Each call to
 * generateButtonGroup first calls validateOrientation, which may switch the stored orientation to
 * Vertical based on button count, device type and the measured width of the button labels. It then
 * inflates the container and adds the view built by each button, in list order.
 */
package com.daldevel.view.popup.views;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import com.daldevel.R;
import com.daldevel.util.Utility;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.PopUpDialog;

import java.util.ArrayList;

public class PopUpButtonGroup {
    private Context mContext;
    private ButtonOrientation mButtonOrientation;
    private ArrayList<PopUpButton> mPopUpButtons;

    /**
     * Two-button form: the left button is stored first, so it is index 0 for getPopUpButton.
     */
    public PopUpButtonGroup(Context context, ButtonOrientation orientation, PopUpButton leftButton, PopUpButton rightButton) {
        mContext = context;
        mButtonOrientation = orientation;
        mPopUpButtons = new ArrayList<>();
        mPopUpButtons.add(leftButton);
        mPopUpButtons.add(rightButton);
    }

    /**
     * The given list is stored as is, not copied, so later changes to it appear in the layout.
     */
    public PopUpButtonGroup(Context context, ButtonOrientation orientation, ArrayList<PopUpButton> popUpButtons) {
        mContext = context;
        mButtonOrientation = orientation;
        mPopUpButtons = popUpButtons;
    }

    /**
     * Single-button form, always starting as Horizontal.
     */
    public PopUpButtonGroup(Context context, PopUpButton firstButton) {
        mContext = context;
        mButtonOrientation = ButtonOrientation.Horizontal;
        mPopUpButtons = new ArrayList<>();
        mPopUpButtons.add(firstButton);
    }

    public PopUpButton getPopUpButton(int position){
        return mPopUpButtons.get(position);
    }

    /**
     * Overwrites mButtonOrientation, so once a group switches to Vertical it stays Vertical on
     * later calls.
     */
    private void validateOrientation() {
        boolean isTablet = mContext.getResources().getBoolean(R.bool.isTablet);
        int popUpListSize = mPopUpButtons.size();
        if (popUpListSize > 0) {
            switch(mButtonOrientation) {
                case Vertical:
                    mButtonOrientation = ButtonOrientation.Vertical;
                    break;
                case Horizontal:
                default:
                    // Horizontal fits at most 3 buttons on a tablet and 2 on a phone; more than
                    // that stacks them.
                    if ((isTablet&&popUpListSize>3)||(!isTablet&&popUpListSize>2)) {
                        mButtonOrientation = ButtonOrientation.Vertical;
                    } else {
                        mButtonOrientation = ButtonOrientation.Horizontal;
                    }
                    break;
            }
        }

        // On phones, a row that passed the count check is also checked by measuring the label
        // width.
        if (!isTablet && popUpListSize > 1 && mButtonOrientation == ButtonOrientation.Horizontal) {
            StringBuilder buttonText = new StringBuilder();
            float fillerTextDp = 0;
            for (PopUpButton button : mPopUpButtons) {
                buttonText.append(button.getText());
                // Each button adds 40dp of padding to the width estimate.
                fillerTextDp = fillerTextDp+20+20;
            }
            TextPaint paint = new TextPaint();
            paint.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.popup_button_text_size));
            paint.setTypeface(ResourcesCompat.getFont(mContext, R.font.museo_sans_700));
            float textWidthPx = StaticLayout.getDesiredWidth(buttonText.toString(), paint);
            // One more 20dp is added, so two buttons give 2×40+20 = 100dp before conversion to
            // pixels.
            float fillerWithPx = Utility.pxFromDp(mContext, fillerTextDp+20);

            int screenWidthPx = mContext.getResources().getDisplayMetrics().widthPixels;
            //Stack the buttons when they would take more than 80% of the screen width
            if ((textWidthPx+fillerWithPx) > screenWidthPx*.8) {
                // For example, on a 1080px-wide screen the row is stacked once text plus padding
                // exceed 864px.
                mButtonOrientation = ButtonOrientation.Vertical;
            }
        }
    }

    LinearLayout generateButtonGroup(PopUpController controller, PopUpDialog parentLayout, ViewGroup parentGroup) {
        // Must run before isHorizontal is read, because it can change the orientation.
        validateOrientation();

        boolean isHorizontal = mButtonOrientation == ButtonOrientation.Horizontal;
        LinearLayout buttonLayout = (LinearLayout) parentLayout.getLayoutInflater().inflate(R.layout.popup_button_layout, parentGroup, false);
        buttonLayout.setOrientation(isHorizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        for (PopUpButton buttonData: mPopUpButtons) {
            buttonLayout.addView(buttonData.generateButton(controller, parentLayout, buttonLayout, isHorizontal));
        }

        return buttonLayout;
    }

    public enum ButtonOrientation { Horizontal, Vertical }
}
