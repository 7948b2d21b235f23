/*
 * Click handler for the step 2 submit button: hides the keyboard, then validates and stores the
 * form before submitting.
 */
package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SubmitClearingListener implements View.OnClickListener  {
    final ClearingStep2Fragment f;
    SubmitClearingListener(ClearingStep2Fragment owner) {
        f = owner;
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            final InputMethodManager manager = (InputMethodManager) f.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // collectPaymentData returns false when the amount or a field its payment type needs is
        // empty, and then nothing is submitted.
        if (f.collectPaymentData())
            f.prepareToSubmitRequest();
    }
}
