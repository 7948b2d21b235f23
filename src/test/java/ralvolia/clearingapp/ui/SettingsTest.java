/*
 * Opens the system settings from the home menu and checks three things: the preference screen
 * shows the session and reader status, up navigation returns home, and changed preferences reach
 * shared preferences and the clearing screen. openSettings builds the started
 * SystemSettingsActivity itself, since Robolectric only records the intent. It keeps the activity
 * in a static field that the up-navigation check reads. tap clicks a preference through its list
 * position, so the preference's own click handling runs.
 */
package ralvolia.clearingapp.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ralvolia.clearingapp.AppTestBase;
import ralvolia.clearingapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * Holds the settings activity built most recently; each openSettings call replaces it.
     */
    private static SystemSettingsActivity settings;

    private static PreferenceFragment openSettings(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.settings_system);
        Intent started = shadowOf(home).getNextStartedActivity();
        // Robolectric does not launch the recorded intent, so the activity is built from it and
        // taken through create, start and resume by setup.
        settings = Robolectric.buildActivity(SystemSettingsActivity.class, started).setup().get();
        idle();
        // The preferences fragment is hosted in the activity's content container, so it is looked
        // up there.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference pref(PreferenceFragment screen, int key) {
        return screen.findPreference(app().getString(key));
    }

    private static String summary(PreferenceFragment screen, int key) {
        return pref(screen, key).getSummary().toString();
    }

    private static void tap(PreferenceFragment screen, int key) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        ListAdapter items = screen.getPreferenceScreen().getRootAdapter();
        // Matches the preference by identity against the root adapter. If the key is missing,
        // nothing is clicked and no dialog appears.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == pref(screen, key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    @Test
    public void settingsShowAccountAndReaderLinesAndUpGoesHome() throws Exception {
        HomeActivity home = launchLoggedIn();
        PreferenceFragment screen = openSettings(home);

        assertEquals("demo", summary(screen, R.string.prefUserName));
        assertEquals("1234567", summary(screen, R.string.prefTermNumber));
        assertEquals("Demo Shop", summary(screen, R.string.prefTermName));
        // In the test environment the reader line shows "Not connected".
        assertEquals("Not connected", summary(screen, R.string.prefReaderName));

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // After logout, the account lines on a freshly built settings screen fall back to "Not
        // connected".
        shadowOf(home).clickMenuItem(R.id.settings_login);
        screen = openSettings(home);
        assertEquals("Not connected", summary(screen, R.string.prefUserName));
        assertEquals("Not connected", summary(screen, R.string.prefTermNumber));
    }

    @Test
    public void pickedNumberAndSwitchesAreStoredAndSeenByClearingScreen() throws Exception {
        HomeActivity home = launchLoggedIn();
        PreferenceFragment screen = openSettings(home);
        assertEquals("Maximum installments : 12", pref(screen, R.string.maxPayment).getTitle().toString());

        tap(screen, R.string.maxPayment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        // The installment picker runs from 2 to 36 and starts at the stored 12. Choosing 20 and
        // confirming updates both the title and the int stored under maxPayment.
        assertEquals(2, picker.getMinValue());
        assertEquals(36, picker.getMaxValue());
        assertEquals(12, picker.getValue());
        picker.setValue(20);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Maximum installments : 20", pref(screen, R.string.maxPayment).getTitle().toString());
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(app()).getInt("maxPayment", 0));

        // Each tap turns a switch from its default on to off, which changes its summary to the
        // negative text.
        tap(screen, R.string.reqCVV);
        tap(screen, R.string.reqID);
        tap(screen, R.string.showClearingSummary);
        assertEquals(app().getString(R.string.txtReqCVVDescNeg), summary(screen, R.string.reqCVV));
        assertEquals(app().getString(R.string.txtReqIDDescNeg), summary(screen, R.string.reqID));
        assertEquals(app().getString(R.string.txtShowClearingSummaryNotShow), summary(screen, R.string.showClearingSummary));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("reqCVV", true));

        click(home.findViewById(R.id.homeFragment), R.id.clearingButton);
        View clearing = home.getSupportFragmentManager().findFragmentByTag("ClearingFragment").getView();
        // With CVV not required, the CVV field is only invisible and keeps its space, while the ID
        // layout and clearingTitle3 are GONE.
        assertEquals(View.INVISIBLE, clearing.findViewById(R.id.cardCVVID).getVisibility());
        assertEquals(View.GONE, clearing.findViewById(R.id.userIDLayout).getVisibility());
        assertEquals(View.GONE, clearing.findViewById(R.id.clearingTitle3).getVisibility());
    }
}
