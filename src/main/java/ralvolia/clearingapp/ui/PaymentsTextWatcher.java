/*
 * Clamps the number of payments to the maximum allowed for the current payment type and re-checks
 * the submit button after each edit.
 */
package ralvolia.clearingapp.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

class PaymentsTextWatcher implements TextWatcher {
    final ClearingView owner;

    PaymentsTextWatcher(ClearingView _owner) {
        owner = _owner;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!TextUtils.isEmpty(s)) {

            // The type and maximum are reloaded from clearingData; for type 0 the previous maximum
            // stays.
            owner.paymentType = owner.clearingData.getPaymentType();

            //payment type
            if (owner.paymentType == 1) {
                //installments
                owner.maxPayments = owner.clearingData.getMaxPayments();
            } else {
                if (owner.paymentType == 2) {
                    //credit
                    owner.maxPayments = owner.clearingData.getMaxCreditPayments();
                }
            }
            //check if payments value is bigger than max
            if (Integer.valueOf(s.toString()) > owner.maxPayments) {
                //replace number of payments
                int pays = owner.maxPayments;
                // Setting the text calls this watcher again with the maximum, which is not above
                // itself, so it stops after one pass; with a maximum of 12, typing 15 leaves 12.
                owner.paymentsInput.setText(String.valueOf(pays));
            }

            owner.updateSubmitButton(owner.calculateAmountPerPayments());

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
