/*
 * Reacts to a payment type picked in the spinner by restyling the shown item, switching the
 * visible payment fields and re-checking the submit button.
 */
package ralvolia.clearingapp.ui;

import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import ralvolia.clearingapp.R;
import ralvolia.clearingapp.log.FormatUtils;

class PaymentTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    final ClearingView owner;

    PaymentTypeSelectedListener(ClearingView _owner) {
        owner = _owner;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        FormatUtils.log(false,"ClearingView2", "onItemSelected " + parent.getItemAtPosition(pos).toString());
        // When the spinner has no child view yet, the selection is ignored, so the layout and the
        // stored type stay as they were.
        if (parent.getChildAt(0)!=null) {
            if (owner.context != null) {
                ((TextView) parent.getChildAt(0)).setTextColor(owner.context.getResources().getColor(R.color.color_black));
            }
            ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // The position is passed straight through as the payment type, 0, 1 or 2.
            owner.setPaymentViewMode(pos);
            //update button status
            owner.updateSubmitButton(owner.calculateAmountPerPayments());
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }
}
