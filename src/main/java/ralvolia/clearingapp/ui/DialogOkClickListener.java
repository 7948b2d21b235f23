/*
 * Handles OK on the refund error alert by doing nothing; the alert closes itself, and the refund
 * dialog stays open.
 */
package ralvolia.clearingapp.ui;

import android.content.DialogInterface;

class DialogOkClickListener implements DialogInterface.OnClickListener {
    final DealRefundInfoFragment theFrag;

    DialogOkClickListener(DealRefundInfoFragment theFrag) {
        this.theFrag = theFrag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
