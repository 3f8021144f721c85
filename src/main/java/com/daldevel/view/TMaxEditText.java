/*
 * Builds a form field as a ConstraintLayout holding a floating label, an AutoCompleteTextView
 * prompt inside a RelativeLayout, and an underline, all created in code. The attribute
 * constructors first read the hint, input type, content description and default helper state, then
 * initView builds the children from those fields. Focus changes drive the label animation, the
 * hint and the activated flags. For password input types, a text helper beside the prompt moves
 * between blank or forgot, show and hide as the text changes or the helper is clicked. Hosts save
 * and restore the field through saveInstanceState and restoreInstanceState.
 */
package com.daldevel.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Constraints;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.daldevel.R;
import com.daldevel.view.popup.helper.PopUpHelper;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Custom EditText class with a floating label, an underline and an optional
 * password helper.
 */

public class TMaxEditText extends ConstraintLayout {
    //==========================================================================================
    // definitions
    //==========================================================================================
    private static final String SAVED_SUPER_STATE = "SAVED_SUPER_STATE";
    /**
     * Bundle keys written by saveInstanceState and read back by restoreInstanceState; the super
     * state key sits beside them in the same Bundle.
     */
    public static final String SAVED_TEXT = "SAVED_TEXT";
    public static final String SAVED_FOCUS = "SAVED_FOCUS";
    public static final String SAVED_LABEL_VISIBILITY = "SAVED_LABEL_VISIBILITY";

    /**
     * Invoked after every edit with no arguments, once the password helper state has been updated,
     * so the handler reads getText for the new value.
     */
    public interface TextChangedCallBack {
        void afterTextChanged();
    }

    public interface EnterButtonListener {
        void onEnterPressed();
    }

    public interface FocusChangedCallBack {
        /**
         * Receives the new focus state of the inner prompt before the label and underline are
         * updated.
         */
        void onFocusChange(boolean b);
    }

    /**
     * Run when the helper is clicked while in the forgot state.
     */
    public interface ForgotPassCallBack {
        void onClick();
    }

    /**
     * States of the password helper: blank shows no text and takes no clicks, forgot calls the
     * forgot-password callback, show masks the text and offers to reveal it, and hide shows plain
     * text and offers to mask it.
     */
    public enum PasswordHelper {
        blank,
        forgot,
        show,
        hide;
    }

    //==========================================================================================
    // private fields
    //==========================================================================================
    private static final long ANIMATION_DURATION = 150;

    private AppCompatTextView mPasswordHelper;
    private AppCompatTextView mLabel;
    private AutoCompleteTextView mEditText;
    private View mUnderline;

    private String mHintText;
    private int mInputType;
    private String mContentDesc;
    private String mForgotPassText;
    private String mShowPassText;
    private String mHidePassText;

    /**
     * True only when the input type exactly matches one of the two password combinations checked
     * in initView; mPasswordHelper is created only in that case.
     */
    private boolean mIsPasswordView = false;

    /**
     * mCurrentHelperState is the state last passed to setPasswordHelperListener; mDefaultState is
     * set from the attributes to forgot or blank and is the state the helper returns to when the
     * text becomes empty.
     */
    private PasswordHelper mCurrentHelperState;
    private PasswordHelper mDefaultState;

    private FocusChangedCallBack mFocusChangedCallBack;
    /**
     * Starts as a no-op, so a click in the forgot state does nothing until a handler is set.
     */
    private ForgotPassCallBack mForgotPassCallBack = () -> {
        return;
    };
    private TextChangedCallBack mTextChangedCallBack;


    //==========================================================================================
    // initialization
    //==========================================================================================
    public TMaxEditText(Context context) {
        // No attributes are read here, so mHintText stays null and mInputType stays 0, which
        // equals InputType.TYPE_NULL; the prompt gets no hint and the view is never a password
        // view.
        super(context);
        initView();
    }

    public TMaxEditText(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        // Must run before initView, which reads the hint, input type, content description and
        // default state that this call fills in.
        initAttributes(attrs);
        initView();
    }

    public TMaxEditText(Context context, AttributeSet attrs, int defStyleAttr) throws Exception {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
        initView();
    }

    /**
     * Used to setup a callback handler when the text changes.
     * @param callBack handler to call when the text changes.
     */
    public void setTextChangedCallBack (TextChangedCallBack callBack) {
        mTextChangedCallBack = callBack;
    }

    /**
     * Setup an AutoCompleteAdapter to a TMaxEditText
     * @param adapter the adapter to use
     */
    public void setAdapter (ArrayAdapter<String> adapter) {
        // Suggestions drop down from the underline, which initUnderline sets as the drop-down
        // anchor.
        mEditText.setAdapter(adapter);
    }

    private void initView() {
        ConstraintSet constraintSet = new ConstraintSet();

        // Density stays fractional and each product is truncated to an int, so at 2.625 the 30 dp
        // margin below becomes 78 px.
        float scale = getResources().getDisplayMetrics().density;
        // Loaded before initPasswordHelper, because its call to setPasswordHelperListener reads
        // these texts.
        mForgotPassText = getResources().getString(R.string.action_forgot_password);
        mShowPassText = getResources().getString(R.string.action_show_password);
        mHidePassText = getResources().getString(R.string.action_hide_password);

        // Order matters: initPrompt creates mEditText before initPasswordHelper and initUnderline,
        // which both use it. Every child is added before the constraint set is cloned.
        initLabel();
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setId(generateViewId());
        addView(relativeLayout);

        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        initPrompt();

        // Only the exact values 0x81 (text class with password variation) and 0x12 (number class
        // with number password variation) count. An input type that adds any other flag to these
        // is not treated as a password field.
        if (mInputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || mInputType == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
            mIsPasswordView = true;

            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            initPasswordHelper();
            // Lays the prompt out before the helper text, which is pinned to the end of the
            // RelativeLayout below.
            editTextParams.addRule(RelativeLayout.START_OF, mPasswordHelper.getId());
            editTextParams.setMarginEnd((int) (30 * scale));

            iconParams.addRule(RelativeLayout.ALIGN_PARENT_END);

            relativeLayout.addView(mPasswordHelper, iconParams);
        }

        relativeLayout.addView(mEditText, editTextParams);

        // The underline is 2 dp thick, truncated to whole pixels: at density 2.625 it is 5 px. The
        // same value becomes the drop-down's vertical offset.
        initUnderline((int) (2 * scale));

        // Cloning after every child has been added copies their current layout params into the set
        // before the connections below are made; applyTo writes the result back onto this layout.
        constraintSet.clone(this);

        constraintSet.connect(mLabel.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP);
        constraintSet.connect(relativeLayout.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START);
        constraintSet.connect(relativeLayout.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END);
        // The prompt row sits 7 dp under the label and the underline 18 dp under the row. The
        // underline gets only a top connection and takes its width from MATCH_PARENT.
        constraintSet.connect(relativeLayout.getId(), ConstraintSet.TOP, mLabel.getId(), ConstraintSet.BOTTOM, (int) (7 * scale));
        constraintSet.connect(mUnderline.getId(), ConstraintSet.TOP, relativeLayout.getId(), ConstraintSet.BOTTOM, (int) (18 * scale));


        constraintSet.applyTo(this);

        // Listeners are attached last, after every view they touch exists.
        initListeners();
    }

    private void initAttributes(AttributeSet attrs) throws Exception {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TMaxEditText, 0 , 0);

        // Attributes are read by index within the styleable: 2 holds the hint, 0 the input type, 1
        // the content description resource and 3 the default helper flag.
        mHintText = typedArray.getString(2);
        if(mHintText == null) {
            // The hint feeds the prompt hint, the label text and the generated content
            // description, so inflation fails with this exception when it is absent.
            throw new Exception("Hint attribute not defined in TMaxEditTextView class");
        }
        mInputType = typedArray.getInt(0, InputType.TYPE_CLASS_TEXT);

        int contentDescId = typedArray.getResourceId(1, 0);
        // If the resource lookup throws, mContentDesc stays null, and the finally block replaces
        // it because TextUtils.isEmpty treats null as empty.
        try {
            if (contentDescId != 0) {
                mContentDesc = getContext().getString(contentDescId);
            }
        } catch (Exception ignored) {
            // fall back to the generated description below
        } finally {
            if (contentDescId == 0 || TextUtils.isEmpty(mContentDesc)) {
                // With a hint of "Email" this yields "Please enter your Email here".
                mContentDesc =  String.format(Locale.getDefault(), "Please enter your %s here", mHintText);
            }
        }

        // default state of the password helper
        mDefaultState = typedArray.getBoolean(3, true) ?
                PasswordHelper.forgot : PasswordHelper.blank;
        // Recycled once every attribute has been read. An absent flag at index 3 defaults to true,
        // which gives the forgot state.
        typedArray.recycle();
    }

    //==========================================================================================
    // public method
    //==========================================================================================
    public void showKeyboad (Activity activity) {
        // Does nothing when there is no activity or window to show the keyboard against.
        if (activity != null && activity.getWindow() != null) {
            PopUpHelper.showKeyboard(getContext(), activity.getWindow(),mEditText);
        }
    }

    /**
     * This method is to be used by the Fragment that uses TMaxEditText
     * to preserve the state during lifecycle events.
     * @return the Parcelable bundle containing the state information
     */
    public Parcelable saveInstanceState() {
        // The super state is nested in the Bundle under its own key, so restoreInstanceState can
        // hand it back to onRestoreInstanceState.
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable(SAVED_SUPER_STATE, superState);
        int labelVisibility = mLabel.getVisibility();
        state.putInt(SAVED_LABEL_VISIBILITY, labelVisibility);
        boolean hasFocus = mEditText.isFocused();
        state.putBoolean(SAVED_FOCUS, hasFocus);
        CharSequence text = mEditText.getText();
        state.putCharSequence(SAVED_TEXT, text);
        return state;
    }

    /**
     * This method is to be used by the Fragment that uses TMaxEditText
     * to restore the saved instance state
     * @param state the Parcelable state containing the necessary information
     *              to restore the TMaxEditText fields
     */
    public void restoreInstanceState(Parcelable state) {
        // Anything other than a Bundle is passed straight to onRestoreInstanceState without
        // restoring the text, focus or label.
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            CharSequence text = bundle.getCharSequence(SAVED_TEXT);
            // The argument's static type is CharSequence, so this calls the private overload that
            // clamps the selection, not the public setText(String).
            setText(text);
            boolean hasFocus = bundle.getBoolean(SAVED_FOCUS);
            // Requesting focus fires the focus listener, which shows the label and clears the
            // hint. Without focus, the hint comes back and the label hides if the text is empty.
            if(hasFocus) {
                mEditText.requestFocus();
            } else {
                updateViewOnFocusChange(false);
            }
            int visibility = bundle.getInt(SAVED_LABEL_VISIBILITY);
            // Applied after the focus handling, so the saved visibility is the last value set
            // directly on the label.
            mLabel.setVisibility(visibility);
            state = bundle.getParcelable(SAVED_SUPER_STATE);
        }
        onRestoreInstanceState(state);
    }

    private void initLabel() {
        mLabel = new AppCompatTextView(getContext());
        mLabel.setId(generateViewId());
        mLabel.setText(mHintText);

        int textAppearanceId = R.style.TMaxEditText_Label;
        mLabel.setTextAppearance(getContext(), textAppearanceId);
        // Starts invisible and is revealed by onDisplayLabel when the prompt gains focus. It is
        // kept out of accessibility; the prompt carries the hint and content description.
        mLabel.setVisibility(INVISIBLE);
        mLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        addView(mLabel);
    }

    private void initPrompt() {
        mEditText = new AutoCompleteTextView(getContext());
        mEditText.setId(generateViewId());

        mEditText.setHint(mHintText);
        mEditText.setPadding(0, 0, 0, 0);
        mEditText.setBackground(null); // remove underline that Android automatically adds

        mEditText.setInputType(mInputType);

        mEditText.setMaxLines(1);

        int textAppearanceId = R.style.TMaxEditText_Prompt;
        mEditText.setTextAppearance(getContext(), textAppearanceId);

        mEditText.setContentDescription(mContentDesc);

        // need to set the hint threshold to 0 for the
        // auto-suggest to work properly
        mEditText.setThreshold(0);

        // Android 10 has API to change the cursor style but lower versions
        // need a reflection hack to change the cursor style
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            mEditText.setTextCursorDrawable(R.drawable.tmaxedittext_cursor);
        } else {
            Field f;
            try {
                f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(mEditText, R.drawable.tmaxedittext_cursor);
            } catch(Exception ignored) {
                // keep the default cursor if the field is not accessible
            }
        }
    }

    private void initPasswordHelper() {
        mPasswordHelper = new AppCompatTextView(getContext());
        mPasswordHelper.setId(generateViewId());

        int textAppearanceId = R.style.TMaxEditText_PasswordHelper;
        mPasswordHelper.setTextAppearance(getContext(), textAppearanceId);

        // Sets the initial text, click handler and accessibility settings from mDefaultState
        // before any text is typed.
        setPasswordHelperListener(mDefaultState);
    }

    private void initUnderline(int size) {
        mUnderline = new View(getContext());
        mUnderline.setId(generateViewId());

        mUnderline.setBackgroundResource(R.drawable.tmax_edittext_underline);

        mUnderline.setLayoutParams(new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, size));
        mUnderline.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(mUnderline);

        // Anchors the suggestion drop-down to the underline and offsets it by the underline's
        // thickness, so the list opens below the line.
        mEditText.setDropDownAnchor(mUnderline.getId());
        mEditText.setDropDownVerticalOffset(size);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void initListeners() {
        // This no-op default lets the focus listener call the callback without a null check until
        // setFocusChangedCallBack replaces it.
        mFocusChangedCallBack = (b) -> { return; };

        setOnTouchListener(((v, event) -> {
            // give focus to the edittext when the layout is touched;
            // performClick keeps the accessibility click events correct
            if(event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
            }

            if(!mEditText.isFocused()) {
                mEditText.requestFocus();
            }

            // Returning false leaves the touch event to the layout's normal handling.
            return false;
        }));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The helper leaves its default only on the first character: non-empty text moves
                // forgot or blank to show, which masks the text. Further edits leave show or hide
                // as they are. Clearing the text returns to the default without touching the
                // masking, and if that happens while in hide, the next character masks the text
                // again through show.
                if (mIsPasswordView) {
                    if (!TextUtils.isEmpty(s)) {
                        if (mCurrentHelperState == mDefaultState) {
                            setPasswordHelperListener(PasswordHelper.show);
                        }
                    } else {
                        setPasswordHelperListener(mDefaultState);
                    }
                }

                // Runs after the helper update, on every edit, including those made by setText and
                // restoreInstanceState.
                if(mTextChangedCallBack != null) {
                    mTextChangedCallBack.afterTextChanged();
                }
            }
        });

        mEditText.setOnFocusChangeListener(((v, hasFocus) -> {
            mFocusChangedCallBack.onFocusChange(hasFocus);

            // Close the keyboard when focus on a edittext input type
            // is set to null
            if(mInputType == InputType.TYPE_NULL && hasFocus) {
                PopUpHelper.hideKeyboard(getContext(),v);

            }
            // The host callback has already run by this point, before the label, hint and
            // underline are updated.
            updateViewOnFocusChange(hasFocus);
        }));
    }

    private void updateViewOnFocusChange(boolean hasFocus) {
        // The label's activated flag follows focus on both paths, while the underline's flag is
        // set separately in each branch.
        mLabel.setActivated(hasFocus);
        if (hasFocus) {
            mUnderline.setActivated(true);
            mEditText.setHint("");
            onDisplayLabel();
        } else {
            // With text present, the hint stays empty and the label stays shown after focus is
            // lost, so the label keeps naming the field.
            if (TextUtils.isEmpty(mEditText.getText())) {
                mEditText.setHint(mHintText);
                onHideLabel();
            }

            mUnderline.setActivated(false);
        }
    }

    public void setText (String text) {
        mEditText.setText(text);
    }

    /**
     * Keeps the caret or selection at the same indexes across the new text, clamped to its length.
     */
    private void setText (CharSequence text) {
        int start = mEditText.getSelectionStart();
        int end = mEditText.getSelectionEnd();
        mEditText.setText(text);

        if(mEditText.getText() != null) {
            int length = mEditText.getText().length();
            // For a selection of 5 to 8 and new text of length 6, the selection becomes 5 to 6.
            mEditText.setSelection(Math.min(start, length), Math.min(end, length));
        }
    }

    public void changeTransformationMethod(TransformationMethod method) {
        // Saves the selection before the swap and reapplies the same indexes afterwards; the
        // underlying text does not change, so no clamping is needed.
        int start = mEditText.getSelectionStart();
        int end = mEditText.getSelectionEnd();
        mEditText.setTransformationMethod(method);

        if(mEditText.getText() != null) {
            mEditText.setSelection(start, end);
        }
    }

    public void setFocusChangedCallBack(FocusChangedCallBack focusChangedCallBack) {
        mFocusChangedCallBack = focusChangedCallBack;
    }

    public void onDisplayLabel() {
        // Made visible at once, then faded in from alpha 0 while sliding up from one label height
        // below its place, over 150 ms. Before the first layout, getHeight is 0 and there is no
        // slide.
        mLabel.setVisibility(VISIBLE);

        // moving up
        ViewHelper.setAlpha(mLabel, 0);
        ViewHelper.setTranslationY(mLabel, mLabel.getHeight());

        // setListener(null) clears the listener that onHideLabel attaches, so the end of this
        // animation cannot hide the label.
        ViewPropertyAnimator.animate(mLabel)
                .alpha(1)
                .translationY(0)
                .setDuration(ANIMATION_DURATION)
                .setListener(null)
                .start();
    }

    /**
     * The reverse of onDisplayLabel: fades out and slides down by the label's height. The label is
     * set INVISIBLE only when the animation ends, so it stays drawn while fading.
     */
    public void onHideLabel() {
        // moving down
        ViewHelper.setAlpha(mLabel, 1);
        ViewHelper.setTranslationY(mLabel, 0);

        ViewPropertyAnimator.animate(mLabel)
                .alpha(0)
                .translationY(mLabel.getHeight())
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLabel.setVisibility(INVISIBLE);
                    }
                }).start();

    }

    public void setForgotPasswordCallBack(ForgotPassCallBack forgotPasswordCallBack) {
        mForgotPassCallBack = forgotPasswordCallBack;

    }

    /**
     * Call only on password views, since mPasswordHelper is created only for them. Each state sets
     * the helper text, click handler and accessibility settings. Show and hide also change the
     * prompt's transformation method, and their click handlers call this method with the other
     * state, so clicks toggle between the two.
     */
    public void setPasswordHelperListener(PasswordHelper newState) {
        // The blank state keeps these defaults: empty text, no content description and no
        // accessibility importance.
        String buttonText = "";
        mCurrentHelperState = newState;
        int importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO;
        String accessibilityDescription = "";

        switch (mCurrentHelperState) {
            case blank:
                mPasswordHelper.setOnClickListener(null);
                break;

            case forgot:
                buttonText = mForgotPassText;
                mPasswordHelper.setOnClickListener((v) -> {
                    mForgotPassCallBack.onClick();
                });

                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES;
                accessibilityDescription = "Forgot Password. Click here if you want to reset your password.";
                break;

            case show:
                buttonText = mShowPassText;
                // Masks the text while the helper offers to show it.
                changeTransformationMethod(new PasswordTransformationMethod());
                mPasswordHelper.setOnClickListener((v) -> {
                    setPasswordHelperListener(PasswordHelper.hide);
                });

                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES;
                accessibilityDescription = "Show Password. Click here if you want your password to be visible on the screen.";
                break;

            case hide:
                buttonText = mHidePassText;
                // A null transformation displays the text as typed.
                changeTransformationMethod(null);
                mPasswordHelper.setOnClickListener((v) -> {
                    setPasswordHelperListener(PasswordHelper.show);
                });

                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES;
                accessibilityDescription = "Hide Password. Click here if you want to hide your password.";
                break;
        }
        mPasswordHelper.setText(buttonText);
        mPasswordHelper.setImportantForAccessibility(importantForAccessibility);
        mPasswordHelper.setContentDescription(accessibilityDescription);
    }

    /**
     * Returns an empty string rather than null when the prompt has no text.
     */
    public String getText() {
        String text = "";
        if(mEditText.getText() != null) {
            text = mEditText.getText().toString();
        }
        return text;
    }

    public void setEnterButtonListener(EnterButtonListener listener) {
        // Replaces any earlier key listener on the prompt. Only the Enter key-down is consumed;
        // its key-up and all other keys pass on to the default handling.
        mEditText.setOnKeyListener((v, keyCode, event) ->{
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                listener.onEnterPressed();
                return true;
            }
            return false;
        });
    }


}
