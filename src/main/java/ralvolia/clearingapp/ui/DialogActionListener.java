package ralvolia.clearingapp.ui;

import android.content.DialogInterface;

/**
 * Dialog button handler that passes its fixed action string to sendMail, whichever button was
 * pressed.
 */
class DialogActionListener implements DialogInterface.OnClickListener {
    final HomeActivity activity;
    final String action;

    DialogActionListener(final HomeActivity homeActivity, final String dialogAction) {
        activity = homeActivity;
        action = dialogAction;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.sendMail(action);
    }
}
