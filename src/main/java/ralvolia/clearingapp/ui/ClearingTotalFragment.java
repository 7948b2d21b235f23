/*
 * Shows the summary of the clearing item shared through ClearingApp and sends it for processing.
 * onCreate takes the item and sets up the amount format. onCreateView inflates an LTR or RTL
 * layout, and initViews fills it with the amount, masked card number, validity, user id, payment
 * and details. A submit tap goes through SubmitClickListener to submitRequest, which starts
 * httpService. The reply comes back as a local broadcast, picked up by the receiver registered in
 * onResume, and ends in onResult, which hides the progress bar and may re-enable the button.
 */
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.communication.NotificationCallback;
import ralvolia.clearingapp.communication.NotificationReceiver;
import ralvolia.clearingapp.communication.httpService;
import ralvolia.clearingapp.data.ClearingItemData;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;

/**
 * Shows a read-only summary of the shared clearing item and submits it; the submit button stays
 * disabled from a tap until onResult sees command 201.
 */
public class ClearingTotalFragment extends android.support.v4.app.Fragment implements NotificationCallback {

    /**
     * Set in onCreate. Both the summary text and the submitted data are read from it.
     */
    private LocalDataWarehouse clearingItem;
    /**
     * US number format with grouping and exactly two decimals, e.g. 1234.5 shows as 1,234.50.
     */
    private NumberFormat amountFormat;
    private Button submitButton;
    /**
     * Package visible so that SubmitClickListener can show it when a submission starts.
     */
    ProgressBar progressBar;

    /**
     * Created in onResume and cleared in onPause, so it is non-null only between those two calls.
     */
    private NotificationReceiver receiver = null;
    private boolean dualPane = false;

    /**
     * The flag is kept in the arguments bundle, which survives the fragment being recreated.
     * onCreateView reads it back through isDualPane.
     */
    public static ClearingTotalFragment newInstance(Boolean isDualPane) {
        ClearingTotalFragment fragment = new ClearingTotalFragment();
        Bundle args = new Bundle();
        args.putBoolean("isDualPane", isDualPane);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View view) {
        FormatUtils.log(false, "ClearingFragmentTotal", "handleClearingTotal");
        // In dual pane the title bar and its divider are hidden. Otherwise the two title buttons
        // navigate back: the first pops to and including the "ClearingFragment" entry, and the
        // second pops one entry.
        if (dualPane) {
            LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.ClearingTitle1Layout);
            titleLayout.setVisibility(View.GONE);

            View line = view.findViewById(R.id.titleLine);
            line.setVisibility(View.GONE);
        } else {
            Button title1 = (Button) view.findViewById(R.id.clearingTitle1);
            Button title2 = (Button) view.findViewById(R.id.clearingTitle2);
            title1.setOnClickListener(new FirstTitleClickListener(this));
            title2.setOnClickListener(new SecondTitleClickListener(this));
        }

        TextView amount = (TextView) view.findViewById(R.id.amount);
        String sAmount = "";

        // Currency 0, 1 and 2 pick the currency label and match the spinner positions stored by
        // CurrencySpinnerListener. Any other value leaves the label empty, e.g. ": 1,234.50".
        switch (clearingItem.getCurrency()) {
            case 0:
                sAmount = getResources().getString(R.string.txtAmountNis);
                break;
            case 1:
                sAmount = getResources().getString(R.string.txtAmountDollar);
                break;
            case 2:
                sAmount = getResources().getString(R.string.txtAmountEuro);
                break;

        }

        amount.setText(sAmount + ": " + amountFormat.format(clearingItem.getAmount()));

        TextView cardNumber = (TextView) view.findViewById(R.id.cardNumber);
        // After the dashes are removed, the display keeps the first two digits, adds a mask, then
        // the last four. Example: "4580-1234-5678-9012" gives 16 digits, more than 15, so it shows
        // "45**-****-****-9012"; the 9-digit "123456789" shows "12****6789".
        String number = clearingItem.getCardNumber().replaceAll("-", "");
        String cutCardNumber;

        String extraStr;
        if (number.length() > 15) {
            extraStr = "**-****-****-";
        } else {
            extraStr = "****";
        }

        String endStr = number.substring(number.length() - 4);

        // The left-to-right mark keeps the digits and asterisks in order when the text sits in a
        // right-to-left layout.
        cutCardNumber = "\u200E" + number.substring(0, 2) + extraStr + endStr;

        cardNumber.setText(getResources().getString(R.string.txtCardNumber) + ": " + cutCardNumber);

        TextView cardValidity = (TextView) view.findViewById(R.id.cardValidity);

        cardValidity.setText(
                getResources().getString(R.string.txtCardValidity) + ": "
                        + clearingItem.getCardValidity()
        );

        TextView userID = (TextView) view.findViewById(R.id.userIDtxt);
        if (TextUtils.isEmpty(clearingItem.getUserId())) {
            userID.setVisibility(View.GONE);
        } else {
            userID.setText(getResources().getString(R.string.txtUserID) + ": " + clearingItem.getUserId());
        }

        TextView paymentType = (TextView) view.findViewById(R.id.paymentType);
        // FormatUtils builds the payment line from the type, the count and the first, other and
        // credit amounts.
        String sPaymentType = FormatUtils.formatPayment(getActivity(),
                clearingItem.getPaymentType(),
                clearingItem.getPaymentCount(),
                clearingItem.getFirstAmount(),
                clearingItem.getOtherAmount(),
                clearingItem.getCreditAmount());
        paymentType.setText(sPaymentType);

        TextView detailsID = (TextView) view.findViewById(R.id.detailsIDtxt);
        // Details are always shown; with none, the line is just the label followed by ": ".
        detailsID.setText(getResources().getString(R.string.txtDetailsID) + ": " + clearingItem.getDetails());

        submitButton = (Button) view.findViewById(R.id.submitClearingButtonTotal);
        Button cancelButton = (Button) view.findViewById(R.id.cancelClearingButtonTotal);
        progressBar = (ProgressBar) view.findViewById(R.id.submitClearingProgressBar);

        // Submit and cancel use separate listener classes that call back into this fragment.
        submitButton.setOnClickListener(new SubmitClickListener(this));
        cancelButton.setOnClickListener(new CancelClickListener(this));
    }

    /**
     * Copies every field of the shared item into a new ClearingItemData and hands it to
     * httpService with command code 20. The reply arrives later as a broadcast handled by
     * onResult.
     */
    final void submitRequest() {
        FormatUtils.log(false, "ClearingFragmentTotal", "submitRequest");

        ClearingItemData data = new ClearingItemData();
        data.setUserName(clearingItem.getLoginName());
        data.setPassword(clearingItem.getPassword());
        data.setTerminalId(clearingItem.getTerminalNumber());
        data.setRegistrationNumber(clearingItem.getRegistrationNumber());
        data.setCardNumber(clearingItem.getCardNumber());
        data.setCardTrack(clearingItem.getCardTrack());
        data.setCardValidity(clearingItem.getCardValidity());
        data.setCvv(clearingItem.getCvv());
        data.setUserId(clearingItem.getUserId());
        data.setDetails(clearingItem.getDetails());
        data.setAmount(clearingItem.getAmount());
        data.setFirstAmount(clearingItem.getFirstAmount());
        data.setOtherAmount(clearingItem.getOtherAmount());
        data.setCreditAmount(clearingItem.getCreditAmount());
        data.setPaymentCount(clearingItem.getPaymentCount());
        data.setCurrency(clearingItem.getCurrency());
        data.setPaymentType(clearingItem.getPaymentType());

        Intent intent = new Intent(getActivity(), httpService.class);
        intent.putExtra("commandsCodes", 20);
        intent.putExtra("clearingItemNewData", data);
        getActivity().startService(intent);
    }

    /**
     * The null check covers calls made before the view exists. Background and enabled state change
     * together, so a grey button cannot be tapped.
     */
    void updateSubmitButton(Boolean enabled) {
        FormatUtils.log(false, "ClearingFragmentTotal", "updateSubmitButton");

        if (submitButton != null) {
            // View.setBackground exists from API 16; older devices set the drawable by resource id
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (enabled) {
                    submitButton.setBackground(getResources().getDrawable(R.drawable.button_round));
                } else {
                    submitButton.setBackground(getResources().getDrawable(R.drawable.button_round_grey));
                }
            } else {
                if (enabled) {
                    submitButton.setBackgroundResource(R.drawable.button_round);
                } else {
                    submitButton.setBackgroundResource(R.drawable.button_round_grey);
                }
            }
            submitButton.setEnabled(enabled);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FormatUtils.log(false, "ClearingFragmentTotal", "onCreateView");
        // The dual-pane flag must be set before initViews runs below, because it decides whether
        // the title bar is shown.
        setDualPane(isDualPane());

        Boolean showRTL = false;

        // below API 17 the RTL layout is chosen from the preferences
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // When the preference has never been set, the RTL layout is the default. From API 17
            // up, showRTL stays false and clearing_total is always used.
            showRTL = sharedPrefs.getBoolean(getResources().getString(R.string.showAsRTL), true);
        }

        View v = null;

        if (!showRTL) {
            v = inflater.inflate(R.layout.clearing_total, container, false);
        } else {
            v = inflater.inflate(R.layout.clearing_total_rtl, container, false);
        }

        if (v == null) {
            return null;
        } else {
            initViews(v);
        }

        return v;
    }

    public Boolean isDualPane() {
        return getArguments().getBoolean("isDualPane", false);
    }

    @Override
    public void onResult(int status, int command, String data) {
        FormatUtils.log(false, "ClearingFragmentTotal", "notifyCall:  " + status + "& " + command + " & " + data);

        // Only RESULT_OK notifications are handled here. Everything else is ignored.
        if (status != Activity.RESULT_OK) {
            return;
        }

        String errorStatus;

        switch (command) {
            // Command 201 ends the wait: the progress bar is hidden and the button is normally
            // re-enabled.
            case 201:
                try {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (submitButton != null) {
                        // Only replies longer than 4 characters are checked, and their first three
                        // characters form the code. Example: "004 failed" keeps the button
                        // disabled, while "003" on its own, an empty reply or "101 ok" re-enable
                        // it.
                        if (!TextUtils.isEmpty(data)) {
                            if (data.length() > 4) {
                                errorStatus = data.substring(0, 3);
                                // codes 003 and 004 leave the submit button disabled
                                if (!errorStatus.equals("003")
                                        &&
                                        !errorStatus.equals("004")) {
                                    updateSubmitButton(true);
                                }
                            } else {
                                updateSubmitButton(true);
                            }
                        } else {
                            updateSubmitButton(true);
                        }
                    }
                } catch (Exception e) {
                    FormatUtils.logError(false, "ClearingFragmentTotal", "notifyCall exception:  " + e.toString());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FormatUtils.log(false, "ClearingFragmentTotal", "onCreate");

        // onCreate runs before onCreateView, so the item and the format are ready when initViews
        // reads them.
        clearingItem = ClearingApp.getInstance().getDataWarehouse();
        amountFormat = NumberFormat.getInstance(Locale.US);
        amountFormat.setGroupingUsed(true);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setMaximumFractionDigits(2);
    }

    public void setDualPane(boolean isDualPane) {
        dualPane = isDualPane;
    }

    @Override
    public void onResume() {
        super.onResume();
        FormatUtils.log(false, "ClearingFragmentTotal", "onResume");

        // Only the app-local broadcast manager is used, for the "CLEARINGAPP.BROADCAST" action.
        // NotificationReceiver is given this fragment as its callback.
        IntentFilter filter = new IntentFilter("CLEARINGAPP.BROADCAST");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // A new receiver is created on each registration. onPause() unregisters it and clears the field,
        // so each registration is removed only once.
        receiver = new NotificationReceiver(this);
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        FormatUtils.log(false, "ClearingFragmentTotal", "onPause");
        try {
            // While the fragment is paused no receiver is registered, so replies that arrive then
            // do not reach onResult, and the progress bar and button keep their state.
            if (receiver != null) {
                android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {
            FormatUtils.logError(false, "ClearingFragmentTotal", "onPause unregisterReceiver exception: " + e.toString());
        }
    }

}
