/*
 * Robolectric tests of the path from launch to the home screen. They cover the splash filling its
 * progress bar and handing over to the home activity, and the home menu, custom action bar and
 * login dialog. They also cover the removal of history rows older than the KeepLastDealsDays
 * setting, returning home from inside a clearing, and the communication-error dialog when no
 * network is active. Each test sets up its state through the content resolver, the connectivity
 * shadow or the UI, and drives the app with the base class helpers. It then checks views, fragment
 * tags, the history provider and the session held by LocalDataWarehouse.
 */
package ralvolia.clearingapp.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ralvolia.clearingapp.AppTestBase;
import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.data.HistoryContract;
import ralvolia.clearingapp.data.LocalDataWarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    /**
     * Inserts one history row through the content provider, dated daysAgo days before now as
     * yyyy-MM-dd HH:mm:ss text with US digits. The arithmetic runs in long, as 60 days is already
     * 5,184,000,000 ms, past the int range.
     */
    private static void storeDeal(long daysAgo, double amount) {
        ContentValues values = new ContentValues();
        values.put("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000)));
        values.put("CardNumber", "1234");
        values.put("Amount", amount);
        values.put("Currency", 0);
        values.put("PaymentType", 0);
        app().getContentResolver().insert(HistoryContract.HISTORY_URI, values);
    }

    @Test
    public void launcherFillsSplashThenHomeAsksForLoginAndPurgesOldDeals() throws Exception {
        int keepDays = app().getResources().getInteger(R.integer.KeepLastDealsDays);
        // One row lies 30 days beyond the keep window and one is a day old, so the purge check at
        // the end can tell them apart by amount: only the 20.0 row may survive launch.
        storeDeal(keepDays + 30, 10.0);
        storeDeal(1, 20.0);

        HomeActivity home = launch();

        // A full progress bar together with a finishing splash shows that the splash ran to its
        // end before home took over.
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.welcomeProgressBar)).getProgress());
        assertTrue(splash.isFinishing());
        View menu = home.findViewById(R.id.homeFragment);
        for (int id : new int[]{R.id.clearingButton, R.id.historyButton, R.id.helpButton, R.id.phonesButton}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        // Before login, the custom action bar title shows the txtLoginName text and the login
        // dialog is present under the LoginDialogTag tag.
        View bar = home.getActionBar().getCustomView();
        assertNotNull(bar.findViewById(R.id.ActionBarImage));
        assertEquals(home.getString(R.string.txtLoginName), ((TextView) bar.findViewById(R.id.loginNameTitle)).getText());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("LoginDialogTag"));

        // Only the one-day-old row is left, so the older row was deleted during start-up.
        Cursor left = app().getContentResolver().query(HistoryContract.HISTORY_URI, new String[]{"Amount"}, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals(20.0, left.getDouble(0), 0.001);
    }

    @Test
    public void splashLeftBeforeItEndsOpensNothing() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The splash goes through its whole lifecycle and is destroyed before the 5000 ms idle, so
        // no activity may start afterwards: leaving the splash early cancels the hand-over to
        // home.
        Robolectric.buildActivity(WelcomeSplash.class, launcher).setup().pause().stop().destroy();
        idleFor(5000);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void actionBarImageBringsHomeBackAndClearsTheDeal() throws Exception {
        HomeActivity home = launch();
        click(home.findViewById(R.id.homeFragment), R.id.clearingButton);
        View step1 = home.getSupportFragmentManager().findFragmentByTag("ClearingFragment").getView();
        // Step one of the clearing gets a card, validity, CVV and user ID. Submitting moves to
        // ClearingFragment2 and puts the card in the session grouped as 4580-0000-0000-0000.
        type(step1, R.id.cardNumberID, "4580000000000000");
        type(step1, R.id.cardValidityID, "1230");
        type(step1, R.id.cardCVVID, "123");
        type(step1, R.id.userID, "123456789");
        click(step1, R.id.submitClearingButtonID);
        LocalDataWarehouse session = ClearingApp.getInstance().getDataWarehouse();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("ClearingFragment2"));
        assertEquals("4580-0000-0000-0000", session.getCardNumber());

        // Tapping the action bar image must pop both clearing fragments, show the home menu again
        // and reset the session to an empty card number and terminal mode 1.
        home.getActionBar().getCustomView().findViewById(R.id.ActionBarImage).performClick();
        idle();

        assertNull(home.getSupportFragmentManager().findFragmentByTag("ClearingFragment2"));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("ClearingFragment"));
        assertNotNull(home.findViewById(R.id.clearingButton));
        assertEquals("", session.getCardNumber());
        assertEquals(1, session.getTerminalMode());
    }

    @Test
    public void offlineShowsCommunicationErrorWhoseButtonExits() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app counts as offline, so launch must raise the
        // communicationErrorTitle dialog, and its positive button finishes the home activity.
        shadowOf(cm).setActiveNetworkInfo(null);

        HomeActivity home = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.communicationErrorTitle), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }
}
