/*
 * Wires up two kinds of popup input. A row of one-character code boxes chains focus forward and
 * backward and gathers their characters into a shared char array. After each edit, the joined code
 * with spaces removed goes to an outside PopUpTextWatcher. An accommodation timer holds one value
 * changed in steps of 5 by plus and minus buttons, kept within 0 to 300, shown as a percent, and
 * reported to the watcher after each click. setUpAccommodationTimer must run before
 * setAccommodationTimerVal, because it sets the label view that method writes to.
 */
package com.daldevel.view.popup.helper;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldevel.R;
import com.daldevel.util.Utility;
import com.daldevel.view.popup.PopUpController;

public class PopUpInputHelper {
    /**
     * Single-slot holder for the timer value, shared by the click listeners,
     * updateAccommodationTimer and setAccommodationTimerVal.
     */
    private final int[] mCurrAccommodationVal = new int[]{0};
    private AppCompatTextView mTimerView;

    /**
     * inputCodeText holds one slot per box at the same index, so it must be at least as long as
     * thisDesCodeInputs; i tracks the index alongside the for-each loop.
     */
    public static void setUpCodeInputs(Context context, PopUpController owner, ConstraintLayout codeInputParentLayout, PopUpTextWatcher popUpInputWatcher, AppCompatEditText[] thisDesCodeInputs, char[] inputCodeText) {
        int i = 0;
        for (AppCompatEditText codeIn : thisDesCodeInputs) {
            thisDesCodeInputs[i].addTextChangedListener(getTextWatcherForCodeInput(context, owner, popUpInputWatcher, thisDesCodeInputs, i, inputCodeText));

            codeInputParentLayout.addView(codeIn);
            i++;
        }
    }

    private static TextWatcher getTextWatcherForCodeInput(Context context, PopUpController owner, PopUpTextWatcher outsideWatcher, AppCompatEditText[] codeInputViewArray, int inputPos, char[] inputCodeText) {
        AppCompatEditText selectedTextBox = codeInputViewArray[inputPos];

        int prevIdx = inputPos - 1;
        AppCompatEditText prevEditText = prevIdx >= 0 ? codeInputViewArray[prevIdx] : null;

        int nextIdx = inputPos + 1;
        AppCompatEditText nextEditText = nextIdx < codeInputViewArray.length ? codeInputViewArray[nextIdx] : null;

        // On a delete key-down, focus moves back when this is the last box, or when the previous
        // or next box is empty; a middle box with both neighbours filled keeps focus.
        selectedTextBox.setOnKeyListener((v, keyCode, event) -> {
            //If the keyevent is a key-down event on the "delete" key (67) AND there is a previous input
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == 67 && prevEditText != null) {
                if (nextEditText == null || TextUtils.isEmpty(prevEditText.getText()) || TextUtils.isEmpty(nextEditText.getText())) {
                    prevEditText.requestFocus();
                }
            }
            // Returning false leaves the key event unconsumed, so the normal delete still runs on
            // this box.
            return false;
        });

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //input has been updated
                if (selectedTextBox.getText().toString().length() == 1) {

                    AppCompatEditText nextTextBox = nextEditText;
                    if (nextTextBox != null) {
                        nextTextBox.requestFocus();
                    } else {
                        //hide keyboard
                        PopUpHelper.hideKeyboard(context, selectedTextBox);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When a second character lands in a box, the first one is dropped and the cursor
                // goes to the end, e.g. "37" becomes "7". Editing s here calls this watcher again,
                // and that nested pass sees a single character and leaves it alone.
                if (!TextUtils.isEmpty(s) && s.length() > 1) {
                    s = s.delete(0, 1);
                    Selection.setSelection(s, s.length());
                }

                //handle updating the full input text
                if (s.length() > 0) {
                    // An empty box stores a space, so the slot stays in place until the spaces are
                    // stripped below.
                    inputCodeText[inputPos] = s.charAt(0);
                } else {
                    inputCodeText[inputPos] = ' ';
                }

                if (outsideWatcher != null) {
                    // Blank slots are removed from the joined code, e.g. ['1',' ','3','4'] is
                    // reported as "134".
                    String inputCode = new String(inputCodeText).trim().replaceAll(" ", "");
                    outsideWatcher.afterTextChanged(owner, inputCode);
                }
            }
        };
    }

    /**
     * A null initialVal starts the timer at 0; values outside 0 to 300 are clamped by
     * updateAccommodationTimer before they are shown.
     */
    public void setUpAccommodationTimer(Context context, PopUpController owner, LinearLayout accommodationTimerLayout, Integer initialVal, PopUpTextWatcher outsideWatcher) {
        ImageView minusBtn = accommodationTimerLayout.findViewById(R.id.accommodationMultiplierSubtract);
        ImageView addBtn = accommodationTimerLayout.findViewById(R.id.accommodationMultiplierAdd);
        mTimerView = accommodationTimerLayout.findViewById(R.id.accommodationMultiplierText);

        if (initialVal == null) {
            initialVal = 0;
        }

        mCurrAccommodationVal[0] = initialVal;

        if (Utility.isLSATMaxApp()) {
            minusBtn.setImageDrawable(context.getDrawable(R.drawable.popup_icon_minus_red));
            addBtn.setImageDrawable(context.getDrawable(R.drawable.popup_icon_add_red));
        } else {
            minusBtn.setImageDrawable(context.getDrawable(R.drawable.popup_icon_minus));
            addBtn.setImageDrawable(context.getDrawable(R.drawable.popup_icon_add));
        }

        // Run once before any click, so the initial value is clamped and the buttons are enabled
        // or disabled to match it.
        updateAccommodationTimer(mCurrAccommodationVal, minusBtn, addBtn);

        //LISTENERS
        addBtn.setOnClickListener((View view) -> {
            // The watcher gets the clamped value, since updateAccommodationTimer runs first:
            // adding 5 to 300 gives 305, which is clamped, and "300" is reported.
            mCurrAccommodationVal[0] += 5;
            updateAccommodationTimer(mCurrAccommodationVal, minusBtn, addBtn);
            if (outsideWatcher != null) {
                outsideWatcher.afterTextChanged(owner, String.valueOf(mCurrAccommodationVal[0]));
            }
        });
        minusBtn.setOnClickListener((View view) -> {
            mCurrAccommodationVal[0] -= 5;
            updateAccommodationTimer(mCurrAccommodationVal, minusBtn, addBtn);
            if (outsideWatcher != null) {
                outsideWatcher.afterTextChanged(owner, String.valueOf(mCurrAccommodationVal[0]));
            }
        });
    }

    /**
     * Clamps to 0..300. Minus is disabled at 0 and plus at 300; any value in between enables both.
     */
    private void updateAccommodationTimer(int[] currentVal, ImageView minusBtn, ImageView addBtn) {
        if (currentVal[0] <= 0) {
            currentVal[0] = 0;
            minusBtn.setEnabled(false);
        } else if (currentVal[0] >= 300) {
            currentVal[0] = 300;
            addBtn.setEnabled(false);
        } else {
            minusBtn.setEnabled(true);
            addBtn.setEnabled(true);
        }

        setAccommodationTimerVal(currentVal[0]);
    }

    /**
     * Only the stored value and the label change here; the button enabled states are left as they
     * were.
     */
    public void setAccommodationTimerVal(int val) {
        mCurrAccommodationVal[0] = val;
        // Shown as a percent, e.g. 25 displays as "25%".
        mTimerView.setText(String.format("%d%%", val));
    }


}
