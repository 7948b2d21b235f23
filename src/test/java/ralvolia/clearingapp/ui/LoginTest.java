/*
 * Covers login and logout through the options menu and login dialog, local input checks, a refusal
 * from the server, and logging out after the activity stays stopped too long. Session state is
 * read from the app's LocalDataWarehouse and compared with the action bar's custom view and the
 * menu title. submit fills the dialog and clears recorded alert dialogs first, so
 * assertErrorDialog sees only the dialog that submit caused.
 */
package ralvolia.clearingapp.ui;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import ralvolia.clearingapp.AppTestBase;
import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.data.LocalDataWarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * Builds a fresh menu and runs both create and prepare, so the login item's title reflects the
     * session at the time of the call.
     */
    private static String menuLoginTitle(HomeActivity home) {
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.settings_login).getTitle().toString();
    }

    @Test
    public void goodLoginKeepsSessionShowsNamesFetchesSuppliersAndLogoutClearsIt() throws Exception {
        HomeActivity home = launchLoggedIn();

        LocalDataWarehouse session = ClearingApp.getInstance().getDataWarehouse();
        assertTrue(session.isLoggedIn());
        assertFalse(session.getClearingEnabled());
        assertEquals("1234567", session.getLastTerm());
        // Supplier numbers fetched after login are looked up by key; key "2" gives "0234567".
        assertEquals("0234567", session.getSupplierNumber("2"));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("LoginDialogTag"));
        View bar = home.getActionBar().getCustomView();
        assertEquals("User : demo", ((TextView) bar.findViewById(R.id.loginNameTitle)).getText().toString());
        assertEquals("Terminal name : Demo Shop", ((TextView) bar.findViewById(R.id.termTitle)).getText().toString());
        assertEquals(home.getString(R.string.settings_logout), menuLoginTitle(home));

        // While logged in, the same menu item logs out, clearing the name and resetting the bar
        // text and the menu title.
        shadowOf(home).clickMenuItem(R.id.settings_login);

        assertFalse(session.isLoggedIn());
        assertEquals("", session.getLoginName());
        assertEquals(home.getString(R.string.txtLoginName), ((TextView) bar.findViewById(R.id.loginNameTitle)).getText().toString());
        assertEquals(home.getString(R.string.settings_login), menuLoginTitle(home));

        // Entries for code 900 are collected from here on. After logging in again as a different
        // user the list holds exactly one, and the bar shows the new terminal name.
        List<String> supplierReplies = replies(900);
        shadowOf(home).clickMenuItem(R.id.settings_login);
        idle();
        submit(home, "cafe", "cafe2024", "7654321");
        runServices();
        assertEquals(1, supplierReplies.size());
        assertEquals("Terminal name : Corner Cafe", ((TextView) bar.findViewById(R.id.termTitle)).getText().toString());
    }

    private static View submit(HomeActivity home, String name, String password, String term) {
        View form = home.getSupportFragmentManager().findFragmentByTag("LoginDialogTag").getView();
        type(form, R.id.nameText, name);
        type(form, R.id.passwordText, password);
        type(form, R.id.termText, term);
        // Clearing the recorded dialogs stops a dialog from an earlier attempt from satisfying the
        // next assertion.
        ShadowAlertDialog.reset();
        click(form, R.id.submitButton);
        return form;
    }

    private static void assertErrorDialog(String title, String text) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Only the ends of the title are trimmed, so the inner spacing still tells the local
        // "Error (E501)" apart from the server's "Error   (E501)".
        assertEquals(title, shadowOf(alert).getTitle().toString().trim());
        assertEquals(text, ((TextView) shadowOf(alert).getView().findViewById(R.id.msgText)).getText().toString());
    }

    @Test
    public void invalidInputShowsE501AndSendsNothing() throws Exception {
        HomeActivity home = launch();
        runServices();
        // Each row either leaves one field empty or puts a space, angle bracket, backslash,
        // backtick, double quote or non-ASCII letter into the password. All are rejected locally
        // with E501, no service starts, and the button stays enabled.
        String[][] inputs = {{"", "demo123", "1234567"}, {"demo", "", "1234567"}, {"demo", "demo123", ""},
                {"demo", "demo 123", "1234567"}, {"demo", "demo<123", "1234567"}, {"demo", "demo>123", "1234567"},
                {"demo", "demo\\123", "1234567"}, {"demo", "demo`123", "1234567"}, {"demo", "demo\"123", "1234567"},
                {"demo", "dém0123", "1234567"}};
        for (String[] input : inputs) {
            View form = submit(home, input[0], input[1], input[2]);
            assertErrorDialog("Error (E501)", home.getString(R.string.E501));
            assertNull(shadowOf(app()).getNextStartedService());
            assertTrue(form.findViewById(R.id.submitButton).isEnabled());
        }
    }

    @Test
    public void refusedLoginEnablesFormAgainAndShowsServerError() throws Exception {
        HomeActivity home = launch();
        // A password containing # and ! passes the local check, so the form disables the button
        // and shows progress until the service result arrives.
        View form = submit(home, "demo", "wrong#pw!", "1234567");
        assertFalse(form.findViewById(R.id.submitButton).isEnabled());
        assertEquals(View.VISIBLE, form.findViewById(R.id.submitProgressBar).getVisibility());

        runServices();

        // After the refusal the form can be used again and the session stays logged out.
        assertTrue(form.findViewById(R.id.submitButton).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.submitProgressBar).getVisibility());
        assertFalse(ClearingApp.getInstance().getDataWarehouse().isLoggedIn());
        assertErrorDialog("Error   (E501)", home.getString(R.string.E501));
    }

    /**
     * Stops the activity, advances the main looper clock by the given time, then restarts it and
     * drains the queued work, as if the app had sat in the background.
     */
    private static void sleepAndComeBack(HomeActivity home, long millis) {
        home.onStop();
        idleFor(millis);
        home.onStart();
        idle();
    }

    @Test
    @Config(instrumentedPackages = "ralvolia.clearingapp")
    public void comingBackAfterMaxSleepLogsOutAndAsksLogin() throws Exception {
        HomeActivity home = launchLoggedIn();
        LocalDataWarehouse session = ClearingApp.getInstance().getDataWarehouse();
        // The limit resource is in seconds, hence the factor of 1000 for idleFor.
        int maxSleep = home.getResources().getInteger(R.integer.MaxLoginTimeDuringSleep);

        // Coming back 5 s before the limit keeps the session. Coming back 1 s after it logs out
        // and opens the login dialog prefilled with the last terminal number.
        sleepAndComeBack(home, maxSleep * 1000L - 5000);
        assertTrue(session.isLoggedIn());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("LoginDialogTag"));

        sleepAndComeBack(home, maxSleep * 1000L + 1000);
        assertFalse(session.isLoggedIn());
        View form = home.getSupportFragmentManager().findFragmentByTag("LoginDialogTag").getView();
        assertEquals("1234567", ((TextView) form.findViewById(R.id.termText)).getText().toString());
    }
}
