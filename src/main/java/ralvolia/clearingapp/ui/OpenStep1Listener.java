/*
 * Click handler for the step 1 title button on the step 2 page: hides the soft keyboard, then
 * brings back the existing step 1 fragment instead of creating a new one.
 */
package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ralvolia.clearingapp.R;

class OpenStep1Listener implements View.OnClickListener {
    final ClearingStep2Fragment f;
    OpenStep1Listener(ClearingStep2Fragment owner) {
        f = owner;
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            final InputMethodManager manager = (InputMethodManager) f.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // The step 1 fragment is found by its tag, so if none is registered under
        // "ClearingFragment" the click only hides the keyboard.
        final ClearingFragment f1 = (ClearingFragment)f.getFragmentManager().findFragmentByTag("ClearingFragment");
        if (f1 != null) {
            final android.support.v4.app.FragmentTransaction trans = f.getFragmentManager().beginTransaction();
            trans.replace(R.id.homeFragment, f1, "ClearingFragment");
            // Adding the transaction to the back stack lets Back return to step 2.
            trans.addToBackStack("ClearingFragment");
            trans.commit();
        }
    }
}
