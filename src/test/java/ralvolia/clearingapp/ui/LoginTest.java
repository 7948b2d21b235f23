package ralvolia.clearingapp.ui;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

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
        assertEquals("0234567", session.getSupplierNumber("2"));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("LoginDialogTag"));
        View bar = home.getActionBar().getCustomView();
        assertEquals("User : demo", ((TextView) bar.findViewById(R.id.loginNameTitle)).getText().toString());
        assertEquals("Terminal name : Demo Shop", ((TextView) bar.findViewById(R.id.termTitle)).getText().toString());
        assertEquals(home.getString(R.string.settings_logout), menuLoginTitle(home));

        shadowOf(home).clickMenuItem(R.id.settings_login);

        assertFalse(session.isLoggedIn());
        assertEquals("", session.getLoginName());
        assertEquals(home.getString(R.string.txtLoginName), ((TextView) bar.findViewById(R.id.loginNameTitle)).getText().toString());
        assertEquals(home.getString(R.string.settings_login), menuLoginTitle(home));
    }
}
