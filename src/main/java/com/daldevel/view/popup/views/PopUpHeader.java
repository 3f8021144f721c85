/*
 * Describes a popup header and builds its view: an optional close button, image, title and
 * description, stacked in that order in an inflated container, with an optional background color.
 * Each child view is built by PopUpViewCreator with a matching ViewType. CloseButtonStyle sets
 * both the close icon and which side the button sits on.
 */
package com.daldevel.view.popup.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldevel.R;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.PopUpDialog;

public class PopUpHeader {
    private Context mContext;
    /**
     * Each optional part stays null when not given, and generateHeader skips it.
     */
    private Integer mImageId = null;
    /**
     * Holds either a string resource id (Integer) or literal text (String).
     */
    private Object mTitle = null;
    private Object mDescription = null;
    private CloseButtonStyle mCloseButtonStyle = null;
    /**
     * A color resource id, resolved via getColor when the header is built.
     */
    private Integer mBackgroundColor = null;
    /**
     * A text appearance style resource applied to the description view.
     */
    private Integer mDescriptionStyle = null;

    /**
     * A title or description of any type other than Integer or String is dropped and left null, so
     * that part is not shown.
     */
    public PopUpHeader(Context context, Integer imageId, Object title, Object description) {
        mContext = context;
        if (imageId != null) {
            mImageId = imageId;
        }
        if (title instanceof Integer || title instanceof String) {
            mTitle = title;
        }
        if (description instanceof Integer || description instanceof String) {
            mDescription = description;
        }
    }

    /**
     * Full form with description style, background color and close button style; a null for any of
     * these leaves that feature off.
     */
    public PopUpHeader(Context context, Integer imageId, Object title, Object description, Integer descriptionStyle, Integer backgroundColor, CloseButtonStyle closeButtonStyle) {
        mContext = context;
        if (backgroundColor != null) {
            mBackgroundColor = backgroundColor;
        }
        if (imageId != null) {
            mImageId = imageId;
        }
        if (title instanceof Integer || title instanceof String) {
            mTitle = title;
        }
        if (description instanceof Integer || description instanceof String) {
            mDescription = description;
        }
        if (descriptionStyle != null) {
            mDescriptionStyle = descriptionStyle;
        }
        if (closeButtonStyle != null) {
            mCloseButtonStyle = closeButtonStyle;
        }
    }


    View generateHeader(PopUpController owner, PopUpDialog parentLayout, ViewGroup parentGroup) {
        LinearLayout headerContainer = (LinearLayout) parentLayout.getLayoutInflater().inflate(R.layout.popup_header, parentGroup, false);

        // A close button appears only when a style was given, and it is added first, so it sits
        // above the image and text.
        if (mCloseButtonStyle != null) {
            ImageView closeButton = (ImageView) PopUpViewCreator.createPopUpView(owner, parentLayout, headerContainer, PopUpViewCreator.ViewType.CloseButton, null, null);
            setCloseButtonStyle(closeButton);
            headerContainer.addView(closeButton);
        }

        if (mImageId != null) {
            ImageView firstImage = (ImageView) PopUpViewCreator.createPopUpView(owner, parentLayout, headerContainer, PopUpViewCreator.ViewType.HeaderImage, mImageId, null);
            headerContainer.addView(firstImage);
        }

        if (mTitle != null) {
            AppCompatTextView firstTitleView = (AppCompatTextView) PopUpViewCreator.createPopUpView(owner, parentLayout, headerContainer, PopUpViewCreator.ViewType.HeaderTextView, mTitle, null);
            headerContainer.addView(firstTitleView);
        }

        if (mDescription != null) {
            AppCompatTextView firstDescView = (AppCompatTextView) PopUpViewCreator.createPopUpView(owner, parentLayout, headerContainer, PopUpViewCreator.ViewType.ContentTextView, mDescription, null);
            headerContainer.addView(firstDescView);
            // The style is applied after the text view is built, so it overrides the appearance
            // that PopUpViewCreator set.
            if (mDescriptionStyle != null) {
                firstDescView.setTextAppearance(mContext, mDescriptionStyle);
            }
        }

        if (mBackgroundColor != null) {
            // No background color is set when none was given, leaving the inflated layout's own
            // background.
            headerContainer.setBackgroundColor(mContext.getResources().getColor(mBackgroundColor));
        }

        return headerContainer;
    }

    /*
     * Applies the gravity and icon of the selected close button style
     */
    private void setCloseButtonStyle(ImageView closeBtn) {
        // The close button's layout params must be LinearLayout.LayoutParams for this cast; their
        // gravity is changed in place before the view is added to the header.
        LinearLayout.LayoutParams buttonMargins = (LinearLayout.LayoutParams) closeBtn.getLayoutParams();
        buttonMargins.gravity = mCloseButtonStyle.getGravity();
        closeBtn.setImageDrawable(mContext.getDrawable(mCloseButtonStyle.getIcon()));
    }

    /**
     * Pairs a close icon with a side: the Left styles align to START and the Right styles to END,
     * AppTheme uses the close drawable and Grey uses close_pressed.
     */
    public enum CloseButtonStyle {
        LeftAppTheme(R.drawable.close, Gravity.START),
        RightAppTheme(R.drawable.close, Gravity.END),
        LeftGrey(R.drawable.close_pressed, Gravity.START),
        RightGrey(R.drawable.close_pressed, Gravity.END);

        private final int mGravity;
        private final int mIcon;
        CloseButtonStyle(int icon, int gravity) {
            mIcon = icon;
            mGravity = gravity;
        }

        public int getIcon() {
            return mIcon;
        }

        public int getGravity() {
            return mGravity;
        }
    }
}
