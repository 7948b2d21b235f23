/*
 * Creates and versions the SQLite database file that holds a single History table of clearing
 * records. SQLiteOpenHelper calls onCreate the first time the file is opened, and calls onUpgrade
 * when Schema_Version is higher than the version stored in the file.
 */
package ralvolia.clearingapp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ralvolia.clearingapp.log.FormatUtils;

public class ClearingDbHelper extends SQLiteOpenHelper {
    Context context;
    private static final String Db_Name = "clearingHistory.db";
    private static final int Schema_Version = 1;

    public ClearingDbHelper(Context c) {
        super(c, Db_Name, null, Schema_Version);
        FormatUtils.log(false, "ClearingDBHelper", "ClearingDBHelper");
        context = c;
    }

    private void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS History");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        FormatUtils.log(false, "ClearingDBHelper", "onCreate");
        // Amounts are stored as real values, and Currency, PaymentType and Payments as integer
        // codes. Only _id, Date, CardNumber, Amount, Currency and PaymentType are required.
        db.execSQL("CREATE TABLE History(" + "_id integer primary key, " +
                "Date text not null, " +
                "CardNumber text not null, " +
                "CardValidity text, " +
                "UserID text, " +
                "Details text, " +
                "Amount real not null," +
                "FirstAmount real," +
                "OtherAmount  real," +
                "CreditAmount real," +
                "Currency integer not null," +
                "PaymentType integer not null," +
                "Payments integer," +
                "Refundable integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FormatUtils.log(false, "ClearingDBHelper", "onUpgrade");
        // An upgrade drops the table and creates it again, so every stored history row is lost.
        dropTable(db);
        onCreate(db);
    }
}
