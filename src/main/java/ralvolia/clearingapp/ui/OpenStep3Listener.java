package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class OpenStep3Listener implements View.OnClickListener {
    final ClearingStep2Fragment fragment;
    OpenStep3Listener(ClearingStep2Fragment owner) {
        fragment = owner;
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            final InputMethodManager manager = (InputMethodManager) fragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Uses the same path as the submit button. Nothing happens unless all required payment
        // fields parse.
        if (fragment.collectPaymentData())
            fragment.prepareToSubmitRequest();
    }
}
