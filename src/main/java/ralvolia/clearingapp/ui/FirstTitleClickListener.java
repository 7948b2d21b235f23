/*
 * Title button handler that pops the back stack down through the entry named "ClearingFragment",
 * removing that entry too.
 */
package ralvolia.clearingapp.ui;

import android.view.View;

class FirstTitleClickListener
        implements View.OnClickListener {
    final ClearingTotalFragment fragment;

    FirstTitleClickListener(ClearingTotalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getFragmentManager().popBackStack("ClearingFragment", android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


}
