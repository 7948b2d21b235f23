/*
 * Covers filling step 1 from a card, either swiped on the audio reader, which is plugged in and
 * out through headset-plug broadcasts, or sent as a track by the key device broadcast. Either way
 * the app starts a lookup request with the track. The answer fills and locks the card fields or,
 * on a refusal, shows the error and clears them. Each test records the threads alive at its start
 * and afterwards requires every new thread from the media package to end, so tests must leave the
 * clearing screen or unplug the reader.
 */
package ralvolia.clearingapp.ui;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

import card.reader.audio.sdk.CardReaderSdk;
import ralvolia.clearingapp.AppTestBase;
import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CardLookupTest extends AppTestBase {

    private static final String TRACK2 = ";4580000000000000=3012101?";

    static void plug(int state) {
        // ACTION_HEADSET_PLUG extras: state 1 plugs and 0 unplugs, and microphone 1 reports a
        // headset with a microphone.
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
        // Idled so the app's receiver has run when plug returns.
        idle();
    }

    static void freshProcess() {
        threadsBefore = Thread.getAllStackTraces().keySet();
    }

    private static Set<Thread> threadsBefore;

    @Before
    public void newProcess() {
        freshProcess();
    }

    @After
    public void readerThreadsEnd() throws InterruptedException {
        assertReaderThreadsEnd();
    }

    /** The reader threads this test started end once the screen is left or the reader unplugged. */
    static void assertReaderThreadsEnd() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads of classes under the media package that were not alive before the test
            // are checked.
            if (t.getClass().getName().startsWith("ralvolia.clearingapp.media.") && !threadsBefore.contains(t)) {
                // Each such thread gets up to 3 s to end.
                t.join(3000);
                assertFalse(t + " still runs", t.isAlive());
            }
        }
    }

    private static void keyDevice(String track2) {
        // The track rides in the HWKeyEvent extra; runServices then runs the lookup it starts.
        app().sendBroadcast(new Intent("com.uplicali.ykey").addCategory(Intent.CATEGORY_DEFAULT).putExtra("HWKeyEvent", track2));
        runServices();
    }

    private static View openClearing(HomeActivity home) {
        click(home.findViewById(R.id.homeFragment), R.id.clearingButton);
        return home.getSupportFragmentManager().findFragmentByTag("ClearingFragment").getView();
    }

    /**
     * Locked means both fields are disabled, and unlocked means both are editable.
     */
    private static void assertCard(View v, String number, String validity, boolean locked) {
        assertEquals(number, text(v, R.id.cardNumberID));
        assertEquals(validity, text(v, R.id.cardValidityID));
        assertEquals(!locked, v.findViewById(R.id.cardNumberID).isEnabled());
        assertEquals(!locked, v.findViewById(R.id.cardValidityID).isEnabled());
    }

    /** Plugs the reader in, waits for the ready mark on the card title, and swipes a card. */
    private static void plugAndSwipe(View v, String title) throws InterruptedException {
        plug(1);
        // Waits up to about 5 s for the ready mark to appear on the title before the swipe is
        // presented.
        waitFor(() -> text(v, R.id.clearingTitle1).startsWith("\u21de"));
        assertEquals("\u21de " + title, text(v, R.id.clearingTitle1));
        // Presents three track strings to the SDK; the lookup is later checked to carry the second
        // one, TRACK2.
        CardReaderSdk.getInstance().presentSwipe("%B4580000000000000^CARD/TEST^3012101?", TRACK2, ";011234567890?");
        // The swipe is read on a reader thread, so the start of the lookup service is polled for.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
    }

    @Test
    public void swipeIsLookedUpFillsAndLocksCardAndUnplugClearsMark() throws Exception {
        HomeActivity home = launchLoggedIn();
        View v = openClearing(home);
        String title = home.getString(R.string.txtCustomerCard);
        // Before the reader is plugged in, the title starts with a space where the mark goes.
        assertEquals(" " + title, text(v, R.id.clearingTitle1));

        plugAndSwipe(v, title);
        Intent lookup = shadowOf(app()).peekNextStartedService();
        assertEquals(80, lookup.getIntExtra("commandsCodes", 0));
        assertEquals(TRACK2, lookup.getStringExtra("cardTrack2"));
        runServices();
        // The server answers the number padded to 19 digits; the leading zeros are dropped.
        assertCard(v, "4580-0000-0000-0000", "12/30", true);

        // The reader waits for the next swipe, ready mark back on; unplugging takes it off.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                t.getClass().getSimpleName().equals("CardSwipeThread") && t.getState() == Thread.State.TIMED_WAITING));
        // The mark is back once the swipe thread waits for the next card.
        assertEquals("\u21de " + title, text(v, R.id.clearingTitle1));
        plug(0);
        assertEquals(" " + title, text(v, R.id.clearingTitle1));

        // CVV and ID are no longer demanded: step 2 opens without them.
        click(v, R.id.submitClearingButtonID);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("ClearingFragment2"));
    }

    @Test
    public void homeBuiltAgainAfterSettingsUpStillReadsSwipes() throws Exception {
        HomeActivity old = launchLoggedIn();
        // The settings menu item starts SystemSettingsActivity, and its up button leads to a new
        // HomeActivity.
        shadowOf(old).clickMenuItem(R.id.settings_system);
        SystemSettingsActivity settings =
                Robolectric.buildActivity(SystemSettingsActivity.class, shadowOf(old).getNextStartedActivity()).setup().get();
        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(old);
        host.callActivityOnStop(old);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(settings).getNextStartedActivity();
        // The old home is destroyed before the new one is built; swipes must then reach the new
        // home's clearing screen.
        host.callActivityOnDestroy(old);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, up).setup().get();

        View v = openClearing(home);
        plugAndSwipe(v, home.getString(R.string.txtCustomerCard));
        runServices();
        assertCard(v, "4580-0000-0000-0000", "12/30", true);
        // Unplugging lets the reader threads end before the after-test check.
        plug(0);
    }

    @Test
    public void keyDeviceCardLocksAndRefusedCardShowsErrorAndUnlocks() throws Exception {
        HomeActivity home = launchLoggedIn();
        View v = openClearing(home);
        // A track from the key device locks the card with no reader plugged in.
        keyDevice(TRACK2);
        assertCard(v, "4580-0000-0000-0000", "12/30", true);

        // The second track is refused, with E033 in the dialog title.
        keyDevice(";4580000000000001=3012101?");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(error).getTitle().toString().endsWith("(E033)"));
        // The message joins the request error text and the code's text with a newline.
        assertEquals(home.getString(R.string.errorShvIntr99Req) + "\n" + home.getString(R.string.E033),
                ((TextView) error.findViewById(R.id.msgText)).getText().toString());
        // The refusal clears the card track held in the data warehouse as well as the fields.
        assertEquals("", ClearingApp.getInstance().getDataWarehouse().getCardTrack());
        assertCard(v, "", "", false);
        // Leaves the clearing screen before the thread check that runs after the test.
        home.onBackPressed();
        idle();
    }

    @Test
    public void settingsShowReaderVersionOnceReady() throws Exception {
        // Not logged in; only the settings screen is used.
        HomeActivity home = launch();
        shadowOf(home).clickMenuItem(R.id.settings_system);
        ActivityController<SystemSettingsActivity> screen =
                Robolectric.buildActivity(SystemSettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        PreferenceFragment prefs = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
        Preference reader = prefs.findPreference(home.getString(R.string.prefReaderName));
        // With no reader plugged in, the summary shows the not-connected text.
        assertEquals(home.getString(R.string.notConnected), reader.getSummary());

        plug(1);
        String version = CardReaderSdk.getInstance().getVersion(0);
        // The summary changes to the SDK's version only after the reader reports ready on another
        // thread, hence the wait.
        waitFor(() -> version.equals(String.valueOf(reader.getSummary())));
        assertEquals(version, reader.getSummary());
        // Pausing and stopping the settings screen, then unplugging, let the reader threads end.
        screen.pause().stop();
        plug(0);
    }
}
