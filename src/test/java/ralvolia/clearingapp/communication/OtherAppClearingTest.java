/*
 * Tests the path where another app asks for a payment through an implicit intent that carries a
 * track, an amount and a title. The app resolves the intent to an activity, that activity starts
 * HomeActivity, and the card lookup fills step 1; the test then walks the three clearing screens.
 * After payment the app sends one broadcast with a status, the amount and a receipt, stores the
 * deal in history and finishes both activities.
 */
package ralvolia.clearingapp.communication;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.view.View;


import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import ralvolia.clearingapp.AppTestBase;
import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.data.HistoryContract;
import ralvolia.clearingapp.ui.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtherAppClearingTest extends AppTestBase {

    /** Logs in, then the app goes to the background and another app sends its request. */
    private static Activity request(String amount, String track) throws Exception {
        HomeActivity first = launchLoggedIn();
        // Pause and stop put the logged-in home in the background, as when the other app comes to
        // the front.
        new Instrumentation().callActivityOnPause(first);
        new Instrumentation().callActivityOnStop(first);
        return send(amount, track);
    }

    private static Activity send(String amount, String track) throws Exception {
        // The track goes in EXTRA_UID and the title in EXTRA_TITLE; the title later shows
        // lowercased in the details field, Order 77 as order 77.
        Intent intent = new Intent("com.ralvolia.clearing.execute").setType("text/plain")
                .putExtra(Intent.EXTRA_UID, track).putExtra(Intent.EXTRA_TITLE, "Order 77");
        // A null amount leaves EXTRA_TEXT out, which the second test uses to show that such a
        // request starts no HomeActivity.
        if (amount != null) intent.putExtra(Intent.EXTRA_TEXT, amount);
        // The receiving activity is resolved from the manifest the way the host would do it, so
        // the test does not name it.
        ActivityInfo target = app().getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(target.packageName, target.name);
        return Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Takes HomeActivity as StartHomeTask starts it, lets the card lookup run, pays what is shown. */
    private static HomeActivity payShown(Activity starter, String card, String amount) throws Exception {
        // HomeActivity is started from another thread, so its start is polled for rather than read
        // at once.
        waitFor(() -> shadowOf(starter).peekNextStartedActivity() != null);
        Intent next = shadowOf(starter).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Runs the card lookup the request triggered, which fills step 1.
        runServices();
        View s1 = home.getSupportFragmentManager().findFragmentByTag("ClearingFragment").getView();
        assertEquals(card + "|12/30|order 77", text(s1, R.id.cardNumberID) + "|" + text(s1, R.id.cardValidityID) + "|" + text(s1, R.id.detailsID));
        click(s1, R.id.submitClearingButtonID);
        View s2 = home.getSupportFragmentManager().findFragmentByTag("ClearingFragment2").getView();
        // The amount shows as parsed, e.g. 125.50 as 125.5 and 80 as 80.0.
        assertEquals(amount, text(s2, R.id.amountID));
        click(s2, R.id.submitClearingButton2ID);
        click(home.getSupportFragmentManager().findFragmentByTag("ClearingFragmentTotal").getView(), R.id.submitClearingButtonTotal);
        runServices();
        return home;
    }

    private static Intent result() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Exactly one result broadcast per test; a second payment or a retry would fail this
        // check.
        assertEquals(1, sent.size());
        assertEquals("com.uplicali.credit.clearing", sent.get(0).getAction());
        return sent.get(0);
    }

    @Test
    public void otherAppsRequestIsPaidStoredAnsweredWith1010AndClosed() throws Exception {
        Activity starter = request("125.50", ";4580000000000000=3012101?");

        HomeActivity home = payShown(starter, "4580-0000-0000-0000", "125.5");
        // The requesting activity is finishing by the time the payment is done.
        assertTrue(starter.isFinishing());

        // The server's deal list is shared by all tests, so only its last entry belongs to this
        // one.
        Map<String, String> deal = server.deals().get(server.deals().size() - 1);
        // total is in cents, so 125.50 becomes 12550; parmx carries the lowercased title.
        assertEquals(";4580000000000000=3012101?|12550|1|order 77",
                deal.get("creditCard") + "|" + deal.get("total") + "|" + deal.get("currency") + "|" + deal.get("parmx"));
        Intent result = result();
        // 1010 marks success here and 1011 marks the refusal in the next test.
        assertEquals(1010, result.getIntExtra("com.uplicali.credit.clearing.result.status", 0));
        assertEquals("125.5", result.getStringExtra("com.uplicali.credit.clearing.payment"));
        String receipt = result.getStringExtra("com.uplicali.credit.clearing.result");
        assertTrue(receipt, receipt.contains("Confirmation number: " + deal.get("confirmation")));
        assertTrue(receipt, receipt.contains("Transaction type: Magnetic"));
        // The history row keeps the amount as a decimal, 125.5, not in cents.
        Cursor stored = app().getContentResolver().query(HistoryContract.HISTORY_URI, new String[]{"Amount"}, null, null, null);
        assertTrue(stored.moveToFirst());
        assertEquals(125.5, stored.getDouble(0), 0.001);
        assertTrue(home.isFinishing());
        // Once the answer is sent, clearing is switched off in the data warehouse.
        assertFalse(ClearingApp.getInstance().getDataWarehouse().getClearingEnabled());
    }

    @Test
    public void refusedDealAnswers1011AndRequestWithoutAmountStartsNothing() throws Exception {
        // A request with no amount; its activity must start no HomeActivity, which is checked at
        // the end.
        Activity empty = request(null, ";4580000000000000=3012101?");
        // Luhn-valid, but no card company serves it: the server refuses the debit (033).
        HomeActivity home = payShown(send("80", ";1000000000000008=3012101?"), "1000-0000-0000-0008", "80.0");

        assertEquals(1011, result().getIntExtra("com.uplicali.credit.clearing.result.status", 0));
        assertTrue(home.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }
}
