/*
 * Runs the card entry form for the clearing item held in the app's shared data warehouse.
 * bindViews must run first: it looks up the inputs, stores whether CVV and user id are required,
 * wires the text watchers, focus listener and currency spinner, and sets the focus order.
 * Afterwards, focus loss, postCreateView and refreshSubmitButton re-run isInputValid. They post
 * the result through SubmitButtonStateUpdater, which recolours the submit button or, in confirm
 * mode, ticks the ready checkbox instead.
 */
package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;
import ralvolia.clearingapp.ui.text.CardNumberTextWatcher;
import ralvolia.clearingapp.ui.text.CardValidityTextWatcher;

public class ClearingInputView implements View.OnFocusChangeListener {
    private View view;
    /**
     * Must be an Activity when not null, since updateSubmitButton casts it to post to the UI
     * thread. The spinner listener and button updater also read it.
     */
    Context context;
    Button submitButton;
    CheckBox readySignal;
    CheckBox currencyChangedSignal;
    private EditText cardNumberInput;
    private EditText cardValidityInput;
    private EditText cvvInput;
    private EditText userIdInput;
    private EditText detailsInput;
    private Spinner currencySpinner;
    /**
     * In confirm mode, validity is reported through readySignal instead of the button colour, and
     * postCreateView leaves the inputs' enabled state alone.
     */
    Boolean confirmMode;
    /**
     * Set by bindViews and unboxed by later calls, so bindViews must run before them.
     */
    private Boolean cvvRequired;
    private Boolean userIdRequired;
    /**
     * Its card track decides whether the card fields are locked and whether the CVV and user id
     * checks are waived. The spinner listener writes the currency into it.
     */
    LocalDataWarehouse clearingItem;

    public ClearingInputView(Context context, View view, Boolean confirmMode) {
        this.context = context;
        this.view = view;
        this.confirmMode = confirmMode;
        clearingItem = ClearingApp.getInstance().getDataWarehouse();
    }

    private void updateSubmitButton(Boolean enabled) {
        FormatUtils.log(false, "ClearingView1", "updateSubmitButton:" + enabled);

        // Posting keeps widget changes on the UI thread, whatever thread calls this.
        if (context != null) {
            ((Activity) context).runOnUiThread(new SubmitButtonStateUpdater(this, enabled));
        }
    }

    /**
     * Rules: card number at least 7 characters, validity at least 5. CVV (4+) and user id (9+) are
     * checked only when required and the item has no card track.
     */
    private Boolean isInputValid() {
        FormatUtils.log(false, "ClearingView1", "checkInputsStatus");

        Boolean inputStatus = true;

        // Returns false at the first rule that fails. Example: card number "123456" is not empty
        // but has 6 characters, below the minimum of 7.
        if (TextUtils.isEmpty(getCardNumber())) {
            return false;
        }

        if (getCardNumber().length() < 7) {
            return false;
        }

        if (TextUtils.isEmpty(getCardValidity())) {
            return false;
        }

        if (getCardValidity().length() < 5) {
            return false;
        }

        if (cvvRequired && TextUtils.isEmpty(clearingItem.getCardTrack())) {
            if (TextUtils.isEmpty(getCvv())) {
                return false;
            }

            // Example: "123" fails and "1234" passes.
            if (getCvv().length() < 4) {
                return false;
            }
        }

        if (userIdRequired && TextUtils.isEmpty(clearingItem.getCardTrack())) {
            if (TextUtils.isEmpty(getUserId())) {
                return false;
            }

            // Example: "12345678" has 8 characters and fails here unless onFocusChange has already
            // padded it to 9.
            if (getUserId().length() < 9) {
                return false;
            }
        }

        return inputStatus;
    }

    public void postCreateView() {
        FormatUtils.log(false, "ClearingView1", "postCreateView");

        // One result both colours the button and, outside confirm mode, enables or disables the
        // validity, CVV, user id and details inputs.
        Boolean status = isInputValid();
        updateSubmitButton(status);
        if (!confirmMode) {
            updateCardInput(status);
        }
    }

    /**
     * Card number is not touched here. Any exception, such as one from views that bindViews has
     * not yet looked up, is only logged.
     */
    public void updateCardInput(Boolean status) {
        FormatUtils.log(false, "ClearingView1", "updateCardInput " + status);

        try {

            // With a card track the validity field stays locked whatever the status.
            if (!TextUtils.isEmpty(clearingItem.getCardTrack())) {
                cardValidityInput.setEnabled(false);
            } else {
                cardValidityInput.setEnabled(status);
            }
            cvvInput.setEnabled(status);
            userIdInput.setEnabled(status);

            detailsInput.setEnabled(status);

        } catch (Exception e) {
            FormatUtils.logError(false, "ClearingView1", "updateCardInput exception:" + e.toString());
        }
    }

    /**
     * Call once the layout is inflated and before any method that reads the inputs. The three
     * flags pick the confirm-mode button text and which optional fields are shown.
     */
    public void bindViews(Boolean confirmSignal, Boolean cvvSignal, Boolean userIdSignal) {
        FormatUtils.log(false, "ClearingView1", "HandleView");
        cvvRequired = cvvSignal;
        userIdRequired = userIdSignal;

        cardNumberInput = (EditText) view.findViewById(R.id.cardNumberID);
        cardNumberInput.addTextChangedListener(new CardNumberTextWatcher(this));
        cardNumberInput.requestFocus();

        cardValidityInput = (EditText) view.findViewById(R.id.cardValidityID);
        cardValidityInput.addTextChangedListener(new CardValidityTextWatcher());
        cardValidityInput.setOnFocusChangeListener(this);

        // A non-empty card track locks card number and validity. isInputValid also waives the CVV
        // and user id checks then.
        if (!TextUtils.isEmpty(clearingItem.getCardTrack())) {
            cardNumberInput.setEnabled(false);
            cardValidityInput.setEnabled(false);
        }

        TextView cvv = (TextView) view.findViewById(R.id.cardCVV);
        cvvInput = (EditText) view.findViewById(R.id.cardCVVID);
        cvvInput.setOnFocusChangeListener(this);

        // Focus moves from validity to CVV, user id and details, skipping hidden fields. For
        // example, with CVV hidden and user id required, validity jumps straight to the user id.
        if (!cvvRequired) {
            cvv.setVisibility(View.INVISIBLE);
            cvvInput.setVisibility(View.INVISIBLE);
            if (userIdRequired) {
                cardValidityInput.setNextFocusDownId(R.id.userID);
            } else {
                cardValidityInput.setNextFocusDownId(R.id.detailsID);
            }
        } else {
            cvv.setVisibility(View.VISIBLE);
            cvvInput.setVisibility(View.VISIBLE);
            cardValidityInput.setNextFocusDownId(R.id.cardCVVID);
        }

        userIdInput = (EditText) view.findViewById(R.id.userID);
        LinearLayout userIdLayout = (LinearLayout) view.findViewById(R.id.userIDLayout);

        if (userIdRequired) {
            userIdLayout.setVisibility(View.VISIBLE);
            if (cvvRequired) {
                cvvInput.setNextFocusDownId(R.id.userID);
            } else {
                cardValidityInput.setNextFocusDownId(R.id.userID);
            }
        } else {
            // GONE removes the user id row from the layout, unlike the INVISIBLE CVV row, which
            // keeps its space.
            userIdLayout.setVisibility(View.GONE);
            if (cvvRequired) {
                cvvInput.setNextFocusDownId(R.id.detailsID);
            } else {
                cardValidityInput.setNextFocusDownId(R.id.detailsID);
            }
        }

        userIdInput.setOnFocusChangeListener(this);

        detailsInput = (EditText) view.findViewById(R.id.detailsID);
        if (clearingItem != null && !TextUtils.isEmpty(clearingItem.getDetails())) {
            detailsInput.setText(clearingItem.getDetails());
        }

        submitButton = (Button) view.findViewById(R.id.submitClearingButtonID);

        if (confirmMode && context != null) {
            if (confirmSignal) {
                submitButton.setText(context.getResources().getString(R.string.confirm));
            } else {
                submitButton.setText(context.getResources().getString(R.string.Submit));
            }
        }

        // The signal checkboxes are looked up only in confirm mode and stay null otherwise. The
        // spinner listener and button updater read them only when confirmMode is set.
        if (confirmMode) {
            currencyChangedSignal = (CheckBox) view.findViewById(R.id.currencyChangedSignal);
        }

        currencySpinner = (Spinner) view.findViewById(R.id.currencySpinner);
        currencySpinner.setOnItemSelectedListener(new CurrencySpinnerListener(this));

        if (confirmMode) {
            readySignal = (CheckBox) view.findViewById(R.id.readySignal);
        }
    }


    public void setCardNumber(String cardNumber) {
        cardNumberInput.setText(cardNumber);
    }

    public void setCardValidity(String cardValidity) {
        cardValidityInput.setText(cardValidity);
    }

    /**
     * Locking disables card number and validity and moves focus to the next field to fill: user id
     * when required, otherwise details. Unlocking re-enables both and leaves focus where it is.
     */
    public void lockInput(boolean isLocked) {
        FormatUtils.log(false, "ClearingView1", "lockInput");
        cardNumberInput.setEnabled(!isLocked);
        cardValidityInput.setEnabled(!isLocked);
        if (isLocked) {
            if (userIdRequired) {
                userIdInput.requestFocus();
            } else {
                detailsInput.requestFocus();
            }
        }
    }

    public void refreshSubmitButton() {
        updateSubmitButton(isInputValid());
    }

/********************GETTERS**************************/

    public String getCardNumber() {
        return cardNumberInput.getText().toString();
    }

    public String getCardValidity() {
        return cardValidityInput.getText().toString();
    }

    public  String getCvv() {
        return cvvInput.getText().toString();
    }
    public String getUserId() {
        return userIdInput.getText().toString();
    }

    public String getDetails() {
        return detailsInput.getText().toString();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            FormatUtils.log(false, "ClearingView1", "onFocusChange: lost focus");
            if (v == userIdInput) {
                String userIDStr = "";
                String tmpStr = userIdInput.getText().toString();
                // A user id of 6 to 8 characters gets leading zeros up to 9, one zero per missing
                // character. Example: "123456" has 6, so three zeros give "000123456". Shorter or
                // longer ids are written back unchanged.
                int len = 9;
                if (!TextUtils.isEmpty(tmpStr)) {
                    if (tmpStr.length() > 5 && tmpStr.length() < 9) {
                        while (len > tmpStr.length()) {
                            userIDStr += "0";
                            len--;
                        }
                    }
                }
                userIDStr = userIDStr + tmpStr;
                userIdInput.setText(userIDStr);
            }
            updateSubmitButton(isInputValid());
        } else {
            FormatUtils.log(false, "ClearingView1", "onFocusChange: get focus");
        }

    }
}
