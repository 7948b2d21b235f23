/*
 * Click handler for the step 1 back button: resets the shared clearing data, hides the soft
 * keyboard and pops the back stack. The data reset runs before navigation, so the previous page
 * sees the cleared deal.
 */
package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ralvolia.clearingapp.log.FormatUtils;

class ClearingStep1BackListener implements View.OnClickListener  {
    final ClearingFragment f;
    ClearingStep1BackListener(ClearingFragment owner) {
        f = owner;
    }
    @Override
    public void onClick(View v) {
        FormatUtils.log(false, "ClearingFragment", "submitClearingButton1 back");
        // Clears the deal and sets terminal mode 1 on the owner's clearingData before leaving,
        // even when the view is null.
        f.clearingData.clearDeal();
        f.clearingData.setTerminalMode(1);
        if (v != null) {
            final InputMethodManager manager = (InputMethodManager) f.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        f.getFragmentManager().popBackStack();
    }
}
