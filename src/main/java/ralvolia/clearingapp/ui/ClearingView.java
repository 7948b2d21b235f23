/*
 * Drives the amount and payment part of a clearing screen: it binds widgets from a root view,
 * shows or hides the installment and credit fields by payment type and currency, and decides
 * whether the submit button looks active. bindViews has to run first, since the other methods that
 * touch widgets read the fields it assigns; postCreateView then applies the stored currency in
 * signal mode and does a first check. The listeners in this package share the package-private
 * fields and call back into calculateAmountPerPayments and updateSubmitButton after edits, focus
 * changes, spinner selections and checkbox toggles. The chosen payment type is kept both here and
 * in the shared data warehouse.
 */
package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;
import ralvolia.clearingapp.ui.text.AmountTextWatcher;

//handle the same view for Approval from Signal
public class ClearingView implements TextView.OnEditorActionListener {
    /**
     * Treated as an Activity, since updateSubmitButton casts it; when it is null, label texts and
     * button updates are skipped.
     */
    Context context;
    private View rootView;
    private EditText amountInput;
    private TextView paymentTypeLabel;
    private Spinner paymentTypeSpinner;
    private TextView amountLabel;
    private TextView otherAmountView;
    private TextView creditAmountView;
    EditText paymentsInput;
    EditText firstAmountInput;
    private LinearLayout paymentsLayout;
    private LinearLayout firstAmountLayout;
    private LinearLayout otherAmountLayout;
    private LinearLayout creditAmountLayout;
    //submit button
    Button submitButton;
    //linear layout for buttons
    private LinearLayout buttonsLayout;
    /**
     * Layout params of the button row, taken once in bindViews; setPaymentViewMode mutates this
     * same object to place the row below the last visible section.
     */
    RelativeLayout.LayoutParams buttonsLayoutParams;
    /**
     * Fixed to US style with grouping and exactly two decimals, so 1234.5 shows as 1,234.50; the
     * getters strip the commas so such text parses back with Double.valueOf.
     */
    private NumberFormat amountFormat;
    //is the signal await Approval
    Boolean signalMode;
    /**
     * 0 is no installments, 1 installments and 2 credit, as handled in setPaymentViewMode;
     * PaymentsTextWatcher may reload it from clearingData.
     */
    int paymentType;
    /**
     * Upper bound on the number of payments, loaded from clearingData only for types 1 and 2; type
     * 0 leaves the previous value in place.
     */
    int maxPayments;
    LocalDataWarehouse  clearingData;
    /**
     * Starts false, so in signal mode the button stays grey until the ready checkbox is checked.
     */
    Boolean readySignalChecked = false;


    /**
     * Only stores references and sets up the number format; the widget fields stay null until
     * bindViews runs.
     */
    public ClearingView(Context context, View rootView, Boolean _signalMode){
        this.context=context;
        this.rootView=rootView;
        signalMode = _signalMode;
        clearingData = ClearingApp.getInstance().getDataWarehouse();
        amountFormat = NumberFormat.getInstance(Locale.US);
        amountFormat.setGroupingUsed(true);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setMaximumFractionDigits(2);


    }

    /**
     * Needs bindViews to have run, as it touches the layouts, inputs and button params. A type
     * outside 0 to 2 matches no case, so only the stored type changes and the layout stays as it
     * was.
     */
    void setPaymentViewMode(int _paymentType){
        FormatUtils.log(false,"ClearingView2", "setPaymentViewMode");
        paymentType = _paymentType;
        // The chosen type is written back to clearingData, so later callers that read
        // getPaymentType() see this value.
        clearingData.setPaymentType(_paymentType);
        switch (paymentType){
            case 0:
                //no installments
                paymentsLayout.setVisibility(View.GONE);
                firstAmountLayout.setVisibility(View.GONE);
                otherAmountLayout.setVisibility(View.GONE);
                creditAmountLayout.setVisibility(View.GONE);
                // addRule with the same verb replaces the earlier anchor on the shared params, and
                // setLayoutParams applies it, so switching types moves the button row rather than
                // piling up rules.
                buttonsLayoutParams.addRule(RelativeLayout.BELOW,R.id.paymentTypeLayout);
                buttonsLayout.setLayoutParams(buttonsLayoutParams);
                // The focus target has to match the submit button that bindViews picked for this
                // mode.
                if(!signalMode){
                    amountInput.setNextFocusDownId(R.id.submitClearingButton2ID);}
                else {
                    amountInput.setNextFocusDownId(R.id.submitClearingButtonID);
                }
                updateSubmitButton(calculateAmountPerPayments());

                break;
            case 1:
                //installments
                maxPayments = clearingData.getMaxPayments();
                paymentsLayout.setVisibility(View.VISIBLE);
                firstAmountLayout.setVisibility(View.VISIBLE);
                otherAmountLayout.setVisibility(View.VISIBLE);
                creditAmountLayout.setVisibility(View.GONE);
                buttonsLayoutParams.addRule(RelativeLayout.BELOW,R.id.otherAmountLayout);
                buttonsLayout.setLayoutParams(buttonsLayoutParams);
                // Keyboard order for installments is amount, then payments, then first amount.
                amountInput.setNextFocusDownId(R.id.paymentsID);
                paymentsInput.setNextFocusDownId(R.id.firstAmountID);
                updateSubmitButton(calculateAmountPerPayments());

                break;
            case 2:
                //credit
                maxPayments = clearingData.getMaxCreditPayments();
                paymentsLayout.setVisibility(View.VISIBLE);
                firstAmountLayout.setVisibility(View.GONE);
                otherAmountLayout.setVisibility(View.GONE);
                creditAmountLayout.setVisibility(View.VISIBLE);
                buttonsLayoutParams.addRule(RelativeLayout.BELOW,R.id.creditAmountLayout);
                buttonsLayout.setLayoutParams(buttonsLayoutParams);
                amountInput.setNextFocusDownId(R.id.paymentsID);
                if(!signalMode) {
                    paymentsInput.setNextFocusDownId(R.id.submitClearingButton2ID);
                }else {
                    paymentsInput.setNextFocusDownId(R.id.submitClearingButtonID);
                }
                updateSubmitButton(calculateAmountPerPayments());

                break;

        }
    }
    /**
     * Does nothing without a context; otherwise hands the state to SubmitButtonUpdater through
     * runOnUiThread, which runs it at once when already on the UI thread and posts it otherwise.
     * In signal mode the updater also needs the ready flag.
     */
    void updateSubmitButton(Boolean buttonActive){
        //update submitbutton only on main thread
        FormatUtils.log(false,"ClearingView2", "updateSubmitButton:1 "+buttonActive);
        if (context!=null){
            ((Activity)context).runOnUiThread(new SubmitButtonUpdater(this,buttonActive));
        }

    }

    //check if the payment parameters are valid , show result in the view
    final Boolean calculateAmountPerPayments(){
        // Returns whether the entered values allow submitting and, as a side effect, writes the
        // per-payment amount into the installment or credit display. Example: amount 1,200 becomes
        // 1200, then 1200.00; with type 1, four payments and a first amount of 300, the others are
        // (1200-300)/3 = 300.00.
        FormatUtils.log(false,"ClearingView2", "calculateAmountPerPayments");

        try
        {
            String amount = getAmountText();
            // An empty amount is not submittable for any payment type.
            if (TextUtils.isEmpty(amount)) {
                return false;
            }
            else {
                //handle dot missing
                if(!amount.contains(".") ) {
                    amount = amount + ".00";
                    // This rewrites the field itself, so typing 1,200 leaves 1200.00 in it; the
                    // commas removed by getAmountText are not put back.
                    amountInput.setText(amount);
                }
                // Unparseable text throws here and is caught below, giving false.
                Double amount_total = Double.valueOf(amount);
                // Type 0 only needs a positive total; zero or a negative total fails.
                if (paymentType==0) {
                    //one time payment large then 0
                    return (amount_total > 0);
                }
                else{
                    //multiple payments >=2
                    String payments = getPaymentsText();
                    if (TextUtils.isEmpty(payments)) {
                        return false;
                    }
                    else{
                        int numberOfPayments = Integer.valueOf(payments);
                        // Fewer than two payments is rejected for the split types; a count that is
                        // not a number throws above and ends in the catch.
                        if (numberOfPayments<2) {
                            return false;
                        }
                        else{
                            if (paymentType==1) {
                                String firstAmount = getFirstAmountText();
                                Double otherAmount;
                                //calc amount per payment if there is no first amount
                                if (TextUtils.isEmpty(firstAmount)) {
                                    // Without a first amount the total is split evenly: 1000 over
                                    // 4 gives 250.00 each.
                                    otherAmount = amount_total/numberOfPayments;
                                }
                                else {
                                    Double firstAmount_total = Double.valueOf(firstAmount);
                                    // The first payment has to be strictly below the total so
                                    // something is left to split; 1000 with a first amount of 1000
                                    // returns false.
                                    if (firstAmount_total<amount_total){
                                        //calc amount per payment
                                        otherAmount = (amount_total-firstAmount_total)/(numberOfPayments-1);
                                    }
                                    else{
                                        return false;
                                    }
                                }
                                otherAmountView.setText(amountFormat.format(otherAmount));
                                // A zero share, as from a zero total, keeps the button inactive.
                                return (otherAmount != 0);
                            }
                            else {
                                if (paymentType==2){
                                    //calc amount per payment
                                    Double creditAmount = amount_total/numberOfPayments;
                                    // Credit splits evenly with no first payment: 1200 over 3
                                    // shows 400.00.
                                    creditAmountView.setText(amountFormat.format(creditAmount));
                                    return true;
                                }
                                else{
                                    // A type other than 0, 1 or 2 passes once the amount and count
                                    // are valid.
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, including parse errors, is logged and treated as not submittable.
            FormatUtils.logError(false,"ClearingView2", "calculateAmountPerPayments got exception:"+ex.toString());
            return false;
        }


    }
    /**
     * Only acts for type 0; for other types the button is left untouched. Unlike
     * calculateAmountPerPayments it does not append .00 to the field.
     */
    public void checkAmountValue (){
        //check if big than zero
        FormatUtils.log(false,"ClearingView2", "newAmountValue");

        try
        {
            if (paymentType==0) {
                //do it only when no instalments
                String amount = getAmountText();
                if (TextUtils.isEmpty(amount)) {
                    updateSubmitButton(false);
                }
                else {
                    // A parse failure is caught below and greys the button.
                    Double amount_total = Double.valueOf(amount);
                    updateSubmitButton(amount_total > 0);
                }
            }
        }
        catch (NumberFormatException ex)
        {
            //amount is not valid
            updateSubmitButton(false);
        }

    }
    /**
     * Currency 0 restores the payment type chosen in the spinner; dollar and euro force a single
     * payment. Unknown values change nothing.
     */
    public void setCurrencyViewMode (int currencyType){
        FormatUtils.log(false,"ClearingView2", "setCurrencyViewMode");

        switch (currencyType){
            // The spinner position is used directly as the payment type, so its item order has to
            // line up with 0, 1 and 2.
            case 0:{
                //shekel default
                //amount label
                if (context!=null){
                    amountLabel.setText(context.getResources().getString(R.string.txtAmountNis));}
                //hide pay name
                paymentTypeLabel.setVisibility(View.GONE);
                //show Spinner
                paymentTypeSpinner.setVisibility(View.VISIBLE);
                //payments field
                setPaymentViewMode(paymentTypeSpinner.getSelectedItemPosition());
                break;
            }
            case 1:{
                //dollar no installment
                //amount label
                if (context!=null){
                    amountLabel.setText(context.getResources().getString(R.string.txtAmountDollar));}
                //show pay name
                paymentTypeLabel.setVisibility(View.VISIBLE);
                //payments field
                setPaymentViewMode(0);
                //hide Spinner
                paymentTypeSpinner.setVisibility(View.GONE);
                break;
            }
            case 2:{
                //euro no installment
                //amount label
                if (context!=null){
                    amountLabel.setText(context.getResources().getString(R.string.txtAmountEuro));}
                //show pay name
                paymentTypeLabel.setVisibility(View.VISIBLE);
                //payments field
                setPaymentViewMode(0);
                //hide Spinner
                paymentTypeSpinner.setVisibility(View.GONE);
                break;
            }
        }
    }
    //bind the view to class parameters in order to read and write the values
    public void bindViews(Boolean readyStatus){
        // Has to run before the methods that touch widgets, as it assigns the widget fields and
        // wires the listeners back to this object. readyStatus only picks the submit label,
        // confirm or submit.
        FormatUtils.log(false,"ClearingView2", "HandleView");

        //Amount
        amountLabel = (TextView) rootView.findViewById(R.id.amount);
        amountInput = (EditText) rootView.findViewById(R.id.amountID) ;
        // The stored amount is only prefilled when it is non-null and nonzero; otherwise the
        // field keeps its current text.
        if (clearingData!=null && clearingData.getAmount()!=null) {
            // A stored amount of 0 is not shown, leaving the field as it was.
            if (clearingData.getAmount()!= 0){
                amountInput.setText((clearingData.getAmount().toString()));
            }
        }
        else{
            FormatUtils.log(false,"ClearingView2", "HandleView skip update amount");

        }
        // The listeners are attached after the prefill above, so setting the stored amount does
        // not reach them.
        amountInput.addTextChangedListener(new AmountTextWatcher(this));
        amountInput.setOnFocusChangeListener(new AmountFocusListener(this));
        amountInput.setOnEditorActionListener(this);

        // In signal mode the amount field does not grab focus.
        if (!signalMode) {
            //set focus on amount
            amountInput.requestFocus();
        }

        //Payment type
        paymentTypeSpinner = (Spinner) rootView.findViewById(R.id.paymentTypeSpinner);
        paymentTypeSpinner.setOnItemSelectedListener(new PaymentTypeSelectedListener(this));

        //Payments
        paymentsInput = (EditText) rootView.findViewById(R.id.paymentsID) ;
        paymentsInput.addTextChangedListener(new PaymentsTextWatcher(this));
        paymentsInput.setOnEditorActionListener(this);

        //Payment type
        paymentTypeLabel = (TextView) rootView.findViewById(R.id.paymentTypeNormal);
        //Payment Layout
        paymentsLayout = (LinearLayout) rootView.findViewById(R.id.paymentsLayout);

        // The currency and ready checkboxes are wired only in signal mode; otherwise
        // readySignalChecked stays false and SubmitButtonUpdater ignores it.
        if (signalMode) {
            //Currency changed
            ((CheckBox) rootView.findViewById(R.id.currencyChangedSignal)).setOnCheckedChangeListener(new CurrencySignalListener(this));
            //Status Ready
            ((CheckBox) rootView.findViewById(R.id.readySignal)).setOnCheckedChangeListener(new ReadySignalListener(this));
        }
        //First amount
        firstAmountInput = (EditText) rootView.findViewById(R.id.firstAmountID) ;
        firstAmountInput.addTextChangedListener(new AmountTextWatcher());
        firstAmountInput.setOnFocusChangeListener(new FirstAmountFocusListener(this));
        firstAmountInput.setOnEditorActionListener(this);
        //First Layout
        firstAmountLayout = (LinearLayout) rootView.findViewById(R.id.firstAmountLayout);

        //Other amount
        otherAmountView = (TextView) rootView.findViewById(R.id.otherAmountID) ;
        //Other amount layout
        otherAmountLayout = (LinearLayout) rootView.findViewById(R.id.otherAmountLayout);

        //Credit amount
        creditAmountView = (TextView) rootView.findViewById(R.id.creditAmountID) ;
        //credit amount layout
        creditAmountLayout = (LinearLayout) rootView.findViewById(R.id.creditAmountLayout);

        //submit buttons
        //submit button
        if (signalMode){
            // Each mode uses its own button id; the focus targets in setPaymentViewMode follow the
            // same choice.
            submitButton = (Button) rootView.findViewById(R.id.submitClearingButtonID);
        }
        else{
            submitButton = (Button) rootView.findViewById(R.id.submitClearingButton2ID);

        }
        if (context!=null){
            if (readyStatus){submitButton.setText(context.getResources().getString(R.string.confirm));}
            else {submitButton.setText(context.getResources().getString(R.string.Submit));}
        }
        //linear layout for buttons
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.buttonsLayout) ;
        // The cast assumes the row sits in a RelativeLayout; this params object is reused by
        // setPaymentViewMode.
        buttonsLayoutParams = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();

    }
    /**
     * In signal mode the payment fields follow the stored currency once the view is fully
     * created, and then the button state is refreshed.
     */
    public void postCreateView(){
        FormatUtils.log(false,"ClearingView2", "postCreateView");
        // The currency is applied only after binding, since setCurrencyViewMode reaches the
        // spinner and layouts.
        if (signalMode) {
            //apply the stored currency after view full created
            setCurrencyViewMode(clearingData.getCurrency());
        }

        //update button
        updateSubmitButton(calculateAmountPerPayments());
    }
    //getters

    public int getPaymentType() {
        return paymentType;
    }

    /**
     * Commas are dropped so grouped text like 1,234.50 parses; empty text is returned as it is.
     */
    public String getAmountText() {
        String amount = amountInput.getText().toString();
        if (!TextUtils.isEmpty(amount)) {
            return amount.replaceAll(",","");

        }
        return amount;
    }

    public String getPaymentsText() {
        return paymentsInput.getText().toString();
    }

    public String getFirstAmountText() {
        String firstAmount = firstAmountInput.getText().toString();
        if (!TextUtils.isEmpty(firstAmount)) {
            return firstAmount.replaceAll(",","");
        }
        return firstAmount;
    }

    /**
     * Reads the per-payment value that calculateAmountPerPayments formatted, without its grouping
     * commas.
     */
    public String getOtherAmountText() {
        String otherAmount = otherAmountView.getText().toString();
        if (!TextUtils.isEmpty(otherAmount)) {
            return otherAmount.replaceAll(",","");
        }
        return otherAmount;

    }

    public String getCreditAmountText() {
        String creditAmount = creditAmountView.getText().toString();
        if (!TextUtils.isEmpty(creditAmount)) {
            return creditAmount.replaceAll( ",","");
        }
        return creditAmount;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
//done input on screen
        FormatUtils.log(false,"ClearingView2", "onEditorAction");

        // The action id is masked to its action bits before comparing with done.
        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
            updateSubmitButton(calculateAmountPerPayments());
        }
        // Returning false leaves the event unconsumed, so the keyboard's default done handling
        // still runs.
        return false;
    }
}
