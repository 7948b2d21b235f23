/*
 * Records the ready checkbox state on the view and re-checks the submit button, which in signal
 * mode stays grey while unchecked.
 */
package ralvolia.clearingapp.ui;

import android.widget.CompoundButton;

class ReadySignalListener implements CompoundButton.OnCheckedChangeListener {
    final ClearingView owner;

    ReadySignalListener(ClearingView _owner) {
        owner=_owner;
    }

    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        owner.readySignalChecked = isChecked;
        owner.updateSubmitButton(owner.calculateAmountPerPayments());

    }
}
