package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * What a screen does once a dialog over it is dismissed.
 */
public class DialogHelper {

    /**
     * Hides the soft keyboard that the screen behind the dialog may still show.
     */
    public static void onDialogDismissed(Activity target) {
        if (target == null) {
            return;
        }
        View focus = target.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) target.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
