/*
 * Starts a submission from the summary screen. It shows the progress bar and disables the submit
 * button, so a second tap cannot resend. It hides the soft keyboard if a view has focus, and then
 * asks the fragment to send the request.
 */
package ralvolia.clearingapp.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SubmitClickListener
        implements View.OnClickListener {
    final ClearingTotalFragment fragment;

    SubmitClickListener(ClearingTotalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.progressBar.setVisibility(View.VISIBLE);
        fragment.updateSubmitButton(false);
        View currentFocusedView = fragment.getActivity().getCurrentFocus();
        if (currentFocusedView != null) {
            InputMethodManager inputManager2 = (InputMethodManager)
                    fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager2.hideSoftInputFromWindow(currentFocusedView.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        fragment.submitRequest();
    }


}
