/*
 * Re-validates the clearing form whenever the amount field loses focus, recomputing the payment
 * split through the owning view and pushing the result to the submit button's look.
 */
package ralvolia.clearingapp.ui;

import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

//update amount when the focus lost
class AmountFocusListener implements View.OnFocusChangeListener {
    final ClearingView owner;

    AmountFocusListener(ClearingView _owner) {
        owner=_owner;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus) {
            FormatUtils.log(false,"ClearingView2", "onFocusChange: amount lost focus");
            //update button status
            owner.updateSubmitButton(owner.calculateAmountPerPayments());
        }
    }
}
