/*
 * Click handler tied to one ClearingFragment that looks up the input method service through the
 * owner's activity field at click time. It hides the keyboard for the clicked view's window and
 * then calls the owner's prepareToSubmitRequest. It takes the same steps as
 * ClearingStep1SubmitListener, except that it names the service through
 * Context.INPUT_METHOD_SERVICE, the constant that Activity inherits.
 */
package ralvolia.clearingapp.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * ClearingFragment click handler that hides the soft keyboard, then starts the submit.
 */
class OpenStep2Listener implements View.OnClickListener {
    final ClearingFragment owner;

    OpenStep2Listener(ClearingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Hide the soft keyboard if it is visible
        if (v != null) {
            InputMethodManager inputManager = (InputMethodManager)

                    owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open.
            inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Runs even when v is null, so the submit does not depend on the keyboard step.
        owner.prepareToSubmitRequest();

    }
}
