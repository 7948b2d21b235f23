/*
 * Click handler for the step 2 cancel button: hides the soft keyboard for the clicked view, then
 * pops the owning fragment's back stack to leave the page.
 */
package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class CancelClearingListener implements View.OnClickListener  {
    final ClearingStep2Fragment f;
    CancelClearingListener(ClearingStep2Fragment owner) {
        f = owner;
    }
    @Override
    public void onClick(View v) {
        // A null view only skips hiding the keyboard; the back-stack pop below still runs.
        if (v != null) {
            final InputMethodManager manager = (InputMethodManager) f.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        f.getFragmentManager().popBackStack();
    }
}
