/*
 * Hides the soft keyboard for an activity through InputMethodManager, using the window token of
 * whichever view currently has focus.
 */
package com.prilarel.infinity999sdk.Utility;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardManager {

    public static void hideKeyboard(Activity activity, View dummy_view) {
        InputMethodManager input_method = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View current_focus = activity.getCurrentFocus();
        // With nothing focused, dummy_view supplies the window token instead, so it must be
        // non-null or the getWindowToken call throws.
        if (current_focus == null) {
            current_focus = dummy_view;
        }
        input_method.hideSoftInputFromWindow(current_focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


}
