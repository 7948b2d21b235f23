/*
 * Dialog button handler whose click is ignored, leaving the dialog to close; the activity
 * reference is stored but never used here.
 */
package ralvolia.clearingapp.ui;

import android.content.DialogInterface;

class IgnoreDialogListener  implements DialogInterface.OnClickListener {
    final HomeActivity activity;

    IgnoreDialogListener(final HomeActivity homeActivity) {
        activity = homeActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // do nothing
    }
}
