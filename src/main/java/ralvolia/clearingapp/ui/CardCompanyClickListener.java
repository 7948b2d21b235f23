/*
 * Click handler for the phone button in the refusal dialog. It logs the tap, then calls
 * callCardCompany, which dials the dialog's phone argument with its dashes removed.
 */
package ralvolia.clearingapp.ui;

import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

class CardCompanyClickListener implements View.OnClickListener {
    final RefusalDialogFragment fragment;

    CardCompanyClickListener(RefusalDialogFragment fragment) {
       this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        FormatUtils.log(false, "RefusalDialogFragment", "Click to Call to Card Company");
        fragment.callCardCompany();
    }
}
