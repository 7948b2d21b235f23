/*
 * Cancels the summary screen: when a view in the fragment's activity has focus, the soft keyboard
 * is hidden first, then the top entry is popped off the fragment manager's back stack, which
 * returns to the previous screen.
 */
package ralvolia.clearingapp.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class CancelClickListener implements
        View.OnClickListener {
    final ClearingTotalFragment fragment;

    CancelClickListener(ClearingTotalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        View currentFocusedView = fragment.getActivity().getCurrentFocus();
        if (currentFocusedView != null) {
            InputMethodManager inputManager2 = (InputMethodManager)
                    fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager2.hideSoftInputFromWindow(currentFocusedView.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        fragment.getFragmentManager().popBackStack();
    }


}
