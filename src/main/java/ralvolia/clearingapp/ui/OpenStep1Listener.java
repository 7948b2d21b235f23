package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ralvolia.clearingapp.R;

class OpenStep1Listener implements View.OnClickListener {
    final ClearingStep2Fragment fragment;
    OpenStep1Listener(ClearingStep2Fragment owner) {
        fragment = owner;
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            final InputMethodManager manager = (InputMethodManager) fragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Reuses the fragment already registered under the tag "ClearingFragment". When none is
        // found, the click only hides the keyboard. The same tag string is passed again in the
        // transaction.
        final ClearingFragment clearingFragment = (ClearingFragment)fragment.getFragmentManager().findFragmentByTag("ClearingFragment");
        if (clearingFragment != null) {
            final android.support.v4.app.FragmentTransaction trans = fragment.getFragmentManager().beginTransaction();
            trans.replace(R.id.homeFragment, clearingFragment, "ClearingFragment");
            trans.addToBackStack("ClearingFragment");
            trans.commit();
        }
    }
}
