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
            final InputMethodManager manager = (InputMethodManager) f.k().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Reuses the fragment already registered under the tag "ClearingFragment". When none is
        // found, the click only hides the keyboard. The same tag string is passed again in the
        // transaction.
        final ClearingFragment f1 = (ClearingFragment)f.m().a("ClearingFragment");
        if (f1 != null) {
            final android.support.v4.a.ap trans = f.m().a();
            trans.a(R.id.homeFragment, f1, "ClearingFragment");
            trans.a("ClearingFragment");
            trans.b();
        }
    }
}
