/*
 * Drives the help screen, the phone-list screen and the about dialog of HomeActivity under
 * Robolectric. Each screen is opened from a button in the home fragment and found by its fragment
 * tag. Its buttons are checked by popping the next intent the activity started. The no-dialler
 * helper must run last in a test, because it makes Robolectric refuse intents that no activity
 * resolves, which changes what later clicks produce.
 */
package ralvolia.clearingapp.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ralvolia.clearingapp.AppTestBase;
import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class HelpScreensTest extends AppTestBase {

    /**
     * Clicks a button inside the home fragment and returns the view of the fragment added under
     * the given tag. It assumes the click adds that fragment at once; otherwise findFragmentByTag
     * returns null and getView throws.
     */
    private static View open(HomeActivity home, int button, String tag) {
        click(home.findViewById(R.id.homeFragment), button);
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Each call takes one intent off the shadow's started-activity queue, so consecutive calls
     * check consecutive clicks in the same order.
     */
    private static void assertStarted(HomeActivity home, View screen, int button, String action, String uri) {
        click(screen, button);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(uri, started.getDataString());
    }

    private static void assertNoDiallerToastThenExitsHome(HomeActivity home, View screen, int call, int exit, String tag) {
        // With activity checking on, a call intent that nothing resolves is refused. The screen
        // then falls back to the no-phone toast, and no intent is left queued.
        shadowOf(app()).checkActivities(true);
        click(screen, call);
        assertEquals(home.getString(R.string.noPhoneOption), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // Exiting removes the screen's fragment, brings the home buttons back and returns the
        // stored terminal mode to 1.
        click(screen, exit);
        assertNull(home.getSupportFragmentManager().findFragmentByTag(tag));
        assertNotNull(home.findViewById(R.id.clearingButton));
        assertEquals(1, ClearingApp.getInstance().getDataWarehouse().getTerminalMode());
    }

    @Test
    public void helpCallsSupportOpensHelpPageAndWebSiteThenToastWithoutDiallerAndExitsHome() throws Exception {
        HomeActivity home = launch();
        View help = open(home, R.id.helpButton, "HelpFragment");
        // While help is open the stored terminal mode is 4, and the exit helper later expects 1
        // again.
        assertEquals(4, ClearingApp.getInstance().getDataWarehouse().getTerminalMode());

        assertStarted(home, help, R.id.phoneRalvolia, Intent.ACTION_CALL, "tel:031234567");
        assertStarted(home, help, R.id.helpOpenPage, Intent.ACTION_VIEW, "http://support.acmepay.example/");
        assertStarted(home, help, R.id.openWebSite, Intent.ACTION_VIEW, "http://www.acmepay.example/");
        assertNoDiallerToastThenExitsHome(home, help, R.id.phoneRalvolia, R.id.exitHelp, "HelpFragment");
    }

    @Test
    public void phonesCallsEachCardCompanyThenToastWithoutDiallerAndExitsHome() throws Exception {
        HomeActivity home = launch();
        View phones = open(home, R.id.phonesButton, "PhonesFragment");
        // The phone list sets its own terminal mode, 5, which is also reset to 1 on exit.
        assertEquals(5, ClearingApp.getInstance().getDataWarehouse().getTerminalMode());

        assertStarted(home, phones, R.id.phoneIconIsracard, Intent.ACTION_CALL, "tel:036364777");
        assertStarted(home, phones, R.id.phoneIconVisaCal, Intent.ACTION_CALL, "tel:035726600");
        assertStarted(home, phones, R.id.phoneIconLeomiCard, Intent.ACTION_CALL, "tel:039555000");
        assertNoDiallerToastThenExitsHome(home, phones, R.id.phoneIconLeomiCard, R.id.exitPhones, "PhonesFragment");
    }

    @Test
    public void aboutFromMenuShowsManifestNameVersionAndIcon() throws Exception {
        HomeActivity home = launch();
        shadowOf(home).clickMenuItem(R.id.settings_about);

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The about dialog takes its title, name and version from resources, and its icon is the
        // launcher drawable.
        assertEquals("About", shadowOf(about).getTitle());
        View view = shadowOf(about).getView();
        assertEquals("Clearing", ((TextView) view.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Version : 1.0", ((TextView) view.findViewById(R.id.about_version)).getText().toString());
        assertEquals(R.drawable.ic_launcher, shadowOf(about).getIconId());
    }
}
