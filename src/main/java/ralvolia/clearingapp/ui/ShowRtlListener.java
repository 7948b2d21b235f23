package ralvolia.clearingapp.ui;

import android.preference.Preference;

import ralvolia.clearingapp.R;

/**
 * The preference change listener for the Show As RTL.</p>
 * This class sets the preference screen summary according to the new added value
 *
 */
class ShowRtlListener implements Preference.OnPreferenceChangeListener  {

    final SystemPreferenceFragment f;

    ShowRtlListener(SystemPreferenceFragment owner) {
        f = owner;
    }

    /**
     * Call back method to Set "Show As RTL" Value</p>
     *
     * @param newValue   - The new value given by the user.</p>
     *                       Parameter and Return Value for standard Android api
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // newValue must be a non-null Boolean. This only runs below API 17, since the preference
        // is removed from the screen on later versions.
        if ((boolean)newValue)
            preference.setSummary(R.string.txtShowRTLLayout);
        else
            preference.setSummary(R.string.txtShowLTRLayout);
        // Returning true accepts the change so the preference stores it.
        return true;
    }
}
