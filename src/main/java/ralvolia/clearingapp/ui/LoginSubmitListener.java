/*
 * Submit handler for the login dialog. It reads the three fields, validates them with
 * isValidLogin, and then either starts the login request or shows the error alert.
 */
package ralvolia.clearingapp.ui;

import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

class LoginSubmitListener implements View.OnClickListener {
    final LoginDialogFragment loginFragment;

    LoginSubmitListener(LoginDialogFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    @Override
    public void onClick(View v) {
        FormatUtils.log(false, "LoginDialogFragment", "Click To Submit");

        // Taps are ignored once saveLogin has marked the warehouse as logged in, so submitting
        // after a successful result sends nothing.
        if (loginFragment.clearingData.isLoggedIn()) {
            return;
        }
        String user = loginFragment.views.nameText.getText().toString();
        String password = loginFragment.views.passwordText.getText().toString();
        String term = loginFragment.views.termText.getText().toString();

        if (loginFragment.isValidLogin(user, password, term)) {
            loginFragment.startLogin(user, password, term);
        } else {
            FormatUtils.log(false, "LoginDialogFragment", "Not allowed to submit ");
            loginFragment.showLoginError();
        }
    }
}
