/*
 * Click handler for ClearingStep2Fragment that hides the keyboard, then submits only when
 * collectPaymentData returns true. The activity comes from getActivity() at click time, so the
 * fragment must still be attached when clicked.
 */
package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class OpenStep3Listener implements View.OnClickListener {
    final ClearingStep2Fragment f;
    OpenStep3Listener(ClearingStep2Fragment owner) {
        f = owner;
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            final InputMethodManager manager = (InputMethodManager) f.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Uses the same path as the submit button. Nothing happens unless all required payment
        // fields parse.
        if (f.collectPaymentData())
            f.prepareToSubmitRequest();
    }
}
