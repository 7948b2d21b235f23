/*
 * Exercises the deal history list, the deal details screen and the refund form. Deals reach the
 * history in two ways: store inserts rows straight into the history content provider, and pay runs
 * a full payment through the three clearing screens, runs queued services and dismisses the result
 * dialog. openHistory, openDeal and refundForm chain in that order. Each waits until its
 * asynchronously loaded data is on screen before returning a view, so assertions never read a
 * half-filled screen.
 */
package ralvolia.clearingapp.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ralvolia.clearingapp.AppTestBase;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.data.HistoryContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTestBase {

    /**
     * Text colour used for negative amounts, compared as an int with getCurrentTextColor.
     */
    private static final int RED = Color.parseColor("#FF3333");

    /** Stores a deal the way HomeActivity.saveCurrentDeal does. */
    private static void store(double amount, int currency, String card, String id, int refundable) {
        // Writes every column directly, so rows appear without any server traffic. The date is
        // stamped with the current time in the provider's text format.
        ContentValues v = new ContentValues();
        v.put("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        v.put("CardNumber", card);
        v.put("CardValidity", "12/30");
        v.put("UserID", id);
        v.put("Details", "order " + card);
        v.put("Amount", amount);
        v.put("FirstAmount", 0.0);
        v.put("OtherAmount", 0.0);
        v.put("CreditAmount", 0.0);
        v.put("Currency", currency);
        v.put("PaymentType", 0);
        v.put("Payments", -1);
        v.put("Refundable", refundable);
        app().getContentResolver().insert(HistoryContract.HISTORY_URI, v);
    }

    /** A regular payment of 150 through the clearing screens. */
    private static void pay(HomeActivity home) {
        FragmentManager fm = home.getSupportFragmentManager();
        // These card, validity, CVV and ID values, and the amount 150 on the second screen, are
        // what the refund test later compares against what the server received.
        click(home.findViewById(R.id.homeFragment), R.id.clearingButton);
        View s1 = fm.findFragmentByTag("ClearingFragment").getView();
        type(s1, R.id.cardNumberID, "4580000000000000");
        type(s1, R.id.cardValidityID, "1230");
        type(s1, R.id.cardCVVID, "1234");
        type(s1, R.id.userID, "123456789");
        click(s1, R.id.submitClearingButtonID);
        View s2 = fm.findFragmentByTag("ClearingFragment2").getView();
        type(s2, R.id.amountID, "150");
        click(s2, R.id.submitClearingButton2ID);
        click(fm.findFragmentByTag("ClearingFragmentTotal").getView(), R.id.submitClearingButtonTotal);
        // Runs the queued services so the deal reaches the test server, then dismisses the result
        // dialog so the home screen can be used again.
        runServices();
        closeLatestDialog();
    }

    private static void closeLatestDialog() {
        // Accepts the newest dialog and lets the main looper run, so the dismissal's side effects
        // finish before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ListView openHistory(HomeActivity home) throws InterruptedException {
        click(home.findViewById(R.id.homeFragment), R.id.historyButton);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // The list fills from an asynchronous load, so the helper waits for at least one row and
        // relies on the history not being empty.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so rows
        // can be checked before layout.
        return list.getAdapter().getView(position, null, list);
    }

    private static View openDeal(HomeActivity home, ListView list, int position) throws InterruptedException {
        row(list, position).performClick();
        idle();
        View info = home.getSupportFragmentManager().findFragmentByTag("DealDetailsFragment").getView();
        // Details load asynchronously. The label alone, "Card number: ", is 13 characters, so a
        // length above 14 shows the number has arrived, as with "Card number: 1111" at 17.
        waitFor(() -> text(info, R.id.cardNumber).length() > 14);
        return info;
    }

    private static View refundForm(HomeActivity home) throws InterruptedException {
        // Always opens the newest deal, row 0, and requires its delete button to be visible before
        // tapping it.
        View info = openDeal(home, openHistory(home), 0);
        assertEquals(View.VISIBLE, info.findViewById(R.id.delete).getVisibility());
        click(info, R.id.delete);
        return home.getSupportFragmentManager().findFragmentByTag("DealRefundInfoFragment").getView();
    }

    @Test
    public void historyListsDealsNewestFirstAndDetailsShowEach() throws Exception {
        // The first deal has Refundable 0; the second has a negative dollar amount, Refundable 1
        // and no ID. The second insert is expected at row 0.
        store(1234.5, 0, "1111", "123456789", 0);
        store(-20, 1, "2222", "", 1);
        HomeActivity home = launchLoggedIn();

        ListView list = openHistory(home);

        assertEquals(2, list.getAdapter().getCount());
        TextView refund = (TextView) row(list, 0).findViewById(R.id.rowAmount);
        // A negative amount is shown without its sign, followed by " - " and the currency symbol,
        // in red: -20 with currency 1 becomes "20.00 - $".
        assertEquals("20.00 - $", refund.getText().toString());
        assertEquals(RED, refund.getCurrentTextColor());
        assertEquals("2222", text(row(list, 0), R.id.rowCard));
        // Currency 0 shows the shekel sign, and amounts get a thousands separator and two
        // decimals, so 1234.5 shows as "1,234.50 ₪".
        assertEquals("1,234.50 ₪|1111|order 1111", text(row(list, 1), R.id.rowAmount) + "|"
                + text(row(list, 1), R.id.rowCard) + "|" + text(row(list, 1), R.id.rowDetails));

        View info = openDeal(home, list, 1);
        assertEquals("Amount (₪): 1,234.50|Card number: 1111|Validity: 12/30|ID number: 123456789|Details: order 1111|"
                        + "Payment type: Regular",
                text(info, R.id.amount) + "|" + text(info, R.id.cardNumber) + "|" + text(info, R.id.cardValidity) + "|"
                        + text(info, R.id.userIDtxt) + "|" + text(info, R.id.detailsIDtxt) + "|" + text(info, R.id.paymentType));
        // The row stored with Refundable 0 offers a refund; the row stored with 1 does not, as
        // checked below.
        assertEquals(View.VISIBLE, info.findViewById(R.id.delete).getVisibility());
        click(info, R.id.exit);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("DealDetailsFragment"));

        info = openDeal(home, list, 0);
        assertEquals("Amount ($): 20.00 -", text(info, R.id.amount));
        // An empty user ID hides the ID line rather than showing a blank label.
        assertEquals(View.GONE, info.findViewById(R.id.userIDtxt).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.delete).getVisibility());
        // Opening row 1 right after row 0, with no exit in between, replaces the details and shows
        // the first deal again.
        info = openDeal(home, list, 1);
        assertEquals("Amount (₪): 1,234.50", text(info, R.id.amount));
        click(info, R.id.exit);

        // Deletes every history row while the list still holds its old items. Opening a stale row
        // must end with the delete button hidden, so the wait polls for GONE before asserting.
        app().getContentResolver().delete(HistoryContract.HISTORY_URI, null, null);
        row(list, 1).performClick();
        idle();
        View gone = home.getSupportFragmentManager().findFragmentByTag("DealDetailsFragment").getView();
        waitFor(() -> gone.findViewById(R.id.delete).getVisibility() == View.GONE);
        assertEquals(View.GONE, gone.findViewById(R.id.delete).getVisibility());
        click(gone, R.id.exit);
        // Leaving the history removes the list and shows the home buttons again.
        click(home.findViewById(R.id.homeFragment), R.id.exitHistory);
        assertNull(home.findViewById(android.R.id.list));
        assertTrue(home.findViewById(R.id.historyButton).isShown());
    }

    @Test
    public void refundSendsNegatedDealStoresItAndMarksOriginal() throws Exception {
        HomeActivity home = launchLoggedIn();
        pay(home);
        // The server's current deal count becomes the index of the refund deal. The list from
        // replies(500) is expected to hold exactly one entry after the refund.
        int sent = server.deals().size();
        List<String> todaysDeals = replies(500);

        View form = refundForm(home);
        // Only password, card number and CVV are typed. The validity comes from the stored deal,
        // since the server later receives the 1230 typed during pay.
        type(form, R.id.passwordRefundText, "0000");
        type(form, R.id.cardNumberID, "4580000000000000");
        type(form, R.id.cardCVVID, "321");
        click(form, R.id.submit);
        runServices();

        assertEquals(sent + 1, server.deals().size());
        assertEquals(1, todaysDeals.size());
        // The code-500 entry ends with the original 150 written as 15000, then 1, then the
        // password typed into the form.
        assertTrue(todaysDeals.get(0), todaysDeals.get(0).endsWith("|15000|1|0000"));
        Map<String, String> refund = server.deals().get(sent);
        // The refund is the paid deal negated: 150 was sent as 15000, so the refund total is
        // -15000. The card and validity come from the payment, and the CVV from the refund form.
        assertEquals("-15000|4580000000000000|1230|321", refund.get("total") + "|" + refund.get("creditCard") + "|"
                + refund.get("creditCardDateMmyy") + "|" + refund.get("cvv2"));
        // After the success message is accepted, both the refund form and the details screen are
        // closed.
        assertEquals(home.getString(R.string.successDeleteBodyMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        closeLatestDialog();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("DealRefundInfoFragment"));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("DealDetailsFragment"));

        ListView list = openHistory(home);
        // The refund is stored as the new newest row, in red with the trailing minus. The original
        // row no longer shows a delete button.
        assertEquals(2, list.getAdapter().getCount());
        TextView amount = (TextView) row(list, 0).findViewById(R.id.rowAmount);
        assertEquals("150.00 - ₪", amount.getText().toString());
        assertEquals(RED, amount.getCurrentTextColor());
        assertEquals(View.GONE, openDeal(home, list, 1).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void refundRefusesEmptyFieldsWrongPasswordAndOtherCard() throws Exception {
        HomeActivity home = launchLoggedIn();
        pay(home);
        // Sets the delete password in default shared preferences after paying, so the form checks
        // against 9876 rather than the 0000 accepted in the other test.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("deletePassword", "9876").commit();
        int sent = server.deals().size();
        View form = refundForm(home);
        // Each row holds a password, a card number and the expected error text. Either empty field
        // gives the empty-field error. A wrong password is reported while the card matches. A card
        // differing in one digit, or a short one, is refused even with the right password.
        String[][] tries = {
                {"", "4580000000000000", home.getString(R.string.refusalErrorEmpty)},
                {"9876", "", home.getString(R.string.refusalErrorEmpty)},
                {"0000", "4580000000000000", home.getString(R.string.refusalErrorWrongPassword)},
                {"9876", "4580000000000001", home.getString(R.string.refusalErrorWrongCard)},
                {"9876", "0000", home.getString(R.string.refusalErrorWrongCard)}};
        for (String[] t : tries) {
            type(form, R.id.passwordRefundText, t[0]);
            type(form, R.id.cardNumberID, t[1]);
            click(form, R.id.submit);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.getString(R.string.errorTitleMsg), shadowOf(error).getTitle());
            // Errors appear in a custom dialog view, so the text is read from its msgText view
            // rather than from the dialog message.
            assertEquals(t[2], text(shadowOf(error).getView(), R.id.msgText));
            closeLatestDialog();
        }
        // Running services after all the refusals shows that none of them queued a deal for the
        // server.
        runServices();
        assertEquals(sent, server.deals().size());
        click(form, R.id.exit);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("DealRefundInfoFragment"));
        // Exiting the form returns to the same deal's details, not to the list.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("DealDetailsFragment").isVisible());

        View details = home.getSupportFragmentManager().findFragmentByTag("DealDetailsFragment").getView();
        // Two taps on delete for this deal, which has not been refunded, leave the details
        // fragment visible.
        click(details, R.id.delete);
        click(details, R.id.delete);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("DealDetailsFragment").isVisible());
    }
}
