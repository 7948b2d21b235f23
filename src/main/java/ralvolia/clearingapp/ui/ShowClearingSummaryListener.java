package ralvolia.clearingapp.ui;

import android.preference.Preference;

import ralvolia.clearingapp.R;

/**
 * The preference change listener for the Show Clearing Summary.</p>
 * This class sets the preference screen summary according to the new added value
 *
 */
class ShowClearingSummaryListener implements Preference.OnPreferenceChangeListener  {

    final SystemPreferenceFragment f;

    ShowClearingSummaryListener(SystemPreferenceFragment owner) {
        f = owner;
    }

    /**
     * Call back method to Set "Show Clearing Summary" Value</p>
     *
     * @param newValue   - The new value given by the user.</p>
     *                       Parameter and Return Value for standard Android api
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // newValue must be a non-null Boolean. ClearingStep2Fragment reads this same key to decide
        // whether the summary step is shown.
        if ((boolean)newValue)
            preference.setSummary(R.string.txtShowClearingSummaryShow);
        else
            preference.setSummary(R.string.txtShowClearingSummaryNotShow);
        // Returning true accepts the change so the preference stores it.
        return true;
    }
}
