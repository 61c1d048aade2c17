package com.quanevel.mobrookfone.Utililties;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers for screens that bring their own input, such as the dial pad.
 */
public class KeyboardUtils {

    /**
     * Hides the keyboard from the window of the focused view; does nothing when no view has focus.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard if it is showing now.
     */
    public static void hideSoftInput(Activity activity) {
        hideKeyboard(activity);
    }
}
