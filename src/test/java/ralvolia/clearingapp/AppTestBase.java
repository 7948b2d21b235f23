/*
 * Base for the Robolectric tests: it starts the clearing server once per JVM and gives helpers
 * that drive the app the way a user and the host would. Tests start with launch or launchLoggedIn,
 * act through type and click, and then call runServices so queued httpService requests run against
 * the server and their broadcasts reach the screens. waitFor covers work that other threads post
 * to the main looper, and replies gathers broadcast results by command.
 */
package ralvolia.clearingapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import clearingserver.ClearingServer;
import ralvolia.clearingapp.communication.NotificationReceiver;
import ralvolia.clearingapp.communication.httpService;
import ralvolia.clearingapp.ui.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in clearing server once, and does the host's steps that Robolectric skips. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ClearingServer server;
    protected static Activity splash;

    @BeforeClass
    public static void startServer() throws IOException {
        // Started once per JVM: later test classes find server set and reuse it, so deals recorded
        // by earlier tests stay in server.deals().
        if (server == null) {
            try {
                server = ClearingServer.start(18765, "stubs/clearing-server/terminals.txt");
            } catch (BindException alreadyRunning) {
                // The port is already bound; server stays null and the next class's @BeforeClass
                // tries the start again.
                server = null;
            }
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs each recorded httpService request on the service's own thread, then its broadcasts. */
    protected static void runServices() {
        // Idle first so work that a click posted to the main looper has started its services
        // before the queue is read.
        idle();
        Intent intent;
        // getNextStartedService removes each intent it returns, so each request runs once;
        // services started while handling one are taken by the same loop.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Started services of other classes are taken off the queue but not run.
            if (httpService.class.getName().equals(intent.getComponent().getClassName())) {
                httpService service = Robolectric.buildService(httpService.class, intent).create().startCommand(0, 1).get();
                // The intent goes to the service's own worker looper, read from the private
                // mServiceLooper field; idling that looper runs the request before control
                // returns.
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
            // The main looper then delivers the broadcasts the request sent, and any services they
            // start join the queue.
            idle();
        }
    }

    /** Collects from now on the replies that the app's services broadcast under one command. */
    protected static List<String> replies(int command) {
        // Returned empty and filled later as matching broadcasts arrive, so read it after
        // runServices; the receiver stays registered for the rest of the test.
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter("CLEARINGAPP.BROADCAST");
        // With the category added, broadcasts that carry CATEGORY_DEFAULT still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new NotificationReceiver((status, replied, result) -> {
            if (replied == command) got.add(result);
        }), filter);
        return got;
    }

    /** Waits for work that other threads post to the main looper (loaders, the card reader). */
    protected static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; it returns without failing on timeout, so
        // callers assert the state afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Starts the app from its launcher entry and lets the splash open the home screen. */
    protected static HomeActivity launch() throws Exception {
        // The launcher activity is looked up by class name from the package's launch intent, so
        // the test never names the splash class.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        idleFor(2100); // the splash's 20 steps of 100 ms, then its exit step
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /** Launches the app and logs in through its login dialog. */
    protected static HomeActivity launchLoggedIn() throws Exception {
        HomeActivity home = launch();
        // The login dialog is found by the tag LoginDialogTag, so the home screen must be showing
        // it right after launch.
        View form = home.getSupportFragmentManager().findFragmentByTag("LoginDialogTag").getView();
        type(form, R.id.nameText, "demo");
        type(form, R.id.passwordText, "demo123");
        type(form, R.id.termText, "1234567");
        click(form, R.id.submitButton);
        // Sends the login request and delivers its answer before returning.
        runServices();
        return home;
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idled so the work the click posts, such as fragment changes, is done when click returns.
        idle();
    }
}
