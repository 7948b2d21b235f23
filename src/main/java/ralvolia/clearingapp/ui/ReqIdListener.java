package ralvolia.clearingapp.ui;

import android.preference.Preference;

import ralvolia.clearingapp.R;

/**
 * The preference change listener for the Request ID.</p>
 * This class sets the preference screen summary according to the new added value
 *
 */
class ReqIdListener implements Preference.OnPreferenceChangeListener  {

    final SystemPreferenceFragment f;

    ReqIdListener(SystemPreferenceFragment owner) {
        f = owner;
    }

    /**
     * Call back method to Set "Request ID" Value</p>
     *
     * @param newValue   - The new value given by the user.</p>
     *                       Parameter and Return Value for standard Android api
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // newValue must be a non-null Boolean, as sent by a two-state preference. Any other value
        // makes the cast throw before the summary is set.
        if ((boolean)newValue)
            preference.setSummary(R.string.txtReqIDDescPos);
        else
            preference.setSummary(R.string.txtReqIDDescNeg);
        // Returning true accepts the change so the preference stores it.
        return true;
    }
}
