/*
 * Cancel-button handler for the login dialog. It logs the tap and calls exitLogin, which closes
 * the dialog without storing anything that was typed.
 */
package ralvolia.clearingapp.ui;

import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

class LoginCancelListener implements View.OnClickListener {
    final LoginDialogFragment loginFragment;

    LoginCancelListener(LoginDialogFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    @Override
    public void onClick(View v) {
        FormatUtils.log(false, "LoginDialogFragment", "Click To Cancel");

        loginFragment.exitLogin();
    }
}
