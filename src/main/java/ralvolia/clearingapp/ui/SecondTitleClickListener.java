/*
 * Title button handler that pops only the top back stack entry, going back one screen.
 */
package ralvolia.clearingapp.ui;

import android.view.View;

class SecondTitleClickListener
        implements View.OnClickListener {
    final ClearingTotalFragment fragment;

    SecondTitleClickListener(ClearingTotalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getFragmentManager().popBackStack();
    }


}
