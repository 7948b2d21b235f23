/*
 * Exercises the History table of the app's content provider through ContentResolver: insert, query
 * by path id or selection, update, delete by date, getType and bulkInsert. Row ids follow the
 * insert order in the fresh database of each test. rows() prints each row as id:amount:refundable,
 * so whole results are compared as one string.
 */
package ralvolia.clearingapp.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import ralvolia.clearingapp.AppTestBase;

import static org.junit.Assert.assertEquals;

public class ClearingProviderTest extends AppTestBase {

    private static final Uri HISTORY = Uri.parse("content://uplicali.ralvolia.ClearingProvider/History");

    private static void insert(ContentResolver r, String date, double amount) {
        r.insert(HISTORY, row(date, amount));
    }

    /**
     * Every row gets the same card number, currency, payment type and refundable value, so only
     * the date and amount vary.
     */
    private static ContentValues row(String date, double amount) {
        ContentValues v = new ContentValues();
        v.put("Date", date);
        v.put("CardNumber", "0000");
        v.put("Amount", amount);
        v.put("Currency", 0);
        v.put("PaymentType", 0);
        v.put("Refundable", 0);
        return v;
    }

    private static String rows(Cursor c) {
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getLong(0)).append(':').append(c.getDouble(1)).append(':').append(c.getInt(2)).append(' ');
        // The cursor is closed here, so each query result can be read only once.
        c.close();
        return s.toString().trim();
    }

    @Test
    public void historyRowsAreInsertedQueriedUpdatedByIdAndOldOnesDeleted() {
        ContentResolver r = app().getContentResolver();
        String[] cols = {"_id", "Amount", "Refundable"};
        insert(r, "2020-01-01 10:00:00", 10);
        insert(r, "2030-05-02 11:00:00", 20);
        // A negative amount is stored and returned unchanged.
        insert(r, "2030-05-03 12:00:00", -30);

        assertEquals("3:-30.0:0 2:20.0:0 1:10.0:0", rows(r.query(HISTORY, cols, null, null, "_id DESC")));
        // An id appended to the path selects that row alone.
        assertEquals("2:20.0:0", rows(r.query(Uri.withAppendedPath(HISTORY, "2"), cols, null, null, null)));
        assertEquals("3:-30.0:0", rows(r.query(HISTORY, cols, "_id=?", new String[]{"3"}, null)));

        ContentValues refunded = new ContentValues();
        refunded.put("_id", 2);
        refunded.put("Refundable", 1);
        // Only row 2 changes; its Refundable goes from 0 to 1.
        assertEquals(1, r.update(Uri.withAppendedPath(HISTORY, "2"), refunded, "_id=?", new String[]{"2"}));
        assertEquals("1:10.0:0 2:20.0:1 3:-30.0:0", rows(r.query(HISTORY, cols, null, null, "_id")));

        // date(?) cuts the argument to 2030-05-02, and Date is compared as text: 2020-01-01
        // 10:00:00 is lower and is deleted, while 2030-05-02 11:00:00 sorts after 2030-05-02 and
        // stays.
        assertEquals(1, r.delete(HISTORY, "Date< date(?)", new String[]{"2030-05-02 10:00:00"}));
        assertEquals("2:20.0:1 3:-30.0:0", rows(r.query(HISTORY, cols, null, null, "_id")));
    }

    private static ContentValues byId(String id, double amount) {
        ContentValues v = row("2030-05-04 10:00:00", amount);
        v.put("_id", id);
        return v;
    }

    @Test
    public void historyUriIsADirectoryThatBulkInsertWritesById() {
        ContentResolver r = app().getContentResolver();
        String[] cols = {"_id", "Amount", "Refundable"};
        assertEquals("vnd.android.cursor.dir/vnd.uplicali.ralvolia.ClearingProvider", r.getType(HISTORY));
        insert(r, "2030-05-02 11:00:00", 20);
        insert(r, "2030-05-03 12:00:00", 30);

        // Id 1 already holds 20 and is overwritten with 25, while id 7 is new; both count toward
        // the 2, and row 2 is untouched.
        assertEquals(2, r.bulkInsert(HISTORY, new ContentValues[]{byId("1", 25), byId("7", 70)}));
        assertEquals("1:25.0:0 2:30.0:0 7:70.0:0", rows(r.query(HISTORY, cols, null, null, "_id")));
    }
}
