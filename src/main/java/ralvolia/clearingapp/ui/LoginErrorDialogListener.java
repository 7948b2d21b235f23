/*
 * Positive-button listener for the login error alert. Its onClick does nothing, so tapping the
 * button just closes the alert.
 */
package ralvolia.clearingapp.ui;

import android.content.DialogInterface;

class LoginErrorDialogListener implements DialogInterface.OnClickListener {
    final LoginDialogFragment loginFragment;

    LoginErrorDialogListener(LoginDialogFragment loginFragment) {
       this.loginFragment = loginFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
