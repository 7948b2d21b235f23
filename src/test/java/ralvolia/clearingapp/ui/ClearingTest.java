/*
 * Drives the three clearing screens through the UI. Step 1 takes the card, validity, CVV, ID,
 * details and currency, step 2 takes the amount and payment type, and a summary confirms;
 * runServices then sends the request to the server. Each test checks what the server received, the
 * one history row, the result broadcast and the receipt, or that bad input sends nothing. Amounts
 * reach the server in cents, the currency as spinner position plus one and the ID padded to nine
 * digits.
 */
package ralvolia.clearingapp.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import ralvolia.clearingapp.AppTestBase;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.data.HistoryContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClearingTest extends AppTestBase {

    /** The view of a screen that is showing, or null. */
    private static View screen(HomeActivity home, String tag) {
        Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
        // Fragments on the back stack are still found by tag but are not resumed, so both checks
        // decide whether a screen shows.
        return f == null || !f.isResumed() ? null : f.getView();
    }

    private static void select(View root, int id, int position) {
        ((Spinner) root.findViewById(id)).setSelection(position);
        // Idled so the spinner's selection listener has run before returning.
        idle();
    }

    /** Opens clearing from home and fills step 1; the ID loses focus as when the user moves on. */
    private static View step1(HomeActivity home, String card, String validity, String id, int currency) {
        // Clearing is opened from the home fragment's button, so home must be showing.
        click(home.findViewById(R.id.homeFragment), R.id.clearingButton);
        View s1 = screen(home, "ClearingFragment");
        type(s1, R.id.cardNumberID, card);
        type(s1, R.id.cardValidityID, validity);
        type(s1, R.id.cardCVVID, "1234");
        // Focus goes to the ID before typing and away after, so the formatting done when the ID
        // loses focus pads it, e.g. 123456 to 000123456.
        s1.findViewById(R.id.userID).requestFocus();
        type(s1, R.id.userID, id);
        s1.findViewById(R.id.detailsID).requestFocus();
        type(s1, R.id.detailsID, "order 17");
        select(s1, R.id.currencySpinner, currency);
        return s1;
    }

    /** Step 1 with good values -> step 2 filled -> summary; returns the summary view. */
    private static View toSummary(HomeActivity home, String card, String validity, String amount) {
        click(step1(home, card, validity, "123456789", 0), R.id.submitClearingButtonID);
        View s2 = screen(home, "ClearingFragment2");
        type(s2, R.id.amountID, amount);
        click(s2, R.id.submitClearingButton2ID);
        return screen(home, "ClearingFragmentTotal");
    }

    private static Map<String, String> lastDeal() {
        List<Map<String, String>> deals = server.deals();
        // The server's deal list spans all tests in the JVM, so only the last entry belongs to
        // this test.
        return deals.get(deals.size() - 1);
    }

    private static int lastResultStatus() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.uplicali.credit.clearing", last.getAction());
        return last.getIntExtra("com.uplicali.credit.clearing.result.status", 0);
    }

    /** The one deal stored in the history. */
    private static Cursor history() {
        // The projection order fixes the indexes read by callers: 4 is Amount, 5 Currency, 6
        // PaymentType, 7 Payments, 8 FirstAmount and 9 OtherAmount.
        Cursor c = app().getContentResolver().query(HistoryContract.HISTORY_URI,
                new String[]{"CardNumber", "CardValidity", "UserID", "Details", "Amount", "Currency", "PaymentType",
                        "Payments", "FirstAmount", "OtherAmount"}, null, null, null);
        // Exactly one row, so each test may store only one deal.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c;
    }

    /** Clicks the success dialog's mail button; returns the chooser's mail text. */
    private static String mailReceipt(HomeActivity home) {
        // The latest dialog must be the success dialog; a refusal or error dialog fails here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.successTitleMsg), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // No chooser is recorded when no app can handle mail, which the no-mail test expects as
        // null.
        if (chooser == null) return null;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void regularPaymentIsSentStoredReceiptedAndMailed() throws Exception {
        HomeActivity home = launchLoggedIn();
        // Currency position 1 reaches the server as 2 and the history as 1.
        View s1 = step1(home, "4123456789012349", "1299", "1234567", 1);
        click(s1, R.id.submitClearingButtonID);
        View s2 = screen(home, "ClearingFragment2");
        // No payment type choice shows for this card, and the deal below is a regular debit.
        assertEquals(View.GONE, s2.findViewById(R.id.paymentTypeSpinner).getVisibility());
        type(s2, R.id.amountID, "1234.5");
        // Grouping is applied as the amount is typed, without padding the decimals; the summary
        // shows 1,234.50.
        assertEquals("1,234.5", text(s2, R.id.amountID));
        click(s2, R.id.submitClearingButton2ID);
        View total = screen(home, "ClearingFragmentTotal");
        assertEquals(home.getString(R.string.txtAmountDollar) + ": 1,234.50", text(total, R.id.amount));
        assertTrue(text(total, R.id.cardNumber).endsWith("41**-****-****-2349"));

        click(total, R.id.submitClearingButtonTotal);
        runServices();

        Map<String, String> deal = lastDeal();
        assertEquals("DebitRegularType", deal.get("command"));
        // Fields in order: card, MMYY validity, 1234.5 as 123450 cents, currency 2, CVV, padded
        // ID, details, and an empty auth number since no referral took place.
        assertEquals("4123456789012349|1299|123450|2|1234|001234567|order 17|",
                String.join("|", deal.get("creditCard"), deal.get("creditCardDateMmyy"), deal.get("total"),
                        deal.get("currency"), deal.get("cvv2"), deal.get("id"), deal.get("parmx"), deal.get("authNum")));
        Cursor row = history();
        // History keeps only the last four card digits, and the validity as MM/YY, e.g. 1299 as
        // 12/99.
        assertEquals("2349 12/99 001234567 order 17", row.getString(0) + " " + row.getString(1) + " "
                + row.getString(2) + " " + row.getString(3));
        assertEquals(1234.5, row.getDouble(4), 0.001);
        assertEquals(1, row.getInt(5));
        assertEquals(0, row.getInt(6));
        assertEquals(1010, lastResultStatus());
        // After success the clearing screens are gone and home shows the clearing button again.
        assertNull(screen(home, "ClearingFragment"));
        assertTrue(home.findViewById(R.id.clearingButton).isShown());

        String receipt = mailReceipt(home);
        String tx = deal.get("transaction");
        for (String line : new String[]{"Supplier number: 0234567", "2349", "12/99", "1,234.50",
                home.getString(R.string.conformationNumber) + ": " + deal.get("confirmation"),
                home.getString(R.string.transactionNumber) + ": " + tx.substring(0, 2) + "-" + tx.substring(2, 5) + "-" + tx.substring(5),
                home.getString(R.string.txtVisaCal)}) {
            assertTrue(line + " in " + receipt, receipt.contains(line));
        }
    }

    @Test
    public void mailButtonWithoutMailAppShowsToast() throws Exception {
        HomeActivity home = launchLoggedIn();
        click(toSummary(home, "5400000000000005", "1299", "10"), R.id.submitClearingButtonTotal);
        runServices();
        // checkActivities(true) makes startActivity throw when nothing resolves, so no chooser is
        // recorded and the app shows a toast instead.
        shadowOf(app()).checkActivities(true);

        assertNull(mailReceipt(home));
        assertEquals(home.getString(R.string.noMailClient), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installmentsSendComputedAmountsCappedByMaxPayments() throws Exception {
        // Set before launch so that step 2 uses 6 as the cap.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(app().getString(R.string.maxPayment), 6).commit();
        HomeActivity home = launchLoggedIn();
        click(step1(home, "4580000000000000", "1299", "123456789", 0), R.id.submitClearingButtonID);
        View s2 = screen(home, "ClearingFragment2");
        type(s2, R.id.amountID, "1234.5");
        select(s2, R.id.paymentTypeSpinner, 1);
        type(s2, R.id.paymentsID, "8");
        // 8 payments exceed the cap, and the field is reset to 6.
        assertEquals("6", text(s2, R.id.paymentsID));
        // With no first amount the split is even: 1234.5 / 6 = 205.75.
        assertEquals("205.75", text(s2, R.id.otherAmountID));
        type(s2, R.id.firstAmountID, "234.5");
        ((EditText) s2.findViewById(R.id.firstAmountID)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("200.00", text(s2, R.id.otherAmountID));
        click(s2, R.id.submitClearingButton2ID);
        assertTrue(text(screen(home, "ClearingFragmentTotal"), R.id.paymentType).contains("Payments: 6"));

        click(screen(home, "ClearingFragmentTotal"), R.id.submitClearingButtonTotal);
        runServices();

        Map<String, String> deal = lastDeal();
        assertEquals("DebitPaymntsType", deal.get("command"));
        // Amounts are in cents, 123450 total and 23450 first payment; currency 1 comes from
        // position 0.
        assertEquals("123450 23450 6 1", deal.get("total") + " " + deal.get("firstPymnt") + " "
                + deal.get("paymentsNo") + " " + deal.get("currency"));
        Cursor row = history();
        // PaymentType 1 matches the spinner position 1 chosen for installments.
        assertEquals(1, row.getInt(6));
        assertEquals(6, row.getInt(7));
        assertEquals(234.5, row.getDouble(8), 0.001);
        assertEquals(200.0, row.getDouble(9), 0.001);
    }

    @Test
    public void errorAnswerShowsCodeBroadcastsFailureAndEnablesSubmitAgain() throws Exception {
        // With the summary turned off, step 2's button sends the request directly.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(R.string.showClearingSummary), false).commit();
        HomeActivity home = launchLoggedIn();
        // In this run the server answers this card and validity with E036.
        click(step1(home, "4580000000000000", "0115", "123456789", 0), R.id.submitClearingButtonID);
        View s2 = screen(home, "ClearingFragment2");
        assertEquals(View.GONE, s2.findViewById(R.id.clearingTitle3).getVisibility());
        type(s2, R.id.amountID, "100");
        int before = server.deals().size();
        click(s2, R.id.submitClearingButton2ID);
        // The button is disabled while the request is pending, which blocks a second submit.
        assertFalse(s2.findViewById(R.id.submitClearingButton2ID).isEnabled());
        runServices();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().endsWith("(E036)"));
        assertEquals(home.getString(R.string.E036), ((TextView) dialog.findViewById(R.id.msgText)).getText().toString());
        assertEquals(1011, lastResultStatus());
        // The error enables the button again so the user can retry.
        assertTrue(s2.findViewById(R.id.submitClearingButton2ID).isEnabled());
        // The refused request adds no deal on the server.
        assertEquals(before, server.deals().size());
    }

    @Test
    public void referralShowsCompanyPhoneAndSupplierThenResendsWithConfirmation() throws Exception {
        HomeActivity home = launchLoggedIn();
        // In this run the server answers an amount of 6000 with referral code 003.
        View total = toSummary(home, "4580000000000000", "1299", "6000");
        click(total, R.id.submitClearingButtonTotal);
        int before = server.deals().size();
        runServices();
        // The summary's submit button stays disabled while the referral dialog is open.
        assertFalse(total.findViewById(R.id.submitClearingButtonTotal).isEnabled());

        View refusal = home.getSupportFragmentManager().findFragmentByTag("RefusalDialogFragment").getView();
        assertEquals("003 - " + home.getString(R.string.E003), text(refusal, R.id.txtTitleRefusalID));
        assertTrue(text(refusal, R.id.textViewRefusalTermNumber).endsWith(": 0234567"));
        assertTrue(text(refusal, R.id.textViewRefusalSubTitle).endsWith(home.getString(R.string.txtVisaCal)));
        assertEquals("03-5726600", text(refusal, R.id.phoneCardCompany));
        click(refusal, R.id.phoneCardCompany);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number keeps only the digits of the shown phone.
        assertEquals("tel:035726600", call.getDataString());
        // Calling stores nothing; no deal is added until the resend.
        assertEquals(before, server.deals().size());

        type(refusal, R.id.ConformationNumberID, "7654321");
        // Submitting resends the deal with the typed number as both authNum and confirmation.
        click(refusal, R.id.submit);
        runServices();

        Map<String, String> deal = lastDeal();
        // A total of 6000 in cents is 600000.
        assertEquals("7654321 7654321 600000", deal.get("authNum") + " " + deal.get("confirmation") + " " + deal.get("total"));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("RefusalDialogFragment"));
        assertEquals(6000.0, history().getDouble(4), 0.001);
        assertEquals(1010, lastResultStatus());
        assertTrue(mailReceipt(home).contains(home.getString(R.string.conformationNumber) + ": 7654321"));
    }

    @Test
    public void stepFieldsAreFormattedAndIncompleteOnesSendNothing() throws Exception {
        HomeActivity home = launchLoggedIn();
        // The card is grouped in fours with dashes, validity 135 is padded to 01/35, and ID 123456
        // becomes 000123456.
        View s1 = step1(home, "4580000000000000", "135", "123456", 0);
        assertEquals("4580-0000-0000-0000", text(s1, R.id.cardNumberID));
        assertEquals("01/35", text(s1, R.id.cardValidityID));
        // A single digit is left unformatted.
        type(s1, R.id.cardValidityID, "1");
        assertEquals("1", text(s1, R.id.cardValidityID));
        assertEquals("000123456", text(s1, R.id.userID));
        // These entries empty the field, leaving no validity, so the submit below does nothing.
        for (String cleared : new String[]{"001", "1213"}) {
            type(s1, R.id.cardValidityID, cleared);
            assertEquals(cleared, "", text(s1, R.id.cardValidityID));
        }
        click(s1, R.id.submitClearingButtonID);
        assertNull(screen(home, "ClearingFragment2"));
        type(s1, R.id.cardValidityID, "1299");
        // An empty CVV also keeps step 2 closed.
        type(s1, R.id.cardCVVID, "");
        click(s1, R.id.submitClearingButtonID);
        assertNull(screen(home, "ClearingFragment2"));
        type(s1, R.id.cardCVVID, "123");
        click(s1, R.id.submitClearingButtonID);

        View s2 = screen(home, "ClearingFragment2");
        // Submit with no amount does nothing.
        click(s2, R.id.submitClearingButton2ID);
        type(s2, R.id.amountID, "300");
        // Position 2 needs a payments count; without one the summary does not open.
        select(s2, R.id.paymentTypeSpinner, 2);
        click(s2, R.id.submitClearingButton2ID);
        assertNull(screen(home, "ClearingFragmentTotal"));
        type(s2, R.id.paymentsID, "40");
        // 40 is capped to 12 with no max payment preference set in this test, and 300 / 12 = 25.00
        // per payment.
        assertEquals("12", text(s2, R.id.paymentsID));
        assertEquals("25.00", text(s2, R.id.creditAmountID));
        // None of the refused submits started a service.
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
