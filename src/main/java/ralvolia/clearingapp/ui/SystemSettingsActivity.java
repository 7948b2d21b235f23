/*
 * Settings screen that fills its whole content area with SystemPreferenceFragment and gives the
 * action bar an Up button that navigates to the parent activity.
 */
package ralvolia.clearingapp.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import ralvolia.clearingapp.R;
import ralvolia.clearingapp.log.FormatUtils;

public class SystemSettingsActivity extends PreferenceActivity {



    /**
     * getActionBar exists from API 11 (HONEYCOMB); the null check covers themes without an action
     * bar.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {

        if (getActionBar() != null) { // Show the Up button in the action bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setTitle(R.string.settings_system);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FormatUtils.log(false, "SystemSettingsActivity", "onCreate");

        SystemPreferenceFragment systemSettingsFragment = new SystemPreferenceFragment();
        // Replacing android.R.id.content makes the fragment fill the activity's root content view.
        getFragmentManager().beginTransaction().replace(android.R.id.content,systemSettingsFragment).commit();

        setupActionBar();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up button's id; navigateUpFromSameTask needs a parent activity
        // declared for this activity.
        if (item.getItemId() == android.R.id.home) {
            android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
