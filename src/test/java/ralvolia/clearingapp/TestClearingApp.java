/*
 * Application subclass for the tests. Robolectric builds a new Application for every test inside
 * one JVM, so before the real onCreate this class resets the singletons and static fields the
 * previous test left and sets the clock. It also makes binding LocalDataWarehouseService return a
 * real service binder. All of this must run before super.onCreate so the app's startup sees a
 * fresh state.
 */
package ralvolia.clearingapp;

import android.content.ComponentName;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import card.reader.audio.sdk.CardReaderSdk;
import ralvolia.clearingapp.data.LocalDataWarehouseService;
import ralvolia.clearingapp.media.CardReader;
import ralvolia.clearingapp.media.YKeyKeyboard;
import ralvolia.clearingapp.ui.DealRefundInfoFragment;

import static org.robolectric.Shadows.shadowOf;

/** The app as the host starts it in a new process, with the steps Robolectric leaves undone. */
public class TestClearingApp extends ClearingApp {

    @Override
    public void onCreate() {
        // The device clock shows today's date (Robolectric's starts in 1970).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // A new process: the app's static state starts empty.
        ReflectionHelpers.setStaticField(LocalDataWarehouseService.class, "warehouse", null);
        // The reader's threads are told to stop before the instance is dropped; once the field is
        // nulled, nothing can reach them.
        if (CardReader.getInstance() != null) {
            CardReader.getInstance().setExitSwipe(true);  // the old process's reader threads end with it
        }
        ReflectionHelpers.setStaticField(CardReader.class, "instance", null);
        ReflectionHelpers.setStaticField(CardReader.class, "readerState", -1);
        ReflectionHelpers.setStaticField(YKeyKeyboard.class, "instance", null);
        ReflectionHelpers.setStaticField(CardReaderSdk.class, "instance", null);
        ReflectionHelpers.setStaticField(DealRefundInfoFragment.class, "instance", null);
        // Dropping LocalBroadcastManager's instance also drops receivers the previous test
        // registered, such as those from replies.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // bindService answers with the real service's binder, as Android would.
        LocalDataWarehouseService service = Robolectric.setupService(LocalDataWarehouseService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, LocalDataWarehouseService.class), service.onBind(null));
        super.onCreate();
    }
}
