package com.daldevel.view.popup.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.daldevel.R;
import com.daldevel.util.Utility;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.PopUpDialog;
import com.daldevel.view.popup.helper.PopUpButtonListener;

/**
 * One button of a pop-up: a string resource, a style and a click handler. The view is built by
 * generateButton each time the pop-up lays out its current view; setButtonStyle also restyles the
 * view already shown.
 */
public class PopUpButton {

    /**
     * Closes the pop-up and does nothing else.
     */
    public static final PopUpButtonListener DISMISS_BUTTON_ACTION =
            (controller, view) -> controller.dismissPopUp();

    /**
     * Padding on each side of the text. PopUpButtonGroup counts 20dp per side when it measures a
     * row of buttons.
     */
    private static final float HORIZONTAL_PADDING_DP = 20;
    private static final float VERTICAL_PADDING_DP = 12;
    private static final float MARGIN_DP = 5;
    private static final float CORNER_RADIUS_DP = 24;

    private final Context mContext;
    private ButtonStyle mButtonStyle;
    private final int mTextRes;
    private final PopUpButtonListener mListener;

    private AppCompatButton mButtonView;

    public PopUpButton(Context context, ButtonStyle buttonStyle, int textRes, PopUpButtonListener listener) {
        mContext = context;
        mButtonStyle = buttonStyle;
        mTextRes = textRes;
        mListener = listener;
    }

    public String getText() {
        return mContext.getString(mTextRes);
    }

    /**
     * Keeps the style for the next layout and applies it to the button on screen, if any.
     */
    public void setButtonStyle(ButtonStyle buttonStyle) {
        mButtonStyle = buttonStyle;
        if (mButtonView != null) {
            applyStyle(mButtonView);
        }
    }

    /**
     * Horizontal rows share the width equally; stacked buttons take the whole width.
     */
    View generateButton(PopUpController controller, PopUpDialog parentLayout, ViewGroup parentGroup, boolean isHorizontal) {
        Context context = parentLayout.getContext();
        AppCompatButton button = new AppCompatButton(context);
        button.setText(mTextRes);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(R.dimen.popup_button_text_size));
        button.setTypeface(ResourcesCompat.getFont(context, R.font.museo_sans_700));
        int paddingH = Utility.pxFromDp(context, HORIZONTAL_PADDING_DP);
        int paddingV = Utility.pxFromDp(context, VERTICAL_PADDING_DP);
        button.setPadding(paddingH, paddingV, paddingH, paddingV);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);

        LinearLayout.LayoutParams params = isHorizontal
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = Utility.pxFromDp(context, MARGIN_DP);
        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);

        button.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClick(controller, v);
            }
        });

        mButtonView = button;
        applyStyle(button);
        return button;
    }

    private void applyStyle(AppCompatButton button) {
        Context context = button.getContext();
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(Utility.pxFromDp(context, CORNER_RADIUS_DP));
        background.setColor(ContextCompat.getColor(context, mButtonStyle.getBackgroundColor()));
        button.setBackground(background);
        button.setTextColor(ContextCompat.getColor(context, mButtonStyle.getTextColor()));
        button.setEnabled(mButtonStyle.isEnabled());
    }

    /**
     * Each style pairs a background colour resource and a text colour resource; disabled buttons
     * ignore clicks.
     */
    public enum ButtonStyle {
        ColoredRoundedEnabled(R.color.app_theme_color, R.color.white, true),
        TransparentRoundedEnabled(R.color.transparent, R.color.app_theme_color, true),
        TransparentRoundedDisabled(R.color.transparent, R.color.warm_grey, false);

        private final int mBackgroundColor;
        private final int mTextColor;
        private final boolean mEnabled;

        ButtonStyle(int backgroundColor, int textColor, boolean enabled) {
            mBackgroundColor = backgroundColor;
            mTextColor = textColor;
            mEnabled = enabled;
        }

        public int getBackgroundColor() {
            return mBackgroundColor;
        }

        public int getTextColor() {
            return mTextColor;
        }

        public boolean isEnabled() {
            return mEnabled;
        }
    }
}
