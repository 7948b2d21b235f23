/*
 * Robolectric tests of the clearing form on a large landscape screen, set by the
 * sw600dp-w1024dp-h768dp qualifiers, where the form and its summary open in the contentsFragment
 * pane. Each test starts from a fresh process state through CardLookupTest's helpers, and reader
 * threads are checked to have ended afterwards. The form is filled field by field and submitted to
 * the clearing server in the base class's server field. The tests then check that server's
 * recorded deals, the dialogs shown, the stored history row, the last broadcast and the state of
 * the submit button and progress bar.
 */
package ralvolia.clearingapp.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import ralvolia.clearingapp.AppTestBase;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.data.HistoryContract;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "sw600dp-w1024dp-h768dp")
public class TwoPaneClearingTest extends AppTestBase {

    @Before
    public void newProcess() {
        CardLookupTest.freshProcess();
    }

    @After
    public void readerThreadsEnd() throws InterruptedException {
        // This runs after every test, so a reader thread still running when a test ends is caught
        // here even if that test's own asserts passed.
        CardLookupTest.assertReaderThreadsEnd();
    }

    /** Opens the clearing screen in the contents pane and fills it in, field after field. */
    private static View openClearing(HomeActivity home, String validity) {
        click(home.findViewById(R.id.homeFragment), R.id.clearingButton);
        View v = home.getSupportFragmentManager().findFragmentByTag("ClearingFragment").getView();
        // The form's view must be a direct child of the contents pane; in the two-pane layout it
        // opens beside the home menu, not in place of it.
        assertSame(home.findViewById(R.id.contentsFragment), v.getParent());
        String[] fields = {"4580000000000000", validity, "1234", "123456789", "12.5"};
        int[] ids = {R.id.cardNumberID, R.id.cardValidityID, R.id.cardCVVID, R.id.userID, R.id.amountID};
        for (int i = 0; i < ids.length; i++) {
            // Each field gets focus before it is typed into, and the looper is idled after it, so
            // focus and text changes are handled one field at a time in the order a user would
            // make them. Once all five fields are in, the readySignal box must be checked.
            v.findViewById(ids[i]).requestFocus();
            type(v, ids[i], fields[i]);
            idle();
        }
        assertTrue(((CheckBox) v.findViewById(R.id.readySignal)).isChecked());
        return v;
    }

    @Test
    public void directSubmitComesBackAfterErrorThenApprovedDealIsStoredAndReceipted() throws Exception {
        HomeActivity home = launchLoggedIn();
        // With the summary preference off, submit goes straight to the server rather than through
        // ClearingFragmentTotal.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(home.getString(R.string.showClearingSummary), false).commit();
        int before = server.deals().size();
        // Validity 1215, read as MMYY, is December 2015, a month already past, so the first submit
        // is refused with code 036, shown as (E036).
        View v = openClearing(home, "1215");
        View submit = v.findViewById(R.id.submitClearingButtonID);
        View progress = v.findViewById(R.id.submitClearingProgressBar);

        click(v, R.id.submitClearingButtonID);
        // While the request is out, submit is disabled and the progress bar is shown. After the
        // refusal both are restored, and the server has recorded no new deal.
        assertFalse(submit.isEnabled());
        assertEquals(View.VISIBLE, progress.getVisibility());
        runServices();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(error).getTitle().toString().endsWith("(E036)"));
        assertTrue(submit.isEnabled());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(before, server.deals().size());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A valid date is typed and payment type 1 is chosen. Currency is then switched 1, 0, 1,
        // idling after each switch so the form reacts to every change. At currency 0 the payments
        // layout is visible; back at 1 the dollar label and the normal payment type show.
        type(v, R.id.cardValidityID, "1230");
        Spinner currency = (Spinner) v.findViewById(R.id.currencySpinner);
        ((Spinner) v.findViewById(R.id.paymentTypeSpinner)).setSelection(1);
        idle();
        currency.setSelection(1);
        idle();
        currency.setSelection(0);
        idle();
        assertEquals(View.VISIBLE, v.findViewById(R.id.paymentsLayout).getVisibility());
        currency.setSelection(1);
        idle();
        assertEquals(home.getString(R.string.txtAmountDollar), ((TextView) v.findViewById(R.id.amount)).getText());
        assertEquals(View.VISIBLE, v.findViewById(R.id.paymentTypeNormal).getVisibility());
        click(v, R.id.submitClearingButtonID);
        runServices();

        List<Map<String, String>> deals = server.deals();
        // The approved deal is sent as DebitRegularType, with 12.5 sent as 1250 in hundredths and
        // currency spinner position 1 sent as code 2.
        assertEquals(before + 1, deals.size());
        Map<String, String> deal = deals.get(before);
        assertEquals("DebitRegularType", deal.get("command"));
        assertEquals("4580000000000000", deal.get("creditCard"));
        assertEquals("1230", deal.get("creditCardDateMmyy"));
        assertEquals("1250", deal.get("total"));
        assertEquals("2", deal.get("currency"));
        assertEquals(home.getString(R.string.successTitleMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The history row keeps only the card's last four digits, 0000, with the amount as 12.5
        // and the currency as 1.
        Cursor stored = app().getContentResolver().query(HistoryContract.HISTORY_URI,
                new String[]{"CardNumber", "Amount", "Currency"}, null, null, null);
        assertEquals(1, stored.getCount());
        stored.moveToFirst();
        assertEquals("0000", stored.getString(0));
        assertEquals(12.5, stored.getDouble(1), 0.001);
        assertEquals(1, stored.getInt(2));
        // The last broadcast's result text must end with ": " and the confirmation the server gave
        // this deal. Afterwards the clearing fragment is gone.
        List<Intent> results = shadowOf(app()).getBroadcastIntents();
        assertTrue(results.get(results.size() - 1).getStringExtra("com.uplicali.credit.clearing.result")
                .endsWith(": " + deal.get("confirmation")));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("ClearingFragment"));
    }

    @Test
    public void readerMarkThenSummaryInContentsPaneSendsAndReferralKeepsSubmitOff() throws Exception {
        HomeActivity home = launchLoggedIn();
        View v = openClearing(home, "1230");
        CardLookupTest.plug(1);
        // After plug(1), the test polls until the readerChar mark shows on the form. plug(0) at
        // the end undoes it before the reader-thread check.
        waitFor(() -> v.findViewById(R.id.readerChar).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, v.findViewById(R.id.readerChar).getVisibility());
        type(v, R.id.amountID, "6000");

        // The summary preference is left as it is here, so submit opens ClearingFragmentTotal in
        // the contents pane, showing 6000 as 6,000.00 after the txtAmountNis label.
        click(v, R.id.submitClearingButtonID);
        View total = home.getSupportFragmentManager().findFragmentByTag("ClearingFragmentTotal").getView();
        assertSame(home.findViewById(R.id.contentsFragment), total.getParent());
        assertEquals(home.getString(R.string.txtAmountNis) + ": 6,000.00", ((TextView) total.findViewById(R.id.amount)).getText());
        click(total, R.id.submitClearingButtonTotal);
        runServices();
        // The server answers with a referral: RefusalDialogFragment is shown, the summary's submit
        // stays disabled and its progress bar is hidden.
        assertFalse(total.findViewById(R.id.submitClearingButtonTotal).isEnabled());
        assertEquals(View.GONE, total.findViewById(R.id.submitClearingProgressBar).getVisibility());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("RefusalDialogFragment"));
        CardLookupTest.plug(0);
    }
}
