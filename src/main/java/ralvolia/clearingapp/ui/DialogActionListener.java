package ralvolia.clearingapp.ui;

import android.content.DialogInterface;

/**
 * Dialog button handler that passes its fixed receipt string to sendMail, whichever button was
 * pressed.
 */
class DialogActionListener implements DialogInterface.OnClickListener {
    final HomeActivity activity;
    final String receipt;

    DialogActionListener(final HomeActivity homeActivity, final String receipt) {
        activity = homeActivity;
        this.receipt = receipt;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.sendMail(receipt);
    }
}
