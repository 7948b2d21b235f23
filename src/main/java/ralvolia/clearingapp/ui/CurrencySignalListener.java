package ralvolia.clearingapp.ui;

import android.widget.CompoundButton;

class CurrencySignalListener implements CompoundButton.OnCheckedChangeListener {
    final ClearingView owner;

    CurrencySignalListener(ClearingView _owner) {
        owner=_owner;
    }

    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        // Any toggle rebinds the whole view, refreshing the prefilled balance and the button text
        // from stored status.
        owner.bindViews(owner.readySignalChecked);

    }
}
