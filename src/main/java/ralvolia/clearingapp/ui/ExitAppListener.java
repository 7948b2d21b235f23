/*
 * Dialog button handler that closes the stored home activity by calling finish on it, whichever
 * button was pressed.
 */
package ralvolia.clearingapp.ui;

import android.content.DialogInterface;

class ExitAppListener implements DialogInterface.OnClickListener {
    final HomeActivity activity;

    ExitAppListener(final HomeActivity homeActivity) {
        activity = homeActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
    }
}
