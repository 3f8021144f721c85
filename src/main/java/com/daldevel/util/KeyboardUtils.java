/*
 * Hides, shows or toggles the on-screen keyboard through the system input method service.
 */
package com.daldevel.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class KeyboardUtils {

    public static void hideSoftInput(Activity activity) {
        // With nothing focused, a throwaway View stands in so that the window-token call below has
        // an object to read.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput(AppCompatEditText editText, Context context) {
        // The field is made focusable first because requestFocus fails on a view that cannot take
        // focus, and the keyboard is requested only after focus has moved.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(editText, 0);
    }

    public static void toggleSoftInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flips the keyboard between shown and hidden; SHOW_FORCED keeps a keyboard opened this
        // way up until it is explicitly hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

}
