/*
 * Runs the home screen of the clearing terminal and acts as the hub for results of server
 * requests. On creation it sets up amount formatting, registers a local broadcast receiver built
 * around this activity, reuses or creates the card reader and keyboard objects, adds the home
 * fragments and purges old history rows. onResult dispatches by command code. Failures show error
 * dialogs, and pre-refusals start two service requests whose replies are joined into one refusal
 * dialog. Successes store the deal, build a receipt and announce the outcome through
 * notifyResults. Results that arrive while the activity is stopped are buffered and replayed in
 * onStart, and the shared session object from ClearingApp carries deal and login state throughout.
 */
package ralvolia.clearingapp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.communication.BroadcastNotifier;
import ralvolia.clearingapp.communication.NotificationCallback;
import ralvolia.clearingapp.communication.NotificationReceiver;
import ralvolia.clearingapp.communication.httpService;
import ralvolia.clearingapp.data.HistoryContract;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;
import ralvolia.clearingapp.media.CardReader;
import ralvolia.clearingapp.media.YKeyKeyboard;

/*********************************************************************************
 * Class Home screen activity
 ********************************************************************************/
public class HomeActivity extends android.support.v4.app.FragmentActivity implements View.OnClickListener,
        NotificationCallback {

    /**
     * Application context, kept from onCreate and used by showAbout and the offline dialog so they
     * do not depend on the activity's own resources.
     */
    private Context appContext;
    /**
     * US-locale formatter with grouping and exactly two fraction digits, set in onCreate, so
     * 1234.5 prints as "1,234.50" in receipts regardless of the device locale.
     */
    private NumberFormat amountFormat;

    /**
     * True when the layout resource reports two panes. It decides whether the contents fragment is
     * added and whether portrait is locked, and it is saved and restored with the instance state.
     */
    boolean isDualPane = false;
    private ImageButton actionBarImageButton;
    /**
     * Receiver registered with LocalBroadcastManager in onCreate and unregistered in onDestroy. It
     * is set back to null afterwards so a second onDestroy pass does not unregister it again.
     */
    private NotificationReceiver resultReceiver = null;
    /**
     * Shared data store from ClearingApp holding the current deal, login credentials and terminal
     * settings. Most methods here read it without a null check, so it must be set in onCreate
     * before any result or click is handled.
     */
    private LocalDataWarehouse session = null;
    private CardReader cardReader = null;
    private YKeyKeyboard yKeyKeyboard = null;
    /**
     * Filled by the reply handled under command 700 and cleared by requestSupplierNumber. It is
     * one of the two values the refusal dialog waits for.
     */
    private String supplierNumber;
    /**
     * Title for the refusal dialog, built from the "003" or "004" prefix in onResult. It is kept
     * until both refusal replies have arrived.
     */
    private String errorPrefix;
    /**
     * Gate for onResult: true between onStart and onStop. While it is false, results are buffered
     * instead of shown.
     */
    private Boolean isResumed = false;
    /**
     * Status of the single buffered result. The value -33 means nothing is buffered, and
     * showMissedMessage compares against it and resets it.
     */
    private int missedCode = -33;
    /**
     * Command code of the buffered result. It is only meaningful while missedCode differs from
     * -33.
     */
    private int savedCode;
    private String savedMessage;
    /**
     * Filled by the reply handled under command 600 and cleared by requestCreditCardCoPhone. It
     * pairs with supplierNumber before the refusal dialog is shown.
     */
    private String cardCompanyPhone;
    private BroadcastNotifier resultNotifier = null;

    /**
     * Reports a finished deal on two channels and, in clearing mode, ends the activity.
     * withReceipt is the receipt text on success (null if formatResult failed) or the raw server
     * message on failure. withAmount is only attached on success.
     */
    private void notifyResults(Boolean withSuccess, String withAmount, String withReceipt) {
        FormatUtils.log(false, "HomeActivity", "notifyResults");
        // The notifier is created lazily on the first report and reused for later ones.
        if (resultNotifier == null) {
            resultNotifier = new BroadcastNotifier(this);
        }
        // The internal broadcast carries 1010 for success and 1011 for failure, the same status
        // codes written into the external intent below.
        if (withSuccess) {
            resultNotifier.broadcast(1010,"");
        } else {
            resultNotifier.broadcast(1011,"");
        }

        Intent result = new Intent();
        // Including stopped packages lets receivers in apps that are not running still get the
        // result.
        result.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        result.putExtra("com.uplicali.credit.clearing.result", withReceipt);
        if (withSuccess) {
            result.putExtra("com.uplicali.credit.clearing.payment", withAmount);
            result.putExtra("com.uplicali.credit.clearing.result.status", 1010);
        } else {
            result.putExtra("com.uplicali.credit.clearing.result.status", 1011);
        }
        result.setAction("com.uplicali.credit.clearing");
        // Passing a receiver permission limits delivery to apps that hold that permission, so the
        // receipt and amount only reach those receivers.
        HomeActivity.this.sendBroadcast(result, "ralvolia.clearingapp.permission.CLEARING");

        /* close only if we are in clearing mode*/
        if (session.getClearingEnabled()) {
            // The clearing flag is reset and the deal cleared before finish, so a later return to
            // this screen does not reopen in clearing mode with the old deal.
            session.setClearingEnabled(false);
            session.clearDeal();
            HomeActivity.this.finish();
        }
    }

    /**
     * Asks httpService, with command code 60 and the session's login, password and terminal, for
     * data tied to a card company code. The reply is expected in onResult under command 600.
     */
    private void requestCreditCardCoPhone(String cardCode) {
        FormatUtils.log(false, "HomeActivity", "requestCreditCardCoPhone:" + cardCode);
        // The field is reset before the request so a phone from an earlier refusal cannot pair
        // with a new supplier number. With an empty code no request is sent and the field stays
        // empty, so the refusal dialog never appears.
        cardCompanyPhone = "";
        if (TextUtils.isEmpty(cardCode)) {
            FormatUtils.logError(false, "HomeActivity", "requestCreditCardCoPhone rejected due to null value");
        } else {
            try {
                Intent cardToHomeIntent = new Intent(HomeActivity.this, httpService.class);
                cardToHomeIntent.putExtra("commandsCodes", 60);
                cardToHomeIntent.putExtra("LoginUserName", session.getLoginName());
                cardToHomeIntent.putExtra("LoginPassword", session.getPassword());
                cardToHomeIntent.putExtra("LoginTerm", session.getTerminalNumber());
                cardToHomeIntent.putExtra("CardCode", cardCode);
                HomeActivity.this.startService(cardToHomeIntent);
            } catch (Exception e) {
                FormatUtils.logError(false, "HomeActivity", "handleRefuse exception: " + e.toString());
            }
        }
    }


    /**
     * Shows the refusal dialog under a fixed tag, first removing any dialog already shown under
     * that tag so only one exists.
     */
    private void showRefusalFragment(String title, String phone, String supplierNum) {
        FormatUtils.log(false, "HomeActivity", "showRefusalFragment");
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("RefusalDialogFragment");
        if (prev != null) {
            ft.remove(prev);
            // commitAllowingStateLoss keeps the removal from throwing if the activity state has
            // already been saved when the late reply arrives.
            ft.commitAllowingStateLoss();
        }
        RefusalDialogFragment refusalDialog = RefusalDialogFragment.newInstance(title, phone, supplierNum);
        // The fragment is retained across configuration changes so the refusal stays visible after
        // rotation.
        refusalDialog.setRetainInstance(true);
        refusalDialog.show(getSupportFragmentManager(), "RefusalDialogFragment");
    }

    /**
     * Buffers one result for showMissedMessage. Each call overwrites the previous one, so only the
     * latest result received while stopped is replayed. reqType receives the status from onResult.
     */
    private void saveMessage(int reqType, int reqcode, String message) {
        FormatUtils.log(false, "HomeActivity", "saveMessage");
        missedCode = reqType;
        savedCode = reqcode;
        savedMessage = message;
    }

    /**
     * Same request pattern as requestCreditCardCoPhone but with command code 70, and the reply is
     * expected under command 700. It resets supplierNumber first for the same pairing reason.
     */
    private void requestSupplierNumber(String cardCode) {
        FormatUtils.log(false, "HomeActivity", "requestSupplierNumber:" + cardCode);
        supplierNumber = "";
        if (TextUtils.isEmpty(cardCode)) {
            FormatUtils.logError(false, "HomeActivity", "requestSupplierNumber rejected due to null value");
        } else {
            try {
                Intent cardToHomeIntent = new Intent(HomeActivity.this, httpService.class);
                cardToHomeIntent.putExtra("commandsCodes", 70);
                cardToHomeIntent.putExtra("LoginUserName", session.getLoginName());
                cardToHomeIntent.putExtra("LoginPassword", session.getPassword());
                cardToHomeIntent.putExtra("LoginTerm", session.getTerminalNumber());
                cardToHomeIntent.putExtra("CardCode", cardCode);
                HomeActivity.this.startService(cardToHomeIntent);
            } catch (Exception e) {
                FormatUtils.logError(false, "HomeActivity", "handleRefuse exception: " + e.toString());
            }
        }
    }

    /**
     * Builds the plain-text receipt from the session's deal data and fixed character positions in
     * the server result. It returns null if any step throws, for example when the result is
     * shorter than 103 characters or the card number has fewer than four digits.
     */
    private String formatResult(String result) {
        FormatUtils.log(false, "HomeActivity", "formatResult : " + result);

        String txtAmount = "";
        String txtCardNumber = "";
        String txtCardValidity = "";
        String txtDealDate = "";
        String txtDetails = "";
        String txtSupplierNumber = "";
        String txtUserID = "";
        String txtConformationNumber = "";
        String txtTransactionNumber = "";
        String txtTransactionType = "";
        String txtTermName = "";
        String txtTerm = "";
        String txtCard = "";
        String txtMail = "";
        String paymentPattern = "";
        String substringRes = "";
        String[] cardType;

        /* format receipt with Hebrew locale */
        Locale curLocale = getResources().getConfiguration().locale;
        // The shared resource configuration is switched to the language code "iw" so every
        // getString below resolves those resources. Both return paths restore curLocale, so the
        // rest of the app keeps its own language.
        Configuration conf = getResources().getConfiguration();
        Locale loc = new Locale("iw");
        conf.locale = loc;
        getResources().updateConfiguration(conf, null);

        try {
            /* Add date */
            Time today = new Time(Time.getCurrentTimezone());
            today.setToNow();
            txtDealDate = today.format("%d/%m/%Y %H:%M");

            // Currency 0, 1 and 2 pick the label. Any other value leaves the label empty and the
            // line starts with ": ".
            switch (session.getCurrency()) {
                case 0:
                    txtAmount = getString(R.string.txtAmountNis);
                    break;
                case 1:
                    txtAmount = getString(R.string.txtAmountDollar);
                    break;
                case 2:
                    txtAmount = getString(R.string.txtAmountEuro);
                    break;
                default:
                    break;
            }
            // Amounts not above zero are printed as their absolute value followed by " - ". For
            // example, -50 becomes ": 50.00 - ", and zero takes the same branch.
            if (session.getAmount() > 0) {
                txtAmount = txtAmount + ": " + amountFormat.format(session.getAmount());
            } else {
                txtAmount = txtAmount + ": " + amountFormat.format(session.getAmount() * -1) + " - ";
            }

            // Dashes are removed and only the last four digits are shown. For example,
            // "4580-1234-5678-9012" gives "9012".
            String localCardNumber = session.getCardNumber().replaceAll("-", "");
            txtCardNumber = localCardNumber.substring(localCardNumber.length() - 4);
            txtCardNumber = getString(R.string.txtCardNumber) + " " + getString(R.string.fourDigits) + ": " + txtCardNumber;

            txtCardValidity = getString(R.string.txtCardValidity) + ": " + session.getCardValidity();
            txtDetails = session.getDetails();
            if (!TextUtils.isEmpty(txtDetails)) {
                txtDetails = getString(R.string.txtDetails) + ": " + txtDetails;
            }
            txtTermName = session.getTermName();
            txtTermName = getString(R.string.txtTermName) + ": " + txtTermName;

            txtTerm = session.getTerminalNumber();
            txtTerm = getString(R.string.txtTerm) + ": " + txtTerm;

            // The single character at index 24 of the result is a key that the session maps to the
            // supplier number shown on the receipt.
            txtSupplierNumber = result.substring(24, 25);
            txtSupplierNumber = session.getSupplierNumber(txtSupplierNumber);
            txtSupplierNumber = getString(R.string.txtSupplierNumber) + ": " + txtSupplierNumber;

            txtUserID = session.getUserId();
            if (!TextUtils.isEmpty(txtUserID)) {
                txtUserID = getString(R.string.txtUserID) + ": " + txtUserID;
            } else {
                txtUserID = "";
            }

            paymentPattern = FormatUtils.formatPayment(this,
                    session.getPaymentType(), session.getPaymentCount(), session.getFirstAmount(),
                    session.getOtherAmount(), session.getCreditAmount());

            // Characters 70 to 76 of the result form the seven-character confirmation number.
            txtConformationNumber = result.substring(70, 77);
            txtConformationNumber = getString(R.string.conformationNumber) + ": " + txtConformationNumber;

            /* add transaction number */
            txtTransactionNumber = result.substring(95, 97) + "-" + result.substring(97, 100) + "-" + result.substring(100, 103);
            txtTransactionNumber = getString(R.string.transactionNumber) + ": " + txtTransactionNumber;

            /* add transaction type */
            String[] typeValues = getResources().getStringArray(R.array.transactionType_array);
            txtTransactionType = getString(R.string.transactionType) + ": ";

            // The first array entry is used when no card track is stored and the second when one
            // is. The array must hold at least two entries.
            if (TextUtils.isEmpty(session.getCardTrack())) {
                txtTransactionType += typeValues[0];
            } else {
                txtTransactionType += typeValues[1];
            }

            /* add card type */
            substringRes = result.substring(59, 60);
            cardType = getResources().getStringArray(R.array.card_company_array);
        } catch (Exception error) {
            FormatUtils.logError(false, "HomeActivity", "sand mail exception" + error.toString());
            conf.locale = curLocale;
            getResources().updateConfiguration(conf, null);
            return null;
        }
        // A non-numeric character or a value outside 1 to 6 leaves txtCard empty, so no card line
        // is added. The value 3, for example, selects cardType[2].
        int cardTypeValue = -1;
        try {
            cardTypeValue = Integer.parseInt(substringRes);
        } catch (Exception e) {
            FormatUtils.logError(false, "HomeActivity", "parse getCardClearingCompany exception" + e.toString());
            cardTypeValue = -1;
        }
        if (cardTypeValue > 0 && cardTypeValue <= 6) {
            txtCard = (getString(R.string.txtCard)) + ": " + cardType[cardTypeValue - 1];
        }

        // Lines are joined in a fixed order. The card, user ID and details lines are only added
        // when they are non-empty.
        txtMail = txtDealDate + "\n" + txtTermName + "\n" + txtSupplierNumber + "\n" + txtTerm + "\n" +
                txtCardNumber + "\n" + txtCardValidity;

        if (!TextUtils.isEmpty(txtCard)) {
            txtMail += "\n" + txtCard;
        }
        if (!TextUtils.isEmpty(txtUserID)) {
            txtMail += "\n" + txtUserID;
        }
        txtMail += "\n" + txtAmount + "\n" + paymentPattern + "\n" + txtTransactionNumber + "\n" + txtTransactionType + "\n" + txtConformationNumber;
        if (!TextUtils.isEmpty(txtDetails)) {
            txtMail += "\n" + txtDetails;
        }
        conf.locale = curLocale;
        getResources().updateConfiguration(conf, null);

        return txtMail;
    }

    /********************************************************************************************
     * Build and send mail
     *******************************************************************************************/
    final void sendMail(String txtMail) {
        // Opens a chooser for a mailto intent with an empty address, so the user fills in the
        // recipient in the mail app. If no app can handle it, a short toast is shown instead.
        String subject = getString(R.string.mailTilte);

        Intent mailto = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "", null));
        mailto.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        mailto.putExtra(android.content.Intent.EXTRA_TEXT, txtMail);
        try {
            startActivity(Intent.createChooser(mailto, getString(R.string.mailSelector)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(HomeActivity.this, getString(R.string.noMailClient), Toast.LENGTH_SHORT).show();
        }
    }

    /********************************************************************************************
     * Build Error Message dialog upon http error
     *
     *******************************************************************************************/
    private void showErrorMessage(String msg) {
        // The message is expected to be a four-character code followed by text. The code goes into
        // the title and the rest into the body.
        FormatUtils.log(false, "HomeActivity", "showErrorMessage");
        View layout = getLayoutInflater().inflate(R.layout.fail_msg, null);
        if (layout != null) {
            TextView textView = (TextView) layout.findViewById(R.id.msgText);
            // substring(4) runs outside the try block, so a message shorter than four characters
            // throws to the caller. onResult catches and logs it.
            textView.setText(msg.substring(4));
            try {
                new AlertDialog.Builder(HomeActivity.this)
                        .setTitle(getString(R.string.errorTitleMsg) + "   (" + msg.substring(0, 4) + ")")
                        .setView(layout)
                        .setPositiveButton(android.R.string.yes, new CancelDialogListener(HomeActivity.this))
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();
            } catch (Exception e) {
                FormatUtils.logError(false, "HomeActivity", "showErrorMessage exception: " + e.toString());
            }
        }
    }

    /********************************************************************************************
     * customize action bar
     ********************************************************************************************/
    private void setActionBar() {
        // Installs a custom action bar view holding the home button and the login and terminal
        // titles, and hands those title views to the session so it can refresh them.
        FormatUtils.log(false, "HomeActivity", "setActionBar");
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_white)));
            boolean mIsRtl = false;

            // Android version is lesser than 4.2 ?
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                mIsRtl = sharedPref.getBoolean(getString(R.string.showAsRTL), true);
            }

            if (mIsRtl) {
                actionBar.setCustomView(R.layout.actionbar_title_rtl);
            } else {
                actionBar.setCustomView(R.layout.actionbar_title);
            }
            View actionView = actionBar.getCustomView();
            actionBarImageButton = (ImageButton) actionView.findViewById(R.id.ActionBarImage);
            // The click goes to onClick, which compares the view against this field to recognise
            // the home button.
            actionBarImageButton.setOnClickListener(this);
            TextView titleLogin = (TextView) actionView.findViewById(R.id.loginNameTitle);
            TextView titleTerm = (TextView) actionView.findViewById(R.id.termTitle);

            // The session is fetched here if still unset, since the titles must be registered with
            // it before it can refresh them.
            if (session == null) {
                session = ClearingApp.getInstance().getDataWarehouse();
            }
            if (session != null) {
                session.setLoginNameView(titleLogin);
                session.setTermNameView(titleTerm);
                // Titles are filled only for a logged-in user. Otherwise they stay as the layout
                // defines them until the session refreshes them.
                if (session.isLoggedIn()) {
                    session.refreshLoginNameView();
                    session.refreshTermNameView();
                }
            }

            // Android version is at least 4.0 ICE ?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                actionBar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_white)));
            }

        }
    }

    /**
     * Pops the back stack down to and including the first entry named after the home fragment,
     * counting from the bottom, then clears the deal and sets terminal mode 1. If no such entry
     * exists, the stack is left as it is.
     */
    private void returnToHome() {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        String mainTag = getString(R.string.homeFragmentName);

        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            String tagname = fm.getBackStackEntryAt(i).getName();
            if (mainTag.equals(tagname)) {
                // POP_BACK_STACK_INCLUSIVE also removes the matched entry itself, leaving only the
                // fragments added in onCreate without a back-stack name.
                fm.popBackStack(fm.getBackStackEntryAt(i).getId(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            }
        }
        session.clearDeal();
        session.setTerminalMode(1);
    }

    /**
     * Shows the app label and version name in a dialog. If reading the package info fails, both
     * stay empty and the dialog is still shown.
     */
    private void showAbout() {
        FormatUtils.log(false, "HomeActivity", "showAbout");
        String version = "";
        String appName = "";
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.about_view, null);
        if (layout != null) {
            try {
                PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                version = pi.versionName;
                int stringId = appContext.getApplicationInfo().labelRes;
                appName = appContext.getString(stringId);
            } catch (Exception e) {
                FormatUtils.logError(false, "HomeActivity", "About exception: " + e.toString());
            }
            TextView textView = (TextView) layout.findViewById(R.id.about_name);
            textView.setText(appName);
            textView = (TextView) layout.findViewById(R.id.about_version);
            textView.setText(getString(R.string.settings_about_body) + " : " + version);
            new AlertDialog.Builder(HomeActivity.this)
                    .setTitle(getString(R.string.settings_about))
                    .setIcon(R.drawable.ic_launcher)
                    .setView(layout)
                    .setPositiveButton(getString(R.string.close_msg_button),
                            new IgnoreDialogListener(HomeActivity.this))
                    .show();
        }
    }

    /********************************************************************************************
     * Show dialog to allow user to insert Login data
     *******************************************************************************************/
    private void showLoginDialog() {
        // Does nothing while offline. Otherwise any dialog under the same tag is removed first so
        // repeated calls, such as from onStart and the menu, show only one.
        FormatUtils.log(false, "HomeActivity", "showLoginDialog");
        if (isOnline()) {
            android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            android.support.v4.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("LoginDialogTag");
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }
            // Create and show the dialog.
            LoginDialogFragment newFragment = LoginDialogFragment.newInstance();
            // Not retained, so a rotation rebuilds the login dialog rather than keeping the old
            // instance.
            newFragment.setRetainInstance(false);
            newFragment.show(getSupportFragmentManager(), "LoginDialogTag");
        }
    }

    private void openSystemSettingsDialog() {
        FormatUtils.log(false, "HomeActivity", "openSystemSettingsDialog");
        Intent intent = new Intent(this, SystemSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Inserts the finished deal into the history provider, storing only the last four card digits.
     * A number of five or fewer digits is stored whole, since the trim only applies above length
     * 5.
     */
    private void saveCurrentDeal() {
        FormatUtils.log(false, "HomeActivity", "saveCurrentDeal");
        ContentValues values = new ContentValues();
        String mask_id = session.getCardNumber().replaceAll("-", "");
        if (mask_id.length() > 5) {
            mask_id = mask_id.substring(mask_id.length() - 4);
        }

        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();

        // The date uses the same "%Y-%m-%d %H:%M:%S" pattern that removeOldDeals builds its cutoff
        // with, so stored dates and the cutoff compare in the same format.
        values.put("Date", today.format("%Y-%m-%d %H:%M:%S"));
        values.put("CardNumber", mask_id);
        values.put("CardValidity", session.getCardValidity());
        values.put("UserID", session.getUserId());
        values.put("Details", session.getDetails());
        values.put("Amount", session.getAmount());
        values.put("FirstAmount", session.getFirstAmount());
        values.put("OtherAmount", session.getOtherAmount());
        values.put("CreditAmount", session.getCreditAmount());
        values.put("Currency", session.getCurrency());
        values.put("PaymentType", session.getPaymentType());
        values.put("Payments", session.getPaymentCount());

        // A charge, where the amount is above zero, is stored as Refundable 0. A refund or zero
        // amount is stored as 1, the same value updateDeal writes.
        if (session.getAmount() > 0) {
            values.put("Refundable", 0);
        } else {
            values.put("Refundable", 1);
        }
        Uri localUri = HistoryContract.HISTORY_URI;
        getContentResolver().insert(localUri, values);
    }

    /********************************************************************************************
     * Show last message if missed while pause
     ********************************************************************************************/
    private void showMissedMessage() {
        // Replays the buffered result through onResult. onStart sets isResumed first, so the
        // replay is handled rather than buffered again. A replayed result whose status is not
        // RESULT_OK is dropped like any other.
        FormatUtils.log(false, "HomeActivity", "showMissedMessage");
        if (missedCode != -33) {
            onResult(missedCode, savedCode, savedMessage);
        }
        // The buffer is always reset, even when nothing was buffered, so a result is replayed at
        // most once.
        missedCode = -33;
        savedMessage = "";
    }


    /********************************************************************************************
     * Handle http request results
     *
     * @param status: result status
     * @param command:  result command
     * @param message:  results
     *******************************************************************************************/
    @Override
    public void onResult(int status, int command, String message) {
        // Every step runs inside one try, so a malformed message such as one too short for its
        // substring calls is logged and ignored rather than crashing the activity.
        FormatUtils.log(false, "HomeActivity", "notifyCall:  " + status + "& " + command + " & " + message);
        try {
            /* in case resumed */
            if (isResumed) {
                /* onfirst stage, only OK message is allowed*/
                if (status == Activity.RESULT_OK) {
                    // Commands 101, 121 and 201 carry a message whose first three characters
                    // decide between a pre-refusal and a plain failure. Messages of four
                    // characters or fewer are ignored.
                    switch (command) {
                        case 101:
                        case 121:
                        case 201:
                            if (!TextUtils.isEmpty(message) && message.length() > 4) {
                                /* check for pre refusal */
                                if (message.substring(0, 3).equals("003") || message.substring(0, 3).equals("004")) {
                                    // A pre-refusal needs more than 25 characters, because the
                                    // card company code is read from index 24. A shorter "003" or
                                    // "004" message is silently dropped.
                                    if (message.length() > 25) {
                                        if (message.substring(0, 3).equals("003")) {
                                            errorPrefix = "003 - " + getString(R.string.E003);
                                        } else {
                                            errorPrefix = "004 - " + getString(R.string.E004);
                                        }
                                        session.setCardCompanyCode(message.substring(24, 25));
                                        // Both requests are sent together. Their replies may come
                                        // back in either order, and cases 600 and 700 below wait
                                        // until both fields are filled.
                                        requestCreditCardCoPhone(session.getCardCompanyCode());
                                        requestSupplierNumber(session.getCardCompanyCode());
                                    }
                                } else {
                                    // Any other prefix is a failure: the message is shown and then
                                    // reported with the raw message as receipt text.
                                    showErrorMessage(message);
                                    notifyResults(false, null, message);
                                }
                            }
                            break;
                        case 200:
                        case 400: {
                            // The deal is written to history before the receipt is built, so it is
                            // stored even if formatResult returns null.
                            saveCurrentDeal();
                            String receipt = formatResult(message);
                            int bodyMsg;
                            if (command == 400) {
                                // For command 400 the original history row, found by
                                // session.getDealId, is also marked refundable.
                                updateDeal();
                                bodyMsg = R.string.successDeleteBodyMsg;
                            } else {
                                bodyMsg = R.string.successBodyMsg;
                            }
                            // The success dialog, with its option to mail the receipt, only
                            // appears in normal mode. In clearing mode notifyResults finishes the
                            // activity instead.
                            if (!session.getClearingEnabled()) {
                                /* show success */
                                try {
                                    new AlertDialog.Builder(HomeActivity.this)
                                            .setTitle(R.string.successTitleMsg)
                                            .setMessage(bodyMsg)
                                            .setPositiveButton(android.R.string.yes, new DismissDialogListener(HomeActivity.this))
                                            .setNeutralButton(R.string.yesMail, new DialogActionListener(HomeActivity.this, receipt))
                                            .show();
                                } catch (Exception e) {
                                    FormatUtils.logError(false, "HomeActivity", "notifyCall exception" + e.toString());
                                }
                            }
                            notifyResults(true, String.valueOf(session.getAmount()), receipt);
                            // Runs after notifyResults so the amount it reports is read before
                            // returnToHome clears the deal.
                            returnToHome();
                            break;
                        }
                        case 401:
                        case 601:
                        case 701:
                        case 901:
                            // These commands show the error only when the message has at least
                            // four characters, the code length showErrorMessage expects.
                            if (!TextUtils.isEmpty(message) && message.length() >= 4) {
                                showErrorMessage(message);
                            }
                            break;
                        case 600:
                            this.cardCompanyPhone = message;
                            // The dialog appears on whichever of the two replies arrives second.
                            // All three values are then cleared so the next refusal starts empty.
                            if (!TextUtils.isEmpty(supplierNumber) && !TextUtils.isEmpty(cardCompanyPhone)) {
                                showRefusalFragment(errorPrefix, cardCompanyPhone, supplierNumber);
                                errorPrefix = "";
                                cardCompanyPhone = "";
                                supplierNumber = "";
                            }
                            break;
                        case 700:
                            supplierNumber = message;
                            if (!TextUtils.isEmpty(supplierNumber) && !TextUtils.isEmpty(cardCompanyPhone)) {
                                showRefusalFragment(errorPrefix, cardCompanyPhone, supplierNumber);
                                errorPrefix = "";
                                cardCompanyPhone = "";
                                supplierNumber = "";
                            }
                            break;
                        case 801:
                            String resStr = this.getString(R.string.errorShvIntr99Req);
                            String addResStr = "";
                            // Any message starting with "E501" gets the extra login explanation.
                            // For any other message the text after its four-character code is
                            // appended.
                            if (message.substring(0, 4).equals("E501")) {
                                /* in case of Error 501 add login explanation */
                                addResStr = resStr + "\n" + this.getString(R.string.errorShvIntr99ReqLogin);
                            } else {
                                addResStr = resStr + "\n" + message.substring(4);
                            }
                            // The four-character code is put back in front so showErrorMessage can
                            // split it off into the title again.
                            showErrorMessage(message.substring(0, 4) + addResStr);
                            break;
                        case 900:
                            if (!TextUtils.isEmpty(message)) {
                                // An empty message leaves the session's existing supplier numbers
                                // unchanged.
                                session.setSupplierNumbers(message);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                /* buffer messages */
                saveMessage(status, command, message);
            }
        } catch (Exception e) {
            FormatUtils.logError(false, "HomeActivity", "notifyCall exception:  " + e.toString());
        }
    }

    /*************************************************************************
     * Check that device is online
     ************************************************************************/
    public boolean isOnline() {
        // Returns true when an active network exists and is connected or connecting. No active
        // network counts as offline.
        FormatUtils.log(false, "HomeActivity", "isOnline");
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /*************************************************************************
     * mark deal in terminal history as refunded
     ************************************************************************/
    void updateDeal() {
        // Marks the history row with the session's deal ID as refundable. The ID is both appended
        // to the URI and bound to the "_id=?" selection.
        FormatUtils.log(false, "HomeActivity", "UpdateDeal");
        String mSelectionClause = "_id=?";
        String[] mSelectionArgs = {String.valueOf(session.getDealId())};
        ContentValues mUpdateValues = new ContentValues();
        mUpdateValues.put("_id", session.getDealId());
        mUpdateValues.put("Refundable", 1);

        Uri mUpdateUri = HistoryContract.HISTORY_URI.buildUpon().
                appendPath(String.valueOf(session.getDealId())).build();
        getContentResolver().update(mUpdateUri, mUpdateValues, mSelectionClause, mSelectionArgs);
    }

    /*************************************************************************
     * remove old terminal deals
     ************************************************************************/
    void removeOldDeals() {
        // Deletes history rows dated before a cutoff of now minus the number of days in the
        // KeepLastDealsDays resource, and runs on every onCreate.
        FormatUtils.log(false, "HomeActivity", "RemoveOldDeals");
            /* read from settings days to keep in history */
        int historyDays = this.getResources().getInteger(R.integer.KeepLastDealsDays);
            /* setup start time for search */
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        long start = today.normalize(false);
        // The 24L literal forces long arithmetic so a large day count cannot overflow int. For
        // example, 7 days subtracts 604,800,000 ms.
        start -= (historyDays * 24L * 60 * 60 * 1000);
        today.set(start);
        String todayStart = today.format("%Y-%m-%d %H:%M:%S");
        FormatUtils.log(false, "HomeActivity", "RemoveOldDeals starting from: " + todayStart);
            /* set and run search */
        String mDeleteSelection = "Date< date(?)";
        String[] mDeleteArgs = {todayStart};
        Uri mDeleteUri = HistoryContract.HISTORY_URI;
            /* Deletes the deals older than the start time */
        getContentResolver().delete(mDeleteUri, mDeleteSelection, mDeleteArgs);
    }

    /******************************************************************************************
     * View listener to handle action bar clicks
     ********************************************************************************************/
    @Override
    public void onClick(View v) {
        // Only the action bar home button is handled here, and any other view is ignored.
        if (v == actionBarImageButton) {
            FormatUtils.log(false, "HomeActivity", "homeActionButton clicked");
            // The deal is cleared here and again inside returnToHome, so leaving through this
            // button always discards the current deal.
            session.clearDeal();
            returnToHome();

            // Hide Keyboard if is presented
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The window token of the clicked view identifies the window whose soft keyboard
                // should be hidden.
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /********************************************************************************************
     * Configuration change handler
     *******************************************************************************************/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        FormatUtils.log(false, "HomeActivity", "onConfigurationChanged");
        // Only logs and defers to the superclass, so configuration changes take the default
        // handling.
        super.onConfigurationChanged(newConfig);
    }

    /********************************************************************************************
     * Activity creation handler
     *******************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FormatUtils.log(false, "HomeActivity", "onCreate");
        // The application context is captured first because the offline dialog just below reads
        // its strings from it.
        appContext = getApplicationContext();

        amountFormat = NumberFormat.getInstance(Locale.US);
        amountFormat.setGroupingUsed(true);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setMaximumFractionDigits(2);

        FormatUtils.log(false, "HomeActivity", "Step 1. First check connectivity ");
        // The offline dialog cannot be cancelled, so its exit button is the only way out, yet the
        // rest of the setup still runs behind it.
        if (!isOnline()) {
            new AlertDialog.Builder(HomeActivity.this)
                    .setTitle(appContext.getString(R.string.communicationErrorTitle))
                    .setMessage(appContext.getString(R.string.communicationErrorBody))
                    .setCancelable(false)
                    .setPositiveButton(appContext.getString(R.string.communicationErrorExit),
                            new ExitAppListener(HomeActivity.this))
                    .show();
        }

        /* setup notify broadcast receiver */
        IntentFilter AppIntent = new IntentFilter("CLEARINGAPP.BROADCAST");
        AppIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultReceiver = new NotificationReceiver(this);
        // Registered locally, so only broadcasts with action "CLEARINGAPP.BROADCAST" sent inside
        // this app reach the receiver. It is unregistered in onDestroy.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, AppIntent);

        /* create system objects */

        if (cardReader == null) {
            // An existing reader instance is reused. Only when none exists is a new one created,
            // initialised with the audio manager, and the volume keys tied to the music stream.
            cardReader = CardReader.getInstance();
            if (cardReader == null) {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                cardReader = new CardReader();
                cardReader.initReader(appContext, audio);
            }
        }

        if (yKeyKeyboard == null) {
            // Same reuse-or-create pattern as the card reader.
            yKeyKeyboard = YKeyKeyboard.getInstance();
            if (yKeyKeyboard == null) {
                yKeyKeyboard = new YKeyKeyboard();
                yKeyKeyboard.initKeyboard(appContext);
            }
        }

        FormatUtils.log(false, "HomeActivity", "Step 4. Show Home view");
        setContentView(R.layout.main_layout);
        // Initialize the fragments for two-pane mode.
        isDualPane = getResources().getBoolean(R.bool.has_two_panes);
        // The session must be fetched before setActionBar and before any result arrives, because
        // most handlers use it without a null check.
        session = ClearingApp.getInstance().getDataWarehouse();
        // Fragments are only added on a fresh start. After a restore the fragment manager brings
        // them back, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.homeFragment, new HomeFragment()).commit();
            if (isDualPane) {
                getSupportFragmentManager().beginTransaction().add(R.id.contentsFragment, new ContentFragment()).commit();
            }
            if (!isDualPane) {
                // Single-pane layouts are locked to portrait. Two-pane layouts keep whatever
                // orientation the system allows.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        setActionBar();
        /* remove old deals from history */
        removeOldDeals();
    }

    /********************************************************************************************
     * prepare Main app menu
     *******************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    /********************************************************************************************
     * Activity destruction handler
     *******************************************************************************************/
    @Override
    protected void onDestroy() {
        // Each cleanup step has its own try, so a failure while closing the reader does not
        // prevent the receiver from being unregistered.
        FormatUtils.log(false, "HomeActivity", "onDestroy");
        try {
            if (cardReader != null) {
                cardReader.closeReader();
            }
        } catch (Exception e) {
            FormatUtils.logError(false, "HomeActivity", "onDestroy exception : " + e.toString());
        }

        try {
            if (resultReceiver != null) {
                android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
                resultReceiver = null;
            }
        } catch (Exception e) {
            FormatUtils.logError(false, "HomeActivity", "onPause unregisterReceiver exception: " + e.toString());
        }

        super.onDestroy();
    }

    /********************************************************************************************
     * Main app menu handler
     *******************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the three handled items. Unknown items fall through to the superclass
        // result.
        boolean reaction = true;
        switch (item.getItemId()) {
            case R.id.settings_about:
                FormatUtils.log(false, "HomeActivity", "settings_about");
                showAbout();
                break;
            case R.id.settings_login:
                FormatUtils.log(false, "HomeActivity", "settings_login");
                // The same item toggles login: logged-in users are logged out and their deal
                // cleared, and others get the login dialog, which only opens while online.
                if (session.isLoggedIn()) {
                    /* do logout */
                    session.setLoggedIn(false);
                    session.clearDeal();
                } else {
                    showLoginDialog();
                }
                break;
            case R.id.settings_system:
                FormatUtils.log(false, "HomeActivity", "settings_system");
                openSystemSettingsDialog();
                break;
            default:
                FormatUtils.log(false, "HomeActivity", "unknown menu id !");
                reaction = super.onOptionsItemSelected(item);
                break;
        }
        return reaction;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        FormatUtils.log(false, "HomeActivity", "onPrepareOptionsMenu");
        // The login item's title is refreshed each time the menu is prepared, so it always matches
        // the session's current login state.
        MenuItem mi = menu.findItem(R.id.settings_login);
        if (mi != null) {
            if (session.isLoggedIn()) {
                mi.setTitle(getString(R.string.settings_logout));
            } else {
                mi.setTitle(getString(R.string.settings_login));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /********************************************************************************************
     * Restore instance state activity handler
     *******************************************************************************************/
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        FormatUtils.log(false, "HomeActivity", "onRestoreInstanceState");
        if (savedInstanceState != null) {
            // The two-pane flag is restored under the same "mIsDualPane" key that
            // onSaveInstanceState writes.
            isDualPane = savedInstanceState.getBoolean("mIsDualPane");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /********************************************************************************************
     * Save instance state activity handler
     *******************************************************************************************/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        FormatUtils.log(false, "HomeActivity", "onSaveInstanceState");
        if (outState != null) {
            outState.putBoolean("mIsDualPane", isDualPane);
        }
        super.onSaveInstanceState(outState);
    }

    /********************************************************************************************
     * Start newly visible activity handler
     *******************************************************************************************/
    @Override
    protected void onStart() {
        super.onStart();
        FormatUtils.log(false, "HomeActivity", "onStart");
        /* check time since last stop */
        if (session != null) {
            // The session is logged out when it is not logged in, or when the time since the last
            // onStop is at least MaxLoginTimeDuringSleep seconds, with the resource multiplied by
            // 1000L to get milliseconds.
            if (System.currentTimeMillis() - session.getLastStopTime() >= (getResources().getInteger(R.integer.MaxLoginTimeDuringSleep) * 1000L)
                    || !session.isLoggedIn()) {
                FormatUtils.log(false, "HomeActivity", "startup passed allowed time - doing logout ! (" + session.getLastStopTime() + ")");
                session.setLoggedIn(false);
                showLoginDialog();
            }
        }

        /* allow handling of results */
        isResumed = true;
        /* activate reader*/
        if (cardReader != null) {
            // The reader is only re-activated when a headset is reported plugged in.
            if (cardReader.getHeadsetPlugged()) {
                cardReader.detectHeadset();
            }
        }
        /* check for missed messages */
        showMissedMessage();
    }


    /********************************************************************************************
     * Stop visible activity handler
     *******************************************************************************************/
    @Override
    protected void onStop() {
        super.onStop();
        FormatUtils.log(false, "HomeActivity", "onStop");
        try {
            if (session != null) {
                // The stop time is recorded for the timeout check in the next onStart.
                session.setLastStopTime(System.currentTimeMillis());
            }
            // Cleared so results arriving while stopped are buffered by saveMessage instead of
            // opening dialogs on a hidden activity.
            isResumed = false;

            /* stop reader */
            if (cardReader != null) {
                cardReader.stopReader();
            }
        } catch (Exception e) {
            FormatUtils.logError(false, "HomeActivity", "onStop exception : " + e.toString());
        }
    }
}
