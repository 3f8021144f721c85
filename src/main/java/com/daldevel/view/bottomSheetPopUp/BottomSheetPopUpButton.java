/*
 * Describes one bottom sheet button as a string resource id, a color style and a click listener,
 * and builds an inflated view for it on demand. ButtonColor maps each style to a pair of
 * background and text color resource ids.
 */
package com.daldevel.view.bottomSheetPopUp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.R;

public class BottomSheetPopUpButton {

    private int buttonText;
    private ButtonColor style;
    private BottomSheetPopUpButtonListener onClickListener;

    public BottomSheetPopUpButton(int buttonText, ButtonColor type, BottomSheetPopUpButtonListener onClickListener) {
        this.buttonText = buttonText;
        this.style = type;
        this.onClickListener = onClickListener;
    }

    /**
     * Inflates a fresh view on every call, so two calls give two independent views. The click
     * handler is set on the child with the bottom_sheet_button id, not necessarily the root, and
     * it passes the owning sheet along so the listener can close it.
     */
    public View getButtonView(BottomSheetPopUp bottomSheetPopUp) {
        Context context = bottomSheetPopUp.getContext();
        View bottomSheetButtonRoot = bottomSheetPopUp.getLayoutInflater().inflate(R.layout.bottom_sheet_popup_button, null);

        // style must be non-null. Its color resource ids are resolved through the sheet's context,
        // and the background is applied as a tint rather than replacing the drawable.
        bottomSheetButtonRoot.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(style.getBackgroundColor())));
        AppCompatTextView buttonTextView = bottomSheetButtonRoot.findViewById(R.id.button_text);
        buttonTextView.setText(context.getResources().getString(buttonText));
        buttonTextView.setTextColor(context.getResources().getColor(style.getTextColor()));

        bottomSheetButtonRoot.findViewById(R.id.bottom_sheet_button).setOnClickListener(v -> {
            onClickListener.onClick(bottomSheetPopUp, v);
        });

        return bottomSheetButtonRoot;
    }

    /**
     * Colored pairs the app theme color with white text; Transparent pairs a transparent
     * background with the regular text color.
     */
    public enum ButtonColor {
        Colored(R.color.app_theme_color, R.color.white),
        Transparent(R.color.transparent, R.color.text_color);

        private int backgroundColor;
        private int textColor;

        ButtonColor(int backgroundColor, int textColor) {
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public int getTextColor() {
            return textColor;
        }

    }
}
