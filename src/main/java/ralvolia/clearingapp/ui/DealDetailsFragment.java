/*
 * Shows one stored deal in a dialog and lets the user start a refund of it. newInstance stores the
 * row id in the arguments, and onCreateView passes it to loader 66, whose one-row history cursor
 * handleLoadFinished copies into the application's shared deal object and into the text views.
 * showRefundDialog opens the single DealRefundInfoFragment, which takes this fragment from
 * getInstance() as its result listener. When that dialog reports true through onComplete, doRefund
 * negates the shared deal's amounts and sends them to httpService with command 40, and this dialog
 * closes.
 */
package ralvolia.clearingapp.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.communication.httpService;
import ralvolia.clearingapp.data.ClearingItemData;
import ralvolia.clearingapp.data.HistoryContract;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to
 * Cursor itself.
 */
public class DealDetailsFragment  extends DialogFragment implements LoaderCallbacks, RefundResultListener {

    private TextView amountView;
    /**
     * Set in onCreateView to the US locale with grouping and exactly two decimals, so 1234.5 is
     * shown as 1,234.50.
     */
    private NumberFormat amountFormat;
    private int colorPositive;
    private int colorNegative;
    private Button deleteButton;

    private TextView cardNumberView;
    private TextView cardValidityView;
    private TextView userIdView;
    private TextView paymentTypeView;
    private TextView detailsIdView;

    /**
     * Shared object from the application, not a private copy: the load overwrites it, doRefund
     * negates its amounts, and the refund dialog reads and changes the same object.
     */
    private LocalDataWarehouse deal;

    /**
     * Last fragment built by newInstance, and not cleared in this class, so a later newInstance
     * replaces the listener the refund dialog picks up.
     */
    private static DealDetailsFragment instance = null;

    public static DealDetailsFragment getInstance() {
        return instance;
    }

    public static DealDetailsFragment newInstance(int ItemNumber) {
        // pass the item id into the fragment arguments.

        instance = new DealDetailsFragment();

        // A negative number stores no arguments, so getDealId gives -1 and onCreateLoader returns
        // null instead of a loader.
        if (ItemNumber >= 0) {
            Bundle args = new Bundle();
            args.putInt("id", ItemNumber);
            instance.setArguments(args);
        }
        // Theme 0 keeps the default dialog theme and drops only the title area.
        instance.setStyle(STYLE_NO_TITLE, 0);
        return instance;
    }

    public int getDealId() {

        return getArguments() == null ? -1 : getArguments().getInt("id",-1); // -1 for no arguments or no key
    }

    @Override
    public void onComplete(Boolean ok) {

        FormatUtils.log(false,"DealDetailsFragment", "onComplete with:" + ok);
        // Only true acts: the refund is sent and then this dialog closes. False, sent on exit or
        // failed checks, changes nothing here.
        if (ok) {
            doRefund();
            dismiss();
        };
    }

    public void showRefundDialog() {
        FormatUtils.log(false,"DealDetailsFragment", "requestPasswordAndCard");

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Create and show the dialog.
        Fragment prev =  getFragmentManager().findFragmentByTag("DealRefundInfoFragment");
        // A refund dialog still attached under the same tag is removed in its own committed
        // transaction, and a new transaction is begun because a committed one cannot be used again
        // for show().
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
            ft = getFragmentManager().beginTransaction();
        }
        // The refund dialog is one shared instance, so its fields carry over from an earlier
        // showing until its onStart resets them.
        DealRefundInfoFragment.getInstance().show(ft, "DealRefundInfoFragment");
    }



    /**
     * Flips the sign of the four amounts in the shared deal and then builds the report from them,
     * so the report carries the negated values: an amount of 150.00 is sent as -150.00. Running it
     * twice on the same deal flips the amounts back.
     */
    void doRefund() {
        FormatUtils.log(false,"DealDetailsFragment", "DoRefund");
        ClearingItemData reportItem = new ClearingItemData();

        // change the relevant data in the local deal copy
        deal.setAmount(deal.getAmount() * -1.00);
        deal.setFirstAmount(deal.getFirstAmount() * -1.00);
        deal.setOtherAmount(deal.getOtherAmount() * -1.00);
        deal.setCreditAmount(deal.getCreditAmount() * -1.00);

        // set up a new clearing report
        reportItem.setUserName(deal.getLoginName());
        // Login, password, terminal and card track come from what the shared deal already holds,
        // not from the loaded row. The card number and CVV are the values checkValues stored from
        // the refund dialog.
        reportItem.setPassword(deal.getPassword());
        reportItem.setTerminalId(deal.getTerminalNumber());
        reportItem.setRegistrationNumber(deal.getRegistrationNumber());
        reportItem.setCardNumber(deal.getCardNumber());
        reportItem.setCardTrack(deal.getCardTrack());
        reportItem.setCardValidity(deal.getCardValidity());
        reportItem.setCvv(deal.getCvv());
        reportItem.setUserId(deal.getUserId());
        reportItem.setDetails(deal.getDetails());
        reportItem.setAmount(deal.getAmount());
        reportItem.setFirstAmount(deal.getFirstAmount());
        reportItem.setOtherAmount(deal.getOtherAmount());
        reportItem.setCreditAmount(deal.getCreditAmount());
        reportItem.setPaymentCount(deal.getPaymentCount());
        reportItem.setCurrency(deal.getCurrency());
        reportItem.setPaymentType(deal.getPaymentType());

        // send the signal

        Intent intent = new Intent(getActivity(), httpService.class);

        // putExtra with an object compiles only when ClearingItemData is Parcelable or
        // Serializable, and the whole report is handed to the service in the intent.
        intent.putExtra("commandsCodes", 40);
        //put extra data in the intent, to be used in the intent service
        intent.putExtra("clearingItemNewData", reportItem);
        // Started inside onComplete before dismiss() runs, so the request is sent while the
        // fragment still has its activity.
        getActivity().startService(intent);

    }

    // ================= Loader section =========
    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        FormatUtils.log(false,"DealDetailsFragment", "onCreateLoader  ");
        // Every column handleLoadFinished reads by name must be listed here. A missing one fails
        // that read, which is logged, and the views after it stay unfilled.
        String[] projection= { "_id",
                "CardNumber",
                "CardValidity",
                "UserID",
                "Details",
                "Amount",
                "Currency",
                "PaymentType",
                "Payments",
                "FirstAmount",
                "OtherAmount",
                "CreditAmount",
                "Refundable"
        };
        int ItemNumber=-1;
        CursorLoader loader = null;

        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent. Without any args, ItemNumber stays
            // -1 and no loader is made.
            ItemNumber = args.getInt("id");
        }
        if (ItemNumber == -1) return null;

        // Only loader id 66 builds a CursorLoader. Any other id falls through and null is
        // returned.
        switch (id) {
            case 66:
                // The id is bound as a selection argument: ItemNumber 12 queries the history row
                // whose _id is 12.
                String filter = "_id=?";
                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                String[] idParameter = {String.valueOf(ItemNumber) };

                try {
                    loader = new CursorLoader(getActivity(),
                            HistoryContract.HISTORY_URI, projection, filter, idParameter, null);
                }
                catch (Exception e){
                    // A failure while building the loader is logged, and the null loader is
                    // returned.
                    FormatUtils.logError(false, "DealDetailsFragment", "onCreateLoader exception " + e.toString());
                }
        }

        return loader;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FormatUtils.log(false,"DealDetailsFragment", "onCreateView  ");

        // The fresh Bundle always carries "id", using -1 when this fragment has no arguments.
        int ItemNumber = getDealId();
        Bundle args = new Bundle();
        args.clear();
        args.putInt("id", ItemNumber);

        // Initialize the loader.
        getLoaderManager().initLoader(66, args, this);

        // Colours for the amount text: white for zero or more, red for negative.
        colorPositive = getResources().getColor(R.color.color_white);
        colorNegative = getResources().getColor(R.color.color_red);

        // Let's decide whether to display the right or the left to left layout
        // API version 17 and higher consider it
        // For older versions the user can select RTL or nor
        boolean showAsRtl;
        SharedPreferences sharedPrefs;

        // Below API 17 the layout comes from the showAsRTL preference, which defaults to true.
        // From API 17 on, deal_info is always inflated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            showAsRtl = sharedPrefs.getBoolean(getResources().getString(R.string.showAsRTL), true);
        }
        else showAsRtl = false;

        View view;

        if (!showAsRtl) {
            view = inflater.inflate(R.layout.deal_info, container, false);
        }
        else {
            view = inflater.inflate(R.layout.deal_info_rtl, container,false);
        }


        // inflate the fields which might be updated

        if (view == null) {
            return null;
        }
        else {
            // handleLoadFinished writes the loaded row into this shared deal and into the views
            // found below.
            deal = ClearingApp.getInstance().getDataWarehouse();
            amountView = (TextView) view.findViewById(R.id.amount);
            cardNumberView = (TextView) view.findViewById(R.id.cardNumber);
            cardValidityView = (TextView) view.findViewById(R.id.cardValidity);
            userIdView = (TextView) view.findViewById(R.id.userIDtxt);
            paymentTypeView = (TextView) view.findViewById(R.id.paymentType);
            detailsIdView = (TextView) view.findViewById(R.id.detailsIDtxt);

            deleteButton = (Button)view.findViewById(R.id.delete);

            amountFormat = NumberFormat.getInstance(Locale.US);
            amountFormat.setGroupingUsed(true);
            amountFormat.setMinimumFractionDigits(2);
            amountFormat.setMaximumFractionDigits(2);

            Button exitButton = (Button)view.findViewById(R.id.exit);
            exitButton.setOnClickListener(new ExitClickListener(this));

            // Its enabled state and visibility are set by handleLoadFinished from the loaded row's
            // Refundable flag.
            deleteButton.setOnClickListener(new RefundClickListener(this));

        }

        return view;
    }

    @Override
    public void onLoaderReset(Loader loader) {

        // No cursor is kept in a field, so a reset needs no clean-up.
        FormatUtils.log(false,"DealDetailsFragment", "onLoaderReset  ");
    }


    /**
     * Runs only for loader 66; the cursor is read at its first row, and any exception stops
     * filling and is logged.
     */
    public void handleLoadFinished(Loader loader,Cursor data) {
        FormatUtils.log(false,"DealDetailsFragment", "onLoadFinished");

        int id = loader.getId();
        Boolean refunded;
        try
        {
            switch (id) {

                case 66:
                    if (data == null || !data.moveToNext()) {
                        // No deal (for example one deleted since the list was read): the shared
                        // deal is kept and no refund is offered.
                        FormatUtils.log(false,"DealDetailsFragment", "onLoadFinished no data  ");
                        deleteButton.setEnabled(false);
                        deleteButton.setVisibility(View.GONE);
                    }
                    else {
                        // Only the first row is used.

                        //Get the data (no dillemma, one item only)
                        deal.clearDeal();
                        // checkValues compares the typed card against the stored CardNumber.
                        deal.setDealId(data.getInt(data.getColumnIndex("_id")));
                        deal.setCurrency(data.getInt(data.getColumnIndex("Currency")));
                        deal.setCardNumber(data.getString(data.getColumnIndex("CardNumber")));
                        // Amount and the three payment amounts are read as doubles, so doRefund
                        // can negate them in place.
                        deal.setAmount(data.getDouble(data.getColumnIndex("Amount")));
                        deal.setCardValidity(data.getString(data.getColumnIndex("CardValidity")));
                        deal.setUserId(data.getString(data.getColumnIndex("UserID")));
                        deal.setDetails(data.getString(data.getColumnIndex("Details")));
                        deal.setPaymentType(data.getInt(data.getColumnIndex("PaymentType")));
                        deal.setPaymentCount(data.getInt(data.getColumnIndex("Payments")));
                        deal.setFirstAmount(data.getDouble(data.getColumnIndex("FirstAmount")));
                        deal.setOtherAmount(data.getDouble(data.getColumnIndex("OtherAmount")));
                        deal.setCreditAmount(data.getDouble(data.getColumnIndex("CreditAmount")));

                        FormatUtils.log(false,"DealDetailsFragment", "refundable Flag:" + data.getInt(data.getColumnIndex("Refundable")));
                        // A Refundable value of 1 counts as already refunded and hides the refund
                        // button. Any other value shows it.
                        refunded = (data.getInt(data.getColumnIndex("Refundable")) == 1);

                        //  then update the output fields, including checking the status to
                        // imply if the demand can be deleted or not
                        // sum
                        String sign="";
                        // Codes 0, 1 and 2 choose the txtAmountNis, txtAmountDollar and
                        // txtAmountEuro captions. Any other code leaves the sign empty, giving
                        // text such as ": 10.00".
                        switch (deal.getCurrency()) {
                            case 0:
                                sign = getResources().getString(R.string.txtAmountNis);
                                break;
                            case 1:
                                sign = getResources().getString(R.string.txtAmountDollar);
                                break;
                            case 2:
                                sign = getResources().getString(R.string.txtAmountEuro);
                                break;
                        }
                        // Zero counts as positive and is shown in white.
                        if (deal.getAmount() >= 0) {
                            amountView.setTextColor(colorPositive);
                            amountView.setText(sign + ": " + amountFormat.format(deal.getAmount()));
                        }
                        else {
                            amountView.setTextColor(colorNegative);
                            // A negative amount shows its positive digits with a trailing minus in
                            // red, so -150 becomes "<sign>: 150.00 -".
                            amountView.setText(sign + ": " + amountFormat.format(deal.getAmount() * -1.00) + " -");
                        }
                        // cardNumber
                        cardNumberView.setText(getResources().getString(R.string.txtCardNumber) + ": " + deal.getCardNumber());

                        // cardValidity
                        cardValidityView.setText(getResources().getString(R.string.txtCardValidity) + ": " + deal.getCardValidity());

                        // userID
                        String userId = deal.getUserId();
                        // A null or empty user id hides the row instead of showing a bare label.
                        if (TextUtils.isEmpty(userId)) {
                            userIdView.setVisibility(View.GONE) ;
                        }
                        else {
                            userIdView.setText(getResources().getString(R.string.txtUserID) + ": " + userId);
                        }

                        // detailID
                        detailsIdView.setText(getResources().getString(R.string.txtDetailsID) + ": " + deal.getDetails());

                        // payment info
                        String paymentText = FormatUtils.formatPayment(getActivity(), deal.getPaymentType(),
                                deal.getPaymentCount(),deal.getFirstAmount(),deal.getOtherAmount(),deal.getCreditAmount());
                        // formatPayment builds one line from the payment type, the count and the
                        // first, other and credit amounts.
                        paymentTypeView.setText(paymentText);

                        // refund button validity
                        if (refunded) {
                            deleteButton.setEnabled(false);
                            deleteButton.setVisibility(View.GONE);
                        }
                        else {
                            deleteButton.setEnabled(true);
                            deleteButton.setVisibility(View.VISIBLE);
                        }

                    }
            }
        }
        catch (Exception e){
            // Whatever was set before the exception stays on screen; the fields after it keep
            // their previous content.
            FormatUtils.logError(false, "DealDetailsFragment", "onLoadFinished exception "+ e.toString());
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // The cast holds because only loader 66, a CursorLoader, is created here.
        handleLoadFinished(loader, (Cursor) data);
    }

    @Override
    public void onStart() {
        super.onStart();
        FormatUtils.log(false,"DealDetailsFragment", "onStart");
        // Style info

        if (getDialog() != null) {
            // The size is applied in onStart, when the dialog exists. Embedded without a dialog,
            // getDialog() is null and the layout keeps its own size.
            int width = getResources().getDimensionPixelSize(R.dimen.deal_info_dialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.deal_info_dialog_height);
            getDialog().getWindow().setLayout(width, height);
        }
    }

}
