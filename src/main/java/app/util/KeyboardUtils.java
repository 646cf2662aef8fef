/*
 * Hides the soft keyboard for the window that holds the given view, and does nothing when the
 * input method service is unavailable.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    // 隐藏键盘
    public static void hideKeyboard(View view){
        InputMethodManager im = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }
}
