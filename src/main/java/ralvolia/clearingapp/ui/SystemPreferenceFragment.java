package ralvolia.clearingapp.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.communication.NotificationCallback;
import ralvolia.clearingapp.communication.NotificationReceiver;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;
import ralvolia.clearingapp.media.CardReader;

/**
 * Clearing Preferences page
 *
 * This page shows the preferences of the app, their values and summary.</p>
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemPreferenceFragment extends PreferenceFragment implements NotificationCallback {

    /**
     * The intent filter and server communication broadcast receiver.</p>
     */
    private IntentFilter intentFilter;
    /**
     * Both are built once in onCreate and reused by every register and unregister call.
     * Unregistering therefore always receives the same receiver object that was registered.
     */
    private NotificationReceiver commandReceiver;

    /**
     * The card reader manager instance.</p>
     */
    private CardReader readerManager;
    /**
     * The reader name preference.</p>
     */
    private Preference readerPreference;

    /**
     * Update Reader version in preferences with card reader information
     */
    private void updateReaderVersion() {
        // Three outcomes. With no card reader instance nothing changes. With an uninitialised
        // reader the summary reads not connected. Otherwise a version fetch starts and the summary
        // stays as it is, because only command 310 in onResult writes the version text.
        FormatUtils.log(false, "SystemPreferenceFragment", "updateReaderVersion");
        if (readerManager != null) {
            if (!readerManager.getInitialized()) {
                readerPreference.setSummary(R.string.notConnected);
            } else {
                readerManager.fetchReaderVersion();
            }
        }
    }

    /**
     * Server communication result callback</p>
     *
     * @param status   - the result code
     * @param command  - server command associated to the result
     * @param response - the actual result
     */
    @Override
    public void onResult(final int status, final int command, final String response) {
        FormatUtils.log(false, "SystemPreferenceFragment", "notifyCall: " + " " + status + "& " + command + " & " + response);
        // Only RESULT_OK results are handled; any other status is logged and dropped.
        if (status == Activity.RESULT_OK) {
            try {
                switch (command) {
                    case 300:
                        // parseBoolean is true only for "true" in any letter case, so a null or
                        // other response does not refresh the reader line.
                        if (Boolean.parseBoolean(response))
                            updateReaderVersion();
                        break;
                    case 310:
                        // A null or empty response keeps the previous summary, such as not
                        // connected.
                        if (!TextUtils.isEmpty(response)) {
                            readerPreference.setSummary(response);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any exception from the handlers is logged and swallowed, so a bad result does
                // not end the preference page.
                FormatUtils.logError(false, "SystemPreferenceFragment", "notifyCall exception:  " + e.toString());
            }
        }
    }

    /**
     * The creation of the system preference page</p>
     * This method is called when the page is created and fills the views with saved data
     * <p>
     * Parameters and Return Value for standard Android onCreate api
     *
     * @param savedInstanceState - The saved data from the Android system.</p>
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FormatUtils.log(false, "SystemPreferenceFragment", "onCreate");

        // Read before the preference XML is loaded; these stored values drive the titles built
        // below.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final LocalDataWarehouse localDataWarehouse = ClearingApp.getInstance().getDataWarehouse();
        readerManager = CardReader.getInstance();

        // prepare the intent filter
        intentFilter = new IntentFilter("CLEARINGAPP.BROADCAST");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        commandReceiver = new NotificationReceiver(this);
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commandReceiver, intentFilter);

        // Every key looked up below must exist in system_pref. findPreference returns null for an
        // unknown key, and each result is used without a null check.
        addPreferencesFromResource(R.xml.system_pref); // load the preferences

        // find the main preferences and update their contents
        final Preference userPreference = findPreference(getString(R.string.prefUserName));
        final Preference termPreference = findPreference(getString(R.string.prefTermNumber));
        final Preference termNamePreference = findPreference(getString(R.string.prefTermName));
        // With no data warehouse all three account lines show not connected. Otherwise each line
        // falls back to not connected on its own when its value is null or empty.
        if (localDataWarehouse == null) {
            userPreference.setSummary(R.string.notConnected);
            termPreference.setSummary(R.string.notConnected);
            termNamePreference.setSummary(R.string.notConnected);
        } else {
            if (TextUtils.isEmpty(localDataWarehouse.getLoginName()))
                userPreference.setSummary(R.string.notConnected);
            else
                userPreference.setSummary(localDataWarehouse.getLoginName());
            if (TextUtils.isEmpty(localDataWarehouse.getTerminalNumber()))
                termPreference.setSummary(R.string.notConnected);
            else
                termPreference.setSummary(localDataWarehouse.getTerminalNumber());
            if (TextUtils.isEmpty(localDataWarehouse.getTermName())) {
                termNamePreference.setSummary(R.string.notConnected);
            } else
                termNamePreference.setSummary(localDataWarehouse.getTermName());
        }

        // find the reader preference and update its summary
        readerPreference = findPreference(getString(R.string.prefReaderName));
        // readerPreference must be assigned first, because updateReaderVersion may write its
        // summary.
        updateReaderVersion();

        // get reference to the Registration Number preference and listener for a preference change
        final Preference registrationNumberPreference = findPreference(getString(R.string.registrationNumber));
        // The key and fallback resource integer must match the preference itself, so the title
        // shows the value in effect. The title form "label : value", e.g. "<label> : 5", is
        // repeated by RegistrationNumberListener and must stay identical.
        final int registrationNumberVal = settings.getInt(getString(R.string.registrationNumber),
                getResources().getInteger(R.integer.RegistrationNumberVal));

        registrationNumberPreference.setTitle(
                getString(R.string.txtRegistrationNumber) + " : " + String.valueOf(registrationNumberVal));
        registrationNumberPreference.setOnPreferenceChangeListener(new RegistrationNumberListener(this));

        // get reference to the Maximum Payments preference and listener for a preference change
        final Preference maxPaymentsPreference = findPreference(getString(R.string.maxPayment));
        // Same title form as above, kept in step with MaxPaymentListener.
        final int maxPaymentVal = settings.getInt(getString(R.string.maxPayment),
                getResources().getInteger(R.integer.MaxPaymentVal));

        maxPaymentsPreference.setTitle(
                getString(R.string.txtMaxPayment) + " : " + String.valueOf(maxPaymentVal));
        maxPaymentsPreference.setOnPreferenceChangeListener(new MaxPaymentListener(this));

        // get reference to the Maximum Credit Payment preference and listener for a preference change
        final Preference maxCreditPaymentsPreference = findPreference(getString(R.string.maxCreditPayment));
        // Same title form as above, kept in step with MaxCreditPaymentListener.
        final int maxCreditPaymentVal = settings.getInt(getString(R.string.maxCreditPayment),
                getResources().getInteger(R.integer.MaxCreditPaymentVal));

        maxCreditPaymentsPreference.setTitle(
                getString(R.string.txtMaxCreditPayment) + " : " + String.valueOf(maxCreditPaymentVal));
        maxCreditPaymentsPreference.setOnPreferenceChangeListener(new MaxCreditPaymentListener(this));

        // get reference to the Request CVV preference and listener for a preference change
        final Preference requestCvvPreference = findPreference(getString(R.string.reqCVV));
        requestCvvPreference.setOnPreferenceChangeListener(new ReqCvvListener(this));

        // get reference to the Request ID preference and listener for a preference change
        final Preference requestIdPreference = findPreference(getString(R.string.reqID));
        requestIdPreference.setOnPreferenceChangeListener(new ReqIdListener(this));

        // get reference to the Show Clearing Summary preference and listener for a preference change
        final Preference clearingSummaryPreference = findPreference(getString(R.string.showClearingSummary));
        clearingSummaryPreference.setOnPreferenceChangeListener(new ShowClearingSummaryListener(this));

        // get reference to the Show As RTL preference and listener for a preference change
        final Preference rtlPreference = findPreference(getString(R.string.showAsRTL));
        // The listener is attached before a possible removal, so it only matters below API 17,
        // where the preference stays on screen. ClearingStep2Fragment likewise reads this value
        // only below API 17.
        rtlPreference.setOnPreferenceChangeListener(new ShowRtlListener(this));
        // from API 17 on the RTL preference is removed from the preference window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getPreferenceScreen().removePreference(rtlPreference);

        // get reference to the Delete Password preference and set its default value
        final Preference deletePasswordPreference = findPreference(getString(R.string.deletePassword));
        deletePasswordPreference.setDefaultValue(getString(R.string.txtDefaultPassword));
    }

    /**
     * The on-resume callback for the system preference page</p>
     * <p>
     * Parameters and Return Value for standard Android api
     */
    @Override
    public void onResume() {

        super.onResume();
        FormatUtils.log(false, "SystemPreferenceFragment", "onResume");

        // register the broadcast receiver once, replacing the registration made by onCreate or by
        // an earlier resume that no stop undid
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commandReceiver);
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commandReceiver, intentFilter);
    }

    /**
     * The on-stop callback for the system preference page</p>
     * <p>
     * Parameters and Return Value for standard Android api
     */
    @Override
    public void onStop() {

        super.onStop();
        // Unregistering pairs with the registration in onResume; the receiver object is kept for
        // the next resume.
        FormatUtils.log(false, "SystemPreferenceFragment", "onStop");

        // unregister the broadcast receiver
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commandReceiver);
    }
}
