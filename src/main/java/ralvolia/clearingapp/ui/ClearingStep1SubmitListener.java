/*
 * Click handler for one ClearingFragment that reaches the input method service through the
 * fragment's activity field, so that field must be set before the first click.
 */
package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard from the clicked view's window, then runs the owner's submit
 * preparation. A null view skips only the hiding.
 */
class ClearingStep1SubmitListener implements View.OnClickListener {
    final ClearingFragment f;
    ClearingStep1SubmitListener(ClearingFragment owner) {
        f = owner;
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            final InputMethodManager manager = (InputMethodManager) f.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS keeps the keyboard up when the user opened it explicitly.
            manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        f.prepareToSubmitRequest();
    }
}
