/*
 * Raises the soft keyboard for a view, either at once or after a delay posted on that view.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    public static void showKeyboard(View v) {
        InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The system service lookup can return null, and then the call does nothing.
        if (inputManager != null) {
            // SHOW_IMPLICIT marks the request as one the user did not explicitly make, so the
            // system may decline it.
            inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showKeyboardDelayed(final View v, long delayMillis) {
        if (v == null) {
            return;
        }
        // The runnable runs on the view's UI thread after delayMillis. A null view is ignored and
        // does not throw.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(v);
            }
        }, delayMillis);
    }
}
