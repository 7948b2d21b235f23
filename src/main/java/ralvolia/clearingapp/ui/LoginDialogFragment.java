/*
 * Login dialog that collects a user name, password and terminal, checks them locally, and sends
 * them to httpService as command 12. Results come back through a local broadcast receiver,
 * registered in onAttach and removed in onDetach, which calls onResult. Result codes 100 and 120
 * store the credentials in the shared data warehouse and request supplier numbers with command 90.
 * Code 120 also stores the returned terminal name and closes the dialog, while 101 and 121
 * re-enable the form. The values sent are kept in fields so that later requests and saveLogin
 * reuse them.
 */
package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.communication.NotificationCallback;
import ralvolia.clearingapp.communication.NotificationReceiver;
import ralvolia.clearingapp.communication.httpService;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;

public class LoginDialogFragment extends DialogFragment implements NotificationCallback {
    private Activity activity;
    LoginViews views;
    /**
     * Characters rejected in the password by isValidLogin. Each entry is matched as a substring,
     * so a single space anywhere makes the password fail.
     */
    private CharSequence[] forbiddenChars = {"<", ">", "\\", "`", "\"", " "};
    /**
     * One encoder is reused for every check; canEncode reports whether the whole password fits in
     * US-ASCII.
     */
    private CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
    /**
     * Holds the last service intent that was built; each request method replaces it.
     */
    private Intent intent;
    /**
     * userName, password and term are set only by startLogin and are read by the request methods
     * and saveLogin, so those must run after a startLogin.
     */
    private String userName;
    private String password;
    private String term;
    /**
     * Package-private so that LoginSubmitListener can read the logged-in flag. It is assigned in
     * onAttach.
     */
    LocalDataWarehouse clearingData;
    private NotificationReceiver receiver;

    /**
     * Creates a new login dialog fragment.
     *
     * @return instance of a LoginDialogFragment
     */
    public static LoginDialogFragment newInstance() {
        FormatUtils.log(false, "LoginDialogFragment", "newInstance");
        LoginDialogFragment f = new LoginDialogFragment();
        // STYLE_NO_TITLE removes the dialog's title bar, and theme 0 keeps the default theme.
        f.setStyle(STYLE_NO_TITLE, 0);
        return f;
    }


    /**
     * The term is stored both as the last term and as the terminal number.
     */
    private void saveLogin() {
        FormatUtils.log(false, "LoginDialogFragment", "performSubmit");
        clearingData.setLastTerm(term);
        // Once this flag is true, LoginSubmitListener ignores every later submit tap.
        clearingData.setLoggedIn(true);
        clearingData.setLoginName(userName);
        clearingData.setPassword(password);
        clearingData.setTerminalNumber(term);
    }

    /**
     * Called by the cancel listener and after a 120 result. It only dismisses and leaves the
     * stored login data untouched.
     */
    final void exitLogin() {
        FormatUtils.log(false, "LoginDialogFragment", "exit");
        dismiss();
    }


    /**
     * Sends command 12 with the stored credentials, the same request that startLogin sends; it
     * runs again after a 100 result.
     */
    private void requestTermName() {
        FormatUtils.log(false, "LoginDialogFragment", "getTermName");

        intent = new Intent(activity, httpService.class);
        intent.putExtra("commandsCodes", 12);
        intent.putExtra("LoginUserName", userName);
        intent.putExtra("LoginPassword", password);
        intent.putExtra("LoginTerm", term);
        activity.startService(intent);
    }

    /**
     * Sends command 90 with the same credentials; it is called after both success codes, 100 and
     * 120.
     */
    private void requestSupplierNumbers() {
        FormatUtils.log(false, "LoginDialogFragment", "getAllSupplierNumber");

        intent = new Intent(activity, httpService.class);
        intent.putExtra("commandsCodes", 90);
        intent.putExtra("LoginUserName", userName);
        intent.putExtra("LoginPassword", password);
        intent.putExtra("LoginTerm", term);
        activity.startService(intent);
    }

    final void showLoginError() {
        FormatUtils.log(false, "LoginDialogFragment", "showLoginErrorMessage");

        try {
            // getIdentifier returns 0 when no string resource has that name, so E599 is the
            // fallback message. If E599 is missing too, getString throws and the catch below only
            // logs it.
            int resID = getResources().getIdentifier("E501", "string", activity.getPackageName());
            if (resID == 0) {
                resID = getResources().getIdentifier("E599", "string", activity.getPackageName());
            }

            String failMessage = getResources().getString(resID);

            View layout = activity.getLayoutInflater().inflate(R.layout.fail_msg, null);

            // No alert is shown if inflation yields null.
            if (layout != null) {
                TextView text = (TextView) layout.findViewById(R.id.msgText);
                text.setText(failMessage);


                // The positive button closes the alert, and its listener adds no other action.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(getResources().getString(R.string.errorTitleMsg) + " (E501) ")
                        .setView(layout)
                        .setPositiveButton(android.R.string.yes, new LoginErrorDialogListener(this))
                        .setIconAttribute(android.R.attr.alertDialogIcon);
                builder.show();
            }
        } catch (Exception e) {
            FormatUtils.logError(false, "LoginDialogFragment", "showErrorMessage exception: " + e.toString());
        }

    }

    /**
     * Returns false for an empty or null field, since TextUtils.isEmpty covers both; after that,
     * only the password is checked. For example, "ab c" fails on the space, "pässword" fails the
     * ASCII test, and "abc123" passes. The user name and term only need to be non-empty.
     */
    Boolean isValidLogin(String userName, String password, String term) {
        FormatUtils.log(false, "LoginDialogFragment", "verifyLoginValues");
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) || TextUtils.isEmpty(term)) {
            return false;
        }
        try {
            // Verify characters in the password
            for (CharSequence c : forbiddenChars) {
                if (password.contains(c))
                    return false;
            }
            // Verify ASCII Encoding
            if (!asciiEncoder.canEncode(password)) {
                return false;
            }
        } catch (Exception e) {
            // Any exception during the checks counts as invalid input.
            FormatUtils.logError(false, "LoginDialogFragment", "verifyLoginValues exception" + e.toString());
            return false;
        }

        return true;
    }

    private void saveTermName(String termName) {
        FormatUtils.log(false, "LoginDialogFragment", "saveTermName");

        // The name string from a 120 result is stored as it is.
        clearingData.setTermName(termName);
    }

    /**
     * Called only after isValidLogin passes. It stores the credentials for saveLogin and the
     * request methods before sending command 12.
     */
    void startLogin(String userName, String password, String term) {
        FormatUtils.log(false, "LoginDialogFragment", "checkLoginValues");

        this.userName = userName;
        this.password = password;
        this.term = term;

        intent = new Intent(activity, httpService.class);
        intent.putExtra("commandsCodes", 12);
        intent.putExtra("LoginUserName", userName);
        intent.putExtra("LoginPassword", password);
        intent.putExtra("LoginTerm", term);
        activity.startService(intent);

        // Shows progress and disables submit so the request is not sent twice; only a 101 or 121
        // result turns them back on.
        views.progressBar.setVisibility(View.VISIBLE);
        views.submitButton.setEnabled(false);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FormatUtils.log(false, "LoginDialogFragment", "onCreateView");

        // A new holder is made each time the view is built, so the listeners read the current
        // widgets.
        views = new LoginViews();

        View view = inflater.inflate(R.layout.login_dialog, container, false);

        views.nameText = (EditText) view.findViewById(R.id.nameText);
        views.passwordText = (EditText) view.findViewById(R.id.passwordText);
        views.termText = (EditText) view.findViewById(R.id.termText);
        views.submitButton = (Button) view.findViewById(R.id.submitButton);
        views.cancelButton = (Button) view.findViewById(R.id.cancelButton);
        views.progressBar = (ProgressBar) view.findViewById(R.id.submitProgressBar);
        views.submitButton.setOnClickListener(new LoginSubmitListener(this));
        views.cancelButton.setOnClickListener(new LoginCancelListener(this));

        // A stored last term prefills the terminal field; otherwise the field keeps its layout
        // text.
        String lastTerm = clearingData.getLastTerm();
        if (lastTerm != null) {
            views.termText.setText(lastTerm);
        }

        return (view);
    }

    @Override
    public void onResult(int status, int commandCode, String data) {
        FormatUtils.log(false, "LoginDialogFragment", "notifyCall:  " + status + "& " + commandCode + " & " + data);

        // Only RESULT_OK results are acted on. Results with any other status are ignored.
        if (status == Activity.RESULT_OK) {
            try {
                switch (commandCode) {
                    // The dialog stays open here, and the progress bar and disabled submit button
                    // are left as startLogin set them.
                    case 100: {
                        requestTermName();
                        saveLogin();
                        requestSupplierNumbers();
                        break;
                    }
                    // Here data carries the terminal name, and this is the only result code that
                    // closes the dialog.
                    case 120: {

                        saveLogin();
                        saveTermName(data);
                        requestSupplierNumbers();
                        exitLogin();

                        break;
                    }
                    // These two codes restore the form so the user can retry. Each view is
                    // null-checked because the receiver is registered before onCreateView builds
                    // the views. Other codes are ignored.
                    case 101:
                    case 121: {
                        if (views != null) {
                            if (views.progressBar != null) {
                                views.progressBar.setVisibility(View.GONE);
                            }
                            if (views.submitButton != null) {
                                views.submitButton.setEnabled(true);
                            }
                        }
                        break;
                    }
                }

            } catch (Exception ex) {
                // An exception in any step is logged, and steps that already ran are not undone.
                FormatUtils.logError(false, "LoginDialogFragment", "notifyCall exception:  " + ex.toString());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        FormatUtils.log(false, "LoginDialogFragment", "onAttach");

        // activity and clearingData are set here because the request methods and the view-building
        // onCreateView(...) both read them.
        this.activity = activity;
        clearingData = ClearingApp.getInstance().getDataWarehouse();

        IntentFilter filter = new IntentFilter("CLEARINGAPP.BROADCAST");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // Registered with the local broadcast manager for CLEARINGAPP.BROADCAST with the default
        // category until onDetach. This fragment is the receiver's callback.
        receiver = new NotificationReceiver(this);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Uses the activity saved in onAttach, so the same LocalBroadcastManager that registered
        // the receiver removes it.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        FormatUtils.log(false, "LoginDialogFragment", "onStart");

        // Fixes the window to the login_dialog_width and login_dialog_height dimensions in pixels.
        // This is skipped when getDialog() is null.
        if (getDialog() != null) {
            int dialog_width = getResources().getDimensionPixelSize(R.dimen.login_dialog_width);
            int dialog_height = getResources().getDimensionPixelSize(R.dimen.login_dialog_height);

            getDialog().getWindow().setLayout(dialog_width, dialog_height);
        }
    }
}
