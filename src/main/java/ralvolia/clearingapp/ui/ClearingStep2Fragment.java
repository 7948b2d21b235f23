package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.communication.NotificationCallback;
import ralvolia.clearingapp.communication.NotificationReceiver;
import ralvolia.clearingapp.communication.httpService;
import ralvolia.clearingapp.data.ClearingItemData;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;

/**
 * Clearing Step 2 page
 *
 * The second clearing step, where the payment details are entered.</p>
 * The payment fields are set according to the type of payment.</p>
 *
 */
public class ClearingStep2Fragment extends android.support.v4.app.Fragment implements NotificationCallback {

    /**
     * Application data warehouse fetched at creation. It is written by collectPaymentData and read
     * by submitRequest and the resume callback.
     */
    private LocalDataWarehouse terminalData;

    private ClearingView clearingForm;
    /**
     * The server communication receiver.</p>
     */
    private NotificationReceiver command = null;

    /**
     * Whether the UI allows two panes for master and detail or just one
     */
    private boolean dualPane = false;

    /**
     * The process wheel shown during communication operations.</p>
     */
    private ProgressBar progressBar;
    /**
     * The button used to submit the payment data.</p>
     */
    private Button submitButton;

    /**
     * Filled by collectPaymentData. These keep their last parsed values even when a later field
     * fails, and are copied into terminalData only on success.
     */
    private int selectedCurrency;
    private Double totalAmount;
    private Double firstPayment;
    private Double periodicPayment;
    private Double creditCardPayment;
    private Integer installments;
    /**
     * Must be read from preferences before onResult or prepareToSubmitRequest run, since both
     * unbox it.
     */
    private Boolean showClearingSummary;

    private void applyToService() {
        FormatUtils.log(false, "ClearingFragment2", "applyToService");


        // hide software keyboard
        final View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token to hide from. Hiding is skipped and the
        // request is still sent.
        if (view != null) {
            final InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        submitRequest();
    }
    /**
     * send a request to the server</p>
     * This method send a request to the server using the server service.</p>
     */
    private void submitRequest() {

        FormatUtils.log(false, "ClearingFragment2", "submitRequest");

        // prepare the parameters to send
        final ClearingItemData parameters = new ClearingItemData();
        parameters.setUserName(terminalData.getLoginName());
        parameters.setPassword(terminalData.getPassword());
        parameters.setTerminalId(terminalData.getTerminalNumber());
        parameters.setRegistrationNumber(terminalData.getRegistrationNumber());
        parameters.setCardNumber(terminalData.getCardNumber());
        parameters.setCardTrack(terminalData.getCardTrack());
        parameters.setCardValidity(terminalData.getCardValidity());
        parameters.setCvv(terminalData.getCvv());
        parameters.setUserId(terminalData.getUserId());
        parameters.setDetails(terminalData.getDetails());
        parameters.setAmount(terminalData.getAmount());
        parameters.setFirstAmount(terminalData.getFirstAmount());
        parameters.setOtherAmount(terminalData.getOtherAmount());
        parameters.setCreditAmount(terminalData.getCreditAmount());
        parameters.setPaymentCount(terminalData.getPaymentCount());
        parameters.setCurrency(terminalData.getCurrency());
        parameters.setPaymentType(terminalData.getPaymentType());


        // Start the http communication service
        final Intent serviceIntent = new Intent(getActivity(), httpService.class);
        // The extra keys must match what httpService reads. Because ClearingItemData travels as an
        // intent extra, it must stay Parcelable or Serializable.
        serviceIntent.putExtra("commandsCodes", 20);
        serviceIntent.putExtra("clearingItemNewData", parameters);
        getActivity().startService(serviceIntent);
    }

    /**
     * Argument keys must match getSelectedCurrency and isDualPane. Those fall back to 0 and false
     * when a key is absent.
     */
    public static ClearingStep2Fragment newInstance(int selectedCurrency, Boolean dualPane) {
        final ClearingStep2Fragment fragment = new ClearingStep2Fragment();

        final Bundle args = new Bundle();
        args.putInt("selectedCurrency", selectedCurrency);
        args.putBoolean("isDualPane", dualPane);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Handle UI of clearing step 2</p>
     *
     * @param view - the view of clearing step 2 layout </p>
     */
    private void setupViews (View view) {
        FormatUtils.log(false, "ClearingFragment2", "handleClearingView2");

        final Button step1Button = (Button) view.findViewById(R.id.clearingTitle1);
        final Button step2Button = (Button) view.findViewById(R.id.clearingTitle2);
        final Button step3Button = (Button) view.findViewById(R.id.clearingTitle3);

        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) step1Button.getLayoutParams();

        // check if clearing summary page should be shown or not
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to true when never stored, matching the resume callback.
        showClearingSummary = settings.getBoolean(getResources().getString(R.string.showClearingSummary), true);

        // With the summary step hidden, the two remaining step titles take weight 1.5 instead of
        // 1.0. step2Button reuses step1Button's params object, so both always share one weight.
        if (showClearingSummary) {
            params.weight = 1.0f;
            step1Button.setLayoutParams(params);
            step2Button.setLayoutParams(params);
            step3Button.setVisibility(View.VISIBLE);
        } else {
            params.weight = 1.5f;
            step1Button.setLayoutParams(params);
            step2Button.setLayoutParams(params);
            step3Button.setVisibility(View.GONE);
        }

        step1Button.setOnClickListener(new OpenStep1Listener(this));
        step3Button.setOnClickListener(new OpenStep3Listener(this));

        // register the submit button and it's click handler
        submitButton = (Button) view.findViewById(R.id.submitClearingButton2ID);
        submitButton.setOnClickListener(new SubmitClearingListener(this));

        // register the cancel button and it's click handler
        final Button cancelButton = (Button) view.findViewById(R.id.cancelClearingButton2ID);
        cancelButton.setOnClickListener(new CancelClearingListener(this));

        progressBar = (ProgressBar) view.findViewById(R.id.submitClearingProgressBar2);

        // clearingForm must already exist; view creation builds it just before calling this
        // method.
        clearingForm.bindViews(showClearingSummary);

        clearingForm.setCurrencyViewMode(selectedCurrency);
    }

    private void updateSubmitButton(final Boolean enabled) {
        FormatUtils.log(false, "ClearingFragment2", "updateSubmitButton");
        // set the color based on the button state
        if (submitButton != null) {
            // setBackground exists only from API 16, so older versions set the background by
            // resource id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (enabled)
                    submitButton.setBackground(getResources().getDrawable(R.drawable.button_round));
                else
                    submitButton.setBackground(getResources().getDrawable(R.drawable.button_round_grey));
            } else {
                if (enabled)
                    submitButton.setBackgroundResource(R.drawable.button_round);
                else
                    submitButton.setBackgroundResource(R.drawable.button_round_grey);
            }
            submitButton.setEnabled(enabled);
        }
    }

    /**
     * prepare to send form after user click submit
     */
    final void prepareToSubmitRequest() {
        FormatUtils.log(false, "ClearingFragment2", "prepareToSubmitRequest");

        // With the summary enabled, this step only moves on to the total page. Without it, the
        // spinner shows and the button is disabled before sending, so a second tap cannot resend
        // until a 201 result re-enables it.
        if (showClearingSummary) {
            // Prepare to open next clearing page
            final ClearingTotalFragment f = ClearingTotalFragment.newInstance(dualPane);

            // get fragment manager and transaction
            final android.support.v4.app.FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.replace(R.id.homeFragment, f, "ClearingFragmentTotal");
            trans.addToBackStack("ClearingFragment2");
            trans.commit();
        } else {
            // no summary page, submit the request directly
            progressBar.setVisibility(View.VISIBLE);
            updateSubmitButton(false);
            applyToService();
        }
    }

    /**
     * Initialize Payment values when user click Continue or Submit</p>
     * The method sets up payment values that will be sent to the server
     */
    final Boolean collectPaymentData() {
        FormatUtils.log(false, "ClearingFragment2", "setPaymentViewMode Step 2");
        // Fields are checked in order, and parsing stops at the first missing one, leaving later
        // fields with their old values. Non-numeric text makes valueOf throw
        // NumberFormatException, which is not caught here.
        boolean success = true;

        if (!TextUtils.isEmpty(clearingForm.getAmountText()))
            totalAmount = Double.valueOf(clearingForm.getAmountText());
        else
            success = false;

        // Type 1 needs installments and a periodic amount; an empty first amount counts as 0.0.
        // E.g. amount "100", payments "3", first "", other "30" succeeds with firstPayment 0.0.
        // Type 2 needs installments and a credit amount. Other types need only the total.
        if (clearingForm.getPaymentType() == 1) {
            if (success) {
                if (!TextUtils.isEmpty(clearingForm.getPaymentsText()))
                    installments = Integer.valueOf(clearingForm.getPaymentsText());
                else
                    success = false;
            }
            if (success) {
                if (!TextUtils.isEmpty(clearingForm.getFirstAmountText()))
                    firstPayment = Double.valueOf(clearingForm.getFirstAmountText());
                else
                    firstPayment = 0.0;
            }
            if (success) {
                if (!TextUtils.isEmpty(clearingForm.getOtherAmountText()))
                    periodicPayment = Double.valueOf(clearingForm.getOtherAmountText());
                else
                    success = false;
            }
        } else if (clearingForm.getPaymentType() == 2) {
            if (success) {
                if (!TextUtils.isEmpty(clearingForm.getPaymentsText()))
                    installments = Integer.valueOf(clearingForm.getPaymentsText());
                else
                    success = false;
            }
            if (success) {
                if (!TextUtils.isEmpty(clearingForm.getCreditAmountText()))
                    creditCardPayment = Double.valueOf(clearingForm.getCreditAmountText());
                else
                    success = false;
            }
        }

        // Update the local data
        if (success) {
            // terminalData is written only when every required field parsed.
            terminalData.setAmount(totalAmount);
            terminalData.setPaymentType(clearingForm.getPaymentType());
            switch (clearingForm.getPaymentType()) {
                case 1:
                    terminalData.setPaymentCount(installments);
                    terminalData.setFirstAmount(firstPayment);
                    terminalData.setOtherAmount(periodicPayment);
                    break;
                case 2:
                    terminalData.setPaymentCount(installments);
                    terminalData.setCreditAmount(creditCardPayment);
                    break;
                default : break;
            }
        }
        return success;
    }

    public int getSelectedCurrency() {
        return getArguments().getInt("selectedCurrency", 0);
    }

    /**
     * Creates the view of the clearing step 2 page</p>
     *
     *  Parameters and Return Value for standard Android api
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        FormatUtils.log(false, "ClearingFragment2", "onCreateView");

        selectedCurrency = getSelectedCurrency();

        // dualPane must be set before ClearingView is constructed, since it is passed to it.
        setDualPane(isDualPane());

        // choose layout according to the preference of RTL display
        // the preference is only read below API 17
        final boolean limitRTL = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
        boolean rtlValue = false;
        if (limitRTL) {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            rtlValue = settings.getBoolean(getResources().getString(R.string.showAsRTL),true);
        }
        // Below API 17 the stored choice, defaulting to true, selects the RTL layout. From API 17
        // the standard layout is always used, matching the preference screen hiding this option.
        final boolean rtlCond = limitRTL && rtlValue;

        if (!rtlCond)
            view = inflater.inflate(R.layout.clearing_step_2, container, false);
        else
            view = inflater.inflate(R.layout.clearing_step_2_rtl, container, false);

        // On a null inflation no form is built and setupViews is skipped.
        if (view == null)
            return null;

        // Built before setupViews, which binds the form and sets its currency mode from
        // selectedCurrency.
        clearingForm = new ClearingView(container.getContext(), view, dualPane);

        setupViews(view);

        return view;
    }

    /**
     * The server communication receiver callback.</p>
     * Depending on the server associated command, this method updates the screen.</p>
     *
     * @param status   - the result code of the service call
     * @param command  - the server command associated to the result
     * @param response - the service response as string
     */
    @Override
    public void onResult(final int status, final int command, final String response) {

        FormatUtils.log(false, "ClearingFragment2", "notifyCall: " + " " + status + "& " + command + " & " + response);
        try {
            // Only RESULT_OK results are handled, and only with the summary page off, the case in
            // which this fragment sends the request itself.
            if (status == Activity.RESULT_OK) {
                if (!showClearingSummary) {
                    switch (command) {
                        case 201:
                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);
                            if (submitButton != null) {
                                if (!TextUtils.isEmpty(response)) {
                                    // A response longer than 4 characters that starts with "003"
                                    // or "004", e.g. "003 x", keeps the button disabled. A
                                    // response of 4 characters or fewer, such as "0034", always
                                    // re-enables it, as does an empty one.
                                    if (response.length() > 4) {
                                        // error codes 003 and 004 keep the submit button disabled
                                        String errorResp = response.substring(0, 3);
                                        if (!errorResp.equals("003") && !errorResp.equals("004"))
                                            updateSubmitButton(true);
                                    } else
                                        updateSubmitButton(true);
                                } else
                                    updateSubmitButton(true);

                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed so the clearing page stays open.
            FormatUtils.logError(false, "ClearingFragment2", "notifyCall exception:  " + e.toString());
        }
    }

    /**
     * The creation of the clearing step 2 page</p>
     * This method is called when the page is created
     * <p>
     * Parameters and Return Value for standard Android api
     *
     * @param savedInstanceState - The saved data from the Android system.</p>
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FormatUtils.log(false, "ClearingFragment2", "onCreate");
        terminalData = ClearingApp.getInstance().getDataWarehouse();
    }

    public void setDualPane(final boolean dualPane) {
        this.dualPane = dualPane;
    }

    public Boolean isDualPane() {
        return getArguments().getBoolean("isDualPane", false);
    }

    /**
     * Callback to allow fragments to save their internal state.</p>
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {

        FormatUtils.log(false, "ClearingFragment2", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    /**
     * Call back when the fragment state is restored.</p>
     *
     * Parameters and Return Value for standard Android api
     *
     * @param savedInstanceState - The saved data from the Android system.</p>
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FormatUtils.log(false, "ClearingFragment2", "onViewStateRestored");
        // clearingForm must already exist here; it is created when the view is inflated.
        clearingForm.postCreateView();
    }

    /**
     * The on-resume callback for the clearing page</p>
     */
    @Override
    public void onResume() {

        FormatUtils.log(false, "ClearingFragment2", "onResume");

        // prepare the intent filter
        final IntentFilter intentFilter = new IntentFilter("CLEARINGAPP.BROADCAST");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // register the broadcast receiver
        command = new NotificationReceiver(this);
        // A new receiver is created on every resume. The pause callback unregisters it and clears
        // the field, so each receiver is unregistered at most once.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(command, intentFilter);

        // reset local data from preferences in case it was changed
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Defaults 1, 12 and 12 apply when nothing has been stored for these keys.
        terminalData.setRegistrationNumber(settings.getInt(getResources().getString(R.string.registrationNumber), 1));
        terminalData.setMaxPayments(settings.getInt(getResources().getString(R.string.maxPayment), 12));
        terminalData.setMaxCreditPayments(settings.getInt(getResources().getString(R.string.maxCreditPayment), 12));

        showClearingSummary = settings.getBoolean(getResources().getString(R.string.showClearingSummary), true);

        final InputMethodManager iMgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (iMgr != null)
            iMgr.toggleSoftInput (InputMethodManager.SHOW_IMPLICIT, 0);

        super.onResume();
    }

    /**
     * The on-pause callback for the clearing page</p>
     */
    @Override
    public void onPause() {

        super.onPause();

        FormatUtils.log(false, "ClearingFragment2", "onPause");

        // unregister the broadcast receiver
        try {

            if (command != null) {
                // Clearing the field makes a second pause without a resume skip unregistering.
                android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(command);
                command = null;
            }

        }catch (Exception e)
        {
            FormatUtils.logError(false, "ClearingFragment2", "onPause unregisterReceiver exception: " + e.toString());
        }
    }
}
