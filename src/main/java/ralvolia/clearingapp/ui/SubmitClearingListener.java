package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SubmitClearingListener implements View.OnClickListener  {
    final ClearingStep2Fragment fragment;
    SubmitClearingListener(ClearingStep2Fragment owner) {
        fragment = owner;
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            final InputMethodManager manager = (InputMethodManager) fragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Incomplete form data stops here silently. prepareToSubmitRequest then opens the summary
        // page or sends the request.
        if (fragment.collectPaymentData())
            fragment.prepareToSubmitRequest();
    }
}
