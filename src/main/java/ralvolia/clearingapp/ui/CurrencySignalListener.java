package ralvolia.clearingapp.ui;

import android.widget.CompoundButton;

class CurrencySignalListener implements CompoundButton.OnCheckedChangeListener {
    final ClearingView owner;

    CurrencySignalListener(ClearingView _owner) {
        owner=_owner;
    }

    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        // Any toggle applies the stored currency: dollars and euros allow a single payment only.
        owner.setCurrencyViewMode(owner.clearingData.getCurrency());

    }
}
