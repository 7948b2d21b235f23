/*
 * Submit-button handler for the refusal dialog. It logs the tap and calls submitConfirmation,
 * which stores the typed code, sends the request and closes the dialog.
 */
package ralvolia.clearingapp.ui;

import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

class RefusalSubmitListener implements View.OnClickListener {
    final RefusalDialogFragment fragment;

    RefusalSubmitListener(RefusalDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        FormatUtils.log(false, "RefusalDialogFragment", "Click To submit");
        fragment.submitConfirmation();
    }
}
