/*
 * Reacts to currency spinner choices in ClearingInputView. It restyles the item the spinner shows,
 * writes the chosen position into the shared clearing item and, in confirm mode, flips a checkbox
 * to signal that the currency changed.
 */
package ralvolia.clearingapp.ui;

import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import ralvolia.clearingapp.R;
import ralvolia.clearingapp.log.FormatUtils;

class CurrencySpinnerListener implements AdapterView.OnItemSelectedListener {
    final ClearingInputView inputView;

    CurrencySpinnerListener(ClearingInputView inputView){
        this.inputView = inputView;
    }
    @Override
    public void onItemSelected(AdapterView parent, View selectedView, int position, long id) {
        FormatUtils.log(false, "ClearingView1", "onItemSelected " + parent.getItemAtPosition(position).toString());

        // Child 0 is the view of the selected item. When it is not yet laid out, nothing is stored
        // or signalled.
        if (parent.getChildAt(0) != null) {
            if (inputView.context != null) {
                ((TextView) parent.getChildAt(0)).setTextColor(inputView.context.getResources().getColor(R.color.color_black));
            }
            ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // The position is stored as the deal currency. Positions 0 to 2 map to the currency
            // labels used by ClearingTotalFragment.
            inputView.clearingItem.setCurrency(position);

            if (inputView.confirmMode) {
                // Toggling, rather than setting true, makes every selection show up as a change in
                // the checkbox state.
                inputView.currencyChangedSignal.setChecked(!inputView.currencyChangedSignal.isChecked());
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

}
