/*
 * When the first amount field loses focus, completes a whole number with .00 and then re-runs the
 * payment split so the submit button reflects the new value.
 */
package ralvolia.clearingapp.ui;

import android.text.TextUtils;
import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

//update amount when the focus lost
class FirstAmountFocusListener implements View.OnFocusChangeListener {
    final ClearingView owner;

    FirstAmountFocusListener(ClearingView _owner) {
        owner = _owner;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            FormatUtils.log(false, "ClearingView2", "onFocusChange: firstAmount lost focus");
            String firstAmount = owner.firstAmountInput.getText().toString();
            if (!TextUtils.isEmpty(firstAmount)) {
                // Only text without a dot is changed: 300 becomes 300.00, while 300.5 is left
                // alone.
                if(!firstAmount.contains(".") ) {
                    owner.firstAmountInput.setText(firstAmount + ".00");
                }
            }
            //update button status
            owner.updateSubmitButton(owner.calculateAmountPerPayments());
        }
    }
}
