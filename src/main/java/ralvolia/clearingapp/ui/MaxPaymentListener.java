package ralvolia.clearingapp.ui;

import android.preference.Preference;

import ralvolia.clearingapp.R;

/**
 * The preference change listener for the Max Payment.</p>
 * This class updates the preference screen title according to the new added value
 *
 */
class MaxPaymentListener implements Preference.OnPreferenceChangeListener  {

    /**
     * Owning fragment, used to resolve the title label string.
     */
    final SystemPreferenceFragment f;

    MaxPaymentListener(SystemPreferenceFragment owner) {
        f = owner;
    }

    /**
     * Call back method to Set "Max Payment" Value</p>
     *
     * @param newValue   - The new value given by the user.</p>
     *                       Parameter and Return Value for standard Android api
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {

        // Rebuilds the title in the same "label : value" form that
        // SystemPreferenceFragment.onCreate uses.
        preference.setTitle(
                f.getString(R.string.txtMaxPayment) + " : " + newValue);
        // Returning true lets the preference store the new value; false would reject it.
        return true;
    }
}
