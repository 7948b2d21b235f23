package ralvolia.clearingapp.ui;

import android.content.DialogInterface;

class DialogOkClickListener implements DialogInterface.OnClickListener {
    final DealRefundInfoFragment fragment;

    DialogOkClickListener(DealRefundInfoFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Empty on purpose: AlertDialog closes itself after a button press.
     */
    @Override
    public void onClick(DialogInterface s, int i) {
    }
}
