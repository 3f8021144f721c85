/*
 * Static helpers for popups: show or hide the soft keyboard for a given view, and load a popup
 * string resource, where one string also gets the app name and a question mark appended.
 */
package com.daldevel.view.popup.helper;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.daldevel.R;
import com.daldevel.util.Utility;

public class PopUpHelper {

    public static void showKeyboard(Context context, Window window, View focusView) {
        // Any null argument makes this a no-op, so a caller can pass a focus target that turned
        // out to be missing.
        if (focusView == null || context == null || window == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window is first told to keep the soft keyboard visible; the view then takes focus so
        // that showSoftInput has a focused target.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        focusView.requestFocus();
        imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, View focusView) {
        if (focusView == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
    }

    public static String getStringFromResource(Context context, Integer viewResource) {
        if (viewResource == null) return null;

        String popUpText = context.getResources().getString(viewResource);
        // Only are_you_enjoying is completed at runtime: its resource text, then
        // Utility.getAppName(), then "?".
        if (viewResource == R.string.are_you_enjoying) {
            popUpText = popUpText + Utility.getAppName() +"?";
        }
        return popUpText;
    }
}
