/*
 * Runs the first step of a card clearing form. It inflates a single-pane or two-pane layout and
 * reads the card fields, plus the installment fields in two-pane mode. It validates them into the
 * shared LocalDataWarehouse, then either opens the next fragment or starts httpService with an
 * assembled ClearingItemData. Card data arrives asynchronously: onResume registers a
 * NotificationReceiver for the local "CLEARINGAPP.BROADCAST" action, and onResult dispatches on
 * command ids, turning a read track into a lookup request and a lookup reply into locked card
 * fields. onPause unregisters the receiver and pauses the reader and key listener, and onResume
 * restarts them.
 */
package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.communication.NotificationCallback;
import ralvolia.clearingapp.communication.NotificationReceiver;
import ralvolia.clearingapp.communication.httpService;
import ralvolia.clearingapp.data.ClearingItemData;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;
import ralvolia.clearingapp.media.CardReader;
import ralvolia.clearingapp.media.YKeyKeyboard;

/**
 * Implements NotificationCallback so that the NotificationReceiver built in onResume can hand
 * broadcast results to onResult.
 */
public class ClearingFragment extends android.support.v4.app.Fragment implements NotificationCallback {

    /**
     * Set once in onCreate and not refreshed later; every service start, preference read and
     * broadcast registration goes through it.
     */
    Activity activity;
    /**
     * creditAmount and installmentCount are parsed by validateInstallments and copied into
     * clearingData only when every installment check passes.
     */
    private Double       creditAmount;
    private Integer      installmentCount;

    /**
     * Card input helper created in onCreateView; every method that touches card fields relies on
     * it being built there first.
     */
    private ClearingInputView inputs;
    /**
     * Created only for the two-pane layout, so any use must sit behind a hasTwoPanes check.
     */
    private ClearingView summary;

    private Button  titleButton1;
    private Button  submitButton;
    /**
     * Found only in the two-pane layout; titleButton1 plays the same reader-state role in
     * single-pane mode, and onResult and onResume use whichever is non-null.
     */
    private TextView readerCharView;
    private ProgressBar  submitProgressBar;



    /**
     * App-wide store from ClearingApp: the validate methods write into it and submitRequest reads
     * every field back out of it.
     */
    LocalDataWarehouse clearingData;
    private CardReader readerHelper;
    private YKeyKeyboard deviceHelper;

    /**
     * Preference flags read in setupClearingViews; showSummary is read again in each onResume, so
     * preference changes reach the submit path without rebuilding the view.
     */
    private Boolean showSummary;
    private Boolean requireCvv;
    private Boolean requireId;
    /**
     * amount, firstAmount and otherAmount are parsed from the summary views by
     * validateInstallments and kept between calls.
     */
    private Double  amount;
    private Double  firstAmount;
    private Double  otherAmount;


    /**
     * Non-null only between onResume and onPause.
     */
    private NotificationReceiver commandReceiver = null;

    /**
     * Loaded from the has_two_panes bool resource in onCreateView and again in onResume; it
     * decides the layout and which views and helpers exist.
     */
    private Boolean hasTwoPanes  = false;
    /**
     * Filled only in single-pane mode; onResume and onResult prefix it with either a marker
     * character or a space to show the reader state.
     */
    private String  titleText    = "";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FormatUtils.log(false, "ClearingFragment", "onCreate");

        activity = getActivity();
        // A retained fragment keeps its fields across activity re-creation and does not run
        // onCreate again.
        setRetainInstance(true);

        clearingData = ClearingApp.getInstance().getDataWarehouse();

        // With clearing disabled the stored card track is wiped. Otherwise the stored track is sent
        // again as a card lookup.
        if(!clearingData.getClearingEnabled()) {
            clearingData.setCardTrack("");

        } else {
            // Runs before any view exists, so only the service request is made here; the card
            // fields are filled later when the reply reaches onResult.
            requestCardTrack2();
        }

        // Both singletons are fetched again in onResume and onPause if these fields are still
        // null.
        readerHelper = CardReader.getInstance();
        deviceHelper = YKeyKeyboard.getInstance();
    }


    /**
     * Reached from onResult for command 801 after the stored track is wiped. It empties card
     * number and validity, unlocks the fields for typing and lets the input helper re-evaluate its
     * submit button.
     */
    private void clearCardInfo()
    {
        FormatUtils.log(false, "ClearingFragment", "clearCardInfo");
        inputs.setCardNumber("");
        inputs.setCardValidity("");
        inputs.lockInput(false);
        inputs.refreshSubmitButton();
    }


    /**
     * Re-sends whatever track is stored; a null or blank track results in no request, as
     * getCardTrack2Info checks.
     */
    private void requestCardTrack2()
    {

        getCardTrack2Info(clearingData.getCardTrack());

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        FormatUtils.log(false, "ClearingFragment", "onViewStateRestored");
        // onCreateView has already built inputs, and summary only in two-pane mode, which is why
        // that call is guarded.
        inputs.postCreateView();

        if(hasTwoPanes){
            summary.postCreateView();
        }
    }


    /**
     * Last step of the submit path when no further fragment is shown. It hides the keyboard, shows
     * the progress bar and disables the submit button, then sends the request; onResult re-enables
     * the button on command 201.
     */
    private void applyToService(){
        FormatUtils.log(false, "ClearingFragment", "applyToService");
        if (activity != null) {

            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            if(submitProgressBar != null) {
                submitProgressBar.setVisibility(View.VISIBLE);
            }
            if(submitButton != null) {
                updateSubmitButton(false);
            }

            submitRequest();
        }
    }

    /**
     * Copies every stored field, including login name, password and terminal number, from
     * clearingData into a new ClearingItemData and sends it to httpService under command code 20.
     * Nothing is validated here; its only caller path runs after validatePaymentFields, and
     * validateInstallments in two-pane mode, have stored the fields.
     */
    private void submitRequest() {
        FormatUtils.log(false, "ClearingFragment", "submitRequest");

        if(activity != null){

            ClearingItemData  itemData =  new ClearingItemData();

            itemData.setUserName(clearingData.getLoginName());
            itemData.setPassword (clearingData.getPassword());
            itemData.setTerminalId(clearingData.getTerminalNumber());

            itemData.setRegistrationNumber(clearingData.getRegistrationNumber());
            itemData.setCardNumber(clearingData.getCardNumber());
            itemData.setCardTrack(clearingData.getCardTrack());
            itemData.setCardValidity(clearingData.getCardValidity());
            itemData.setCvv (clearingData.getCvv());
            itemData.setUserId (clearingData.getUserId());
            itemData.setDetails (clearingData.getDetails());

            itemData.setAmount(clearingData.getAmount());
            itemData.setFirstAmount(clearingData.getFirstAmount());
            itemData.setOtherAmount(clearingData.getOtherAmount());
            itemData.setCreditAmount (clearingData.getCreditAmount());

            itemData.setPaymentCount(clearingData.getPaymentCount());
            itemData.setCurrency(clearingData.getCurrency());
            itemData.setPaymentType(clearingData.getPaymentType());

            Intent msgIntent = new Intent(activity, httpService.class);
            msgIntent.putExtra("commandsCodes", 20);
            // putExtra with an object requires ClearingItemData to be Serializable or Parcelable.
            msgIntent.putExtra("clearingItemNewData", itemData);
            activity.startService(msgIntent);
        }

    }



    /**
     * Passes showSummary, which setupClearingViews must have read already; onCreateView keeps that
     * order.
     */
    private void setupSummaryView(){
        FormatUtils.log(false, "ClearingFragment", "handleClearingView2");
        summary.bindViews(showSummary);
    }



    /**
     * Reads three preferences, each defaulting to true, wires the title, submit and cancel
     * buttons, then binds the input fields. In single-pane mode it sizes the first two title
     * buttons and hides the third when the summary is off. In two-pane mode it only looks up the
     * reader indicator.
     */
    private void setupClearingViews(View view){

        FormatUtils.log(false, "ClearingFragment", "handleClearingView1");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        showSummary = sharedPref.getBoolean(getResources().getString(R.string.showClearingSummary), true);
        requireCvv  = sharedPref.getBoolean(getResources().getString(R.string.reqCVV), true);
        requireId   = sharedPref.getBoolean(getResources().getString(R.string.reqID),  true);

        if (!hasTwoPanes) {

            titleButton1        = (Button)  view.findViewById(R.id.clearingTitle1);
            final Button button2= (Button)  view.findViewById(R.id.clearingTitle2);
            final Button button3= (Button)  view.findViewById(R.id.clearingTitle3);

            titleText  = getResources().getString(R.string.txtCustomerCard);

            // One LayoutParams object goes to both titleButton1 and button2, so both get the same
            // weight: 1.0 each with button3 visible, 1.5 each with button3 gone.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleButton1.getLayoutParams();

            if(showSummary){

                params.weight = 1.0f;
                titleButton1.setLayoutParams(params);
                button2.setLayoutParams(params);
                button3.setVisibility(View.VISIBLE);

            } else {
                params.weight = 1.5f;
                titleButton1.setLayoutParams(params);
                button2.setLayoutParams(params);
                button3.setVisibility(View.GONE);
            }

            button2.setOnClickListener(new OpenStep2Listener(this));

        } else {

            readerCharView     = (TextView) view.findViewById(R.id.readerChar);
        }

        final Button cancelButton = (Button) view.findViewById(R.id.cancelClearingButtonID);
        submitButton         = (Button) view.findViewById(R.id.submitClearingButtonID);



        submitButton.setOnClickListener(new ClearingStep1SubmitListener(this));
        cancelButton.setOnClickListener(new ClearingStep1BackListener(this));

        inputs.bindViews(showSummary, requireCvv, requireId);

        submitProgressBar = (ProgressBar)view.findViewById(R.id.submitClearingProgressBar);
    }



    /**
     * Swaps between the round and grey backgrounds and sets enabled to match; submitButton must
     * already be found by setupClearingViews. setBackground exists only from API 16 (JELLY_BEAN),
     * so older devices use setBackgroundResource instead.
     */
    private void updateSubmitButton(Boolean enabled){
        FormatUtils.log(false, "ClearingFragment", "updateSubmitButton");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (enabled) {
                submitButton.setBackground(getResources().getDrawable(R.drawable.button_round));

            } else {
                submitButton.setBackground(getResources().getDrawable(R.drawable.button_round_grey));
            }
        } else {
            if (enabled) {
                //noinspection deprecation
                submitButton.setBackgroundResource(R.drawable.button_round);
            } else {
                //noinspection deprecation
                submitButton.setBackgroundResource(R.drawable.button_round_grey);
            }
        }
        submitButton.setEnabled(enabled);
    }


    /**
     * Package-private, so other classes in this package can start the submit path. Card fields are
     * validated and stored first, so they stay stored even when the installment check then fails.
     * A failed check just returns, with no message shown.
     */
    final void prepareToSubmitRequest(){
        FormatUtils.log(false, "ClearingFragment", "prepareToSubmitRequest");

        Boolean paymentFieldsValid = validatePaymentFields();
        Boolean installmentsValid  = true;

        if(hasTwoPanes){
            installmentsValid = validateInstallments();
        }

        if(paymentFieldsValid && installmentsValid){

            // In single pane the step-2 fragment is shown, built with the currency picked in step 1
            // only when the lookup returns null. In two pane with summary, the total fragment is
            // shown. Otherwise the request is sent straight away.
            if(!hasTwoPanes){

                // The tag lookup reuses a step-2 fragment the manager still holds, instead of
                // building a second one.
                ClearingStep2Fragment clearingStep2Fragment = (ClearingStep2Fragment) getFragmentManager().findFragmentByTag("ClearingFragment2");

                if(clearingStep2Fragment == null){
                   clearingStep2Fragment = ClearingStep2Fragment.newInstance(clearingData.getCurrency(),hasTwoPanes);
                }

                android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.homeFragment, clearingStep2Fragment, "ClearingFragment2");
                // Adding to the back stack makes Back return to this step.
                fragmentTransaction.addToBackStack("ClearingFragment");
                fragmentTransaction.commit();

            } else if (showSummary) {

                // Unlike the step-2 branch, a new total fragment is built on every submit.
                ClearingTotalFragment clearingTotalFragment= ClearingTotalFragment.newInstance(hasTwoPanes);
                android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // Targets the contentsFragment container, while the single-pane branch uses
                // homeFragment.
                fragmentTransaction.replace(R.id.contentsFragment, clearingTotalFragment, "ClearingFragmentTotal");
                fragmentTransaction.addToBackStack("ClearingFragment");
                fragmentTransaction.commit();

            } else {
                applyToService();
            }
        }
    }






    /**
     * Fills and locks the card fields from the lookup reply of command 800. A reply of 23 to 32
     * characters sets the number and then throws at the validity substring, leaving the fields
     * unlocked. A shorter reply throws before anything is set. Either exception is only logged.
     */
    private void fillCardInfo(String track){
        FormatUtils.log(false, "ClearingFragment", "fillCardIntOt");

        if(!TextUtils.isEmpty(track) )
        {
            try {
                // card number and validity sit at fixed offsets of the card info string
                String cardNumber = track.substring(4, 23);

                // Example: characters 4 to 22 reading "0000001234567890123" become
                // "1234567890123". If stripping leaves fewer than 2 characters, the method returns
                // and the fields stay as they were.
                while (cardNumber.startsWith("0")){
                    cardNumber = cardNumber.substring(1);
                    if(cardNumber.length()<2)
                    {
                        FormatUtils.logError(false, "ClearingFragment", "fillCardIntOt got zero input");
                        return;
                    }
                }

                inputs.setCardNumber(cardNumber);
                inputs.setCardValidity(track.substring(29, 33));
                inputs.lockInput(true);
                inputs.refreshSubmitButton();

            } catch (Exception exception){
                FormatUtils.logError(false, "ClearingFragment", "fillCardIntOt exception: " + exception.toString());
            }
        }
    }


    /**
     * Removes all whitespace from a raw track, stores it and sends it to httpService under command
     * code 80 together with the login name, password and terminal. Null input, a missing activity
     * or an all-whitespace string sends nothing and leaves the stored track unchanged. It is
     * called from onCreate with the stored track and from onResult for commands 1 and 2 with
     * freshly read data.
     */
    private void getCardTrack2Info(String intentExtras)
    {
        FormatUtils.log(false, "ClearingFragment", "getCardTrack2Info");
        if ((intentExtras != null) && (activity != null)) {
            try {
                String cardTrack2 = intentExtras.trim().replaceAll("\\s+", "");

                if (!TextUtils.isEmpty(cardTrack2)) {
                    // Stored before the request, so submitRequest later sends the same normalised
                    // track, and validatePaymentFields waives CVV and ID while it is set.
                    clearingData.setCardTrack(cardTrack2);

                    Intent msgIntent = new Intent(activity, httpService.class);
                    msgIntent.putExtra("commandsCodes", 80);
                    msgIntent.putExtra("LoginUserName", clearingData.getLoginName());
                    msgIntent.putExtra("LoginPassword", clearingData.getPassword());
                    msgIntent.putExtra("LoginTerm", clearingData.getTerminalNumber());
                    msgIntent.putExtra("cardTrack2", clearingData.getCardTrack());
                    activity.startService(msgIntent);
                }
            } catch (Exception exception){
                FormatUtils.logError(false, "ClearingFragment", "getCardTrack2Info exception: " + exception.toString());
            }
        }
    }



    /**
     * Checks stop at the first failure. The card number needs at least 7 characters and the
     * validity at least 5. CVV and ID are demanded only when there is no card track, and only if
     * their preference requires them. Fields are stored only when all checks pass.
     */
    private boolean validatePaymentFields()
    {
        FormatUtils.log(false, "ClearingFragment", "setPaymentViewMode Step 1");
        String cardNumber    = inputs.getCardNumber();
        String dateOfExpire  = inputs.getCardValidity();
        String cvv           = inputs.getCvv();
        String userid        = inputs.getUserId();
        String details       = inputs.getDetails();
        Boolean paymentFieldsValid = true;

        if (TextUtils.isEmpty(cardNumber) || cardNumber.length() < 7) {
            paymentFieldsValid = false;
        } else if (TextUtils.isEmpty(dateOfExpire) || dateOfExpire.length() < 5) {
            paymentFieldsValid = false;
        } else if(TextUtils.isEmpty(clearingData.getCardTrack())){
            if (TextUtils.isEmpty(cvv) && requireCvv) {
                paymentFieldsValid = false;
            }else  if((TextUtils.isEmpty(userid) && requireId)){
                paymentFieldsValid = false;
            }
        }

        // CVV and ID are stored even when empty, overwriting any earlier values.
        if(paymentFieldsValid) {
            clearingData.setCardNumber(cardNumber);
            clearingData.setCvv(cvv);
            clearingData.setCardValidity(dateOfExpire);
            clearingData.setUserId(userid);
            clearingData.setDetails(details);
        }


        return paymentFieldsValid;
    }



    /**
     * Two-pane only; reads the summary fields. Every payment type needs an amount. Type 1 also
     * needs a payment count and an other amount; its first amount may be empty, which counts as
     * 0.0. Type 2 needs a payment count and a credit amount. Any other type needs only the amount.
     * Non-numeric text makes valueOf throw NumberFormatException, which is not caught here.
     */
    private Boolean validateInstallments()
    {
        FormatUtils.log(false, "ClearingFragment", "setPaymentViewMode Step 2");

        Boolean installmentsValid = true;


        if (!TextUtils.isEmpty(summary.getAmountText())) {
            amount = Double.valueOf(summary.getAmountText());
        }  else {
            installmentsValid = false;
        }


        if(summary.getPaymentType() == 1) {

            if (installmentsValid) {
                if (!TextUtils.isEmpty(summary.getPaymentsText())) {
                    installmentCount = Integer.valueOf(summary.getPaymentsText());
                }  else {
                    installmentsValid = false;
                }
            }

            if (installmentsValid) {
                if (!TextUtils.isEmpty(summary.getFirstAmountText())) {
                    firstAmount = Double.valueOf(summary.getFirstAmountText());
                    // Example: amount 100 with first amount 120 fails, while 100 with 100 passes,
                    // since only a strictly larger first amount is rejected.
                    if(firstAmount>amount) {
                        installmentsValid = false;
                    }

                } else {
                    firstAmount=0.0;
                }
            }

            if (installmentsValid) {
                if (!TextUtils.isEmpty(summary.getOtherAmountText())) {
                    otherAmount = Double.valueOf(summary.getOtherAmountText());
                } else {
                    installmentsValid = false;
                }
            }

        } else if(summary.getPaymentType() == 2) {

            if (installmentsValid) {
                if (!TextUtils.isEmpty(summary.getPaymentsText())) {
                    installmentCount = Integer.valueOf(summary.getPaymentsText());
                } else {
                    installmentsValid = false;
                }
            }

            if (installmentsValid) {
                if (!TextUtils.isEmpty(summary.getCreditAmountText())) {
                    creditAmount = Double.valueOf(summary.getCreditAmountText());
                } else {
                    installmentsValid = false;
                }
            }
        }



        // Nothing is stored unless every check passed.
        if(installmentsValid) {

            clearingData.setAmount(amount);
            clearingData.setPaymentType(summary.getPaymentType());

            // Each type stores only its own fields, so values stored earlier for the other type
            // remain in clearingData.
            switch (summary.getPaymentType()){
                case 1:
                    clearingData.setPaymentCount(installmentCount);
                    clearingData.setFirstAmount(firstAmount);
                    clearingData.setOtherAmount(otherAmount);
                    break;

                case 2:
                    clearingData.setPaymentCount(installmentCount);
                    clearingData.setCreditAmount(creditAmount);
                    break;

                default:
                    break;
            }
        }

        return installmentsValid;
    }



    /**
     * Picks one of four layouts from two flags: the has_two_panes resource, and below API 17 the
     * showAsRTL preference, which defaults to true. It then builds and binds the input helper,
     * plus the summary helper in two-pane mode. Example: a single-pane device on API 16 with the
     * preference unset gets clearing_step_1_rtl.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        FormatUtils.log(false, "ClearingFragment", "onCreateView");

        Boolean showAsRTL = false;
        // The RTL preference is read only below API 17; from 17 up the non-RTL layouts are always
        // used. Needs activity, which onCreate(Bundle) sets.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            showAsRTL = PreferenceManager.getDefaultSharedPreferences(activity ).getBoolean(getResources().getString(R.string.showAsRTL), true);
        }

        hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);

        if(!showAsRTL) {
            if(hasTwoPanes){
                view = inflater.inflate(R.layout.clearing_all, container, false);
            } else {
                view = inflater.inflate(R.layout.clearing_step_1, container, false);
            }
        } else {
            if(hasTwoPanes){
                view = inflater.inflate(R.layout.clearing_all_rtl, container, false);
            } else {
                view = inflater.inflate(R.layout.clearing_step_1_rtl, container, false);
            }
        }


        if(view != null) {

            clearingData.setTerminalMode(2);

            // A null container gives the helpers a null Context.
            inputs = new ClearingInputView( (container!=null)? container.getContext():null, view, hasTwoPanes);
            setupClearingViews(view);

            if (hasTwoPanes) {
                summary = new ClearingView( (container!=null)? container.getContext():null, view, hasTwoPanes);
                setupSummaryView();
            }
        }

        return view;
    }


    /**
     * Reached through NotificationReceiver only while it is registered, between onResume and
     * onPause. Only RESULT_OK results are handled, and an exception in any branch is logged and
     * dropped.
     */
    @Override
    public void onResult(int resultCode, int commandId, String data) {
        FormatUtils.log(false, "ClearingFragment", "notifyCall:  " + resultCode + "& " + commandId);
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (commandId) {
                    case 201:
                        // Handled only in two-pane mode without summary, the one case where
                        // prepareToSubmitRequest calls applyToService directly.
                        if(!showSummary && hasTwoPanes) {
                            if (submitProgressBar != null) {
                                submitProgressBar.setVisibility(View.GONE);
                            }
                            if (submitButton != null) {
                                // The button is re-enabled unless the data is longer than 4
                                // characters and starts with "003" or "004". Example: "00412"
                                // keeps it disabled, while "0041", empty or null data re-enables
                                // it.
                                if (!TextUtils.isEmpty(data)) {
                                    if (data.length() > 4) {
                                        if (!data.substring(0, 3).equals("003") && !data.substring(0, 3).equals("004")) {
                                            updateSubmitButton(true);
                                        }
                                    } else {
                                        updateSubmitButton(true);
                                    }
                                } else {
                                    updateSubmitButton(true);
                                }
                            }
                        }
                        break;

                    case 800:
                        fillCardInfo(data);
                        break;

                    case 1:
                    case 2:
                        // Commands 1 and 2 carry a freshly read track, which starts a new lookup.
                        getCardTrack2Info(data);
                        break;

                    case 801:
                        // Clearing the stored track also makes CVV and ID required again in
                        // validatePaymentFields, subject to their preferences.
                        clearingData.setCardTrack("");
                        clearCardInfo();
                        break;

                    case 300:
                        if(titleButton1!=null){
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // null or any other text shows the plain-space title.
                            if(Boolean.parseBoolean(data)) {
                                titleButton1.setText("\u21de " + titleText);
                            } else {
                                titleButton1.setText(" " + titleText);
                            }
                        } else if(readerCharView!=null) {
                            if(Boolean.parseBoolean(data)) {
                                readerCharView.setVisibility(View.VISIBLE);
                            } else {
                                readerCharView.setVisibility(View.GONE);
                            }
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception exception){
                FormatUtils.logError(false, "ClearingFragment", "notifyCall exception:  " + exception.toString());
            }
        }
    }


    /**
     * Registers the receiver, then reloads the registration number, both payment limits (default
     * 12) and showSummary from preferences. It resumes the key listener, restarts card swipe and
     * shows the reader state on whichever indicator exists. Everything sits in one try block, so a
     * failure skips the remaining steps, but super.onResume() still runs.
     */
    @Override
    public void onResume() {

        FormatUtils.log(false, "ClearingFragment", "onResume");

        try {
            // commandReceiver is rebuilt each time this runs. onPause() sets it to null after use, so a
            // repeated onPause() skips that part.
            IntentFilter filter = new IntentFilter("CLEARINGAPP.BROADCAST");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            commandReceiver = new NotificationReceiver(this);
            // LocalBroadcastManager delivers only broadcasts sent within this app's process.
            android.support.v4.content.LocalBroadcastManager.getInstance(activity).registerReceiver(commandReceiver, filter);

            hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            clearingData.setRegistrationNumber(  sharedPref.getInt(getResources().getString(R.string.registrationNumber),1));
            clearingData.setMaxPayments(  sharedPref.getInt(getResources().getString(R.string.maxPayment), 12));
            clearingData.setMaxCreditPayments(  sharedPref.getInt(getResources().getString(R.string.maxCreditPayment), 12));
            showSummary = sharedPref.getBoolean(getResources().getString(R.string.showClearingSummary), true);


            if(deviceHelper == null) {
                deviceHelper = YKeyKeyboard.getInstance();
            }

            deviceHelper.resumeListening();

            if(readerHelper == null) {
                readerHelper = CardReader.getInstance();
            }

            // The exit flag is cleared before the swipe starts; onPause sets it again.
            readerHelper.setExitSwipe(false);
            readerHelper.startCardSwipe();

            String titleString;
            if(readerHelper.getInitialized()){
                titleString = "\u21de " + titleText;
            } else {
                titleString = " " + titleText;
                // toggleSoftInput flips the keyboard state, so it hides a keyboard that is already
                // showing.
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }

            if(titleButton1!=null){
                titleButton1.setText(titleString);
            }

            if(readerCharView!=null) {
                if(readerHelper.getInitialized()) {
                    readerCharView.setVisibility(View.VISIBLE);
                } else {
                    readerCharView.setVisibility(View.GONE);
                }
            }

        } catch (Exception exception) {
            FormatUtils.logError(false, "ClearingFragment", "onResume exception: " + exception.toString());
        }

        super.onResume();
    }


    /**
     * Undoes onResume: it unregisters the receiver, sets the reader's exit flag and pauses the key
     * listener. The two try blocks are separate, so a failed unregister still stops the reader.
     */
    @Override
    public void onPause() {

        super.onPause();

        FormatUtils.log(false, "ClearingFragment", "onPause");
        try {
            if (activity != null) {
                if (commandReceiver != null) {
                    android.support.v4.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(commandReceiver);
                    commandReceiver = null;
                }
            }
        } catch (Exception exception) {
            FormatUtils.logError(false, "ClearingFragment", "onPause unregisterReceiver exception: " + exception.toString());
        }

        try{
            if(readerHelper == null) {
                readerHelper = CardReader.getInstance();
            }

            readerHelper.setExitSwipe(true);

            if(deviceHelper == null) {
                deviceHelper = YKeyKeyboard.getInstance();
            }

            deviceHelper.pauseListening();

        } catch (Exception exception) {
            FormatUtils.logError(false, "ClearingFragment", "onPause exception: " + exception.toString());
        }

    }
}
