/*
 * Serves the clearing history to content resolvers by mapping URIs under the provider authority
 * onto the History table of ClearingDbHelper. onCreate builds the shared helper that every other
 * method gets its database from, so onCreate must run first. query can narrow the result to one
 * row by id. bulkInsert and query throw IllegalArgumentException for URIs they do not accept,
 * while insert, update and delete skip the write.
 */
package ralvolia.clearingapp.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import ralvolia.clearingapp.log.FormatUtils;

/**
 * Content provider over the single History table in ClearingDbHelper. Each method checks the
 * UriMatcher code and accepts only some of the codes registered below. The matcher drops a
 * trailing "/", so "History" and "History/" are one path and both match ALL_HISTORY.
 */
public class ClearingProvider extends ContentProvider {
    /**
     * Static, so all provider instances share the helper created in onCreate. It stays null until
     * onCreate has run. Its database is not closed here, since other threads' queries and open
     * cursors share it.
     */
    private static ClearingDbHelper dbHelper;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int RECORDS = 10;
    private static final int HISTORY = 20;
    private static final int ALL_HISTORY = 30;

    static {
        // '#' matches one segment made only of digits, so History/12 gives RECORDS while
        // History/abc matches nothing.
        uriMatcher.addURI("uplicali.ralvolia.ClearingProvider", "History/#", RECORDS);
        uriMatcher.addURI("uplicali.ralvolia.ClearingProvider", "History", HISTORY);
        uriMatcher.addURI("uplicali.ralvolia.ClearingProvider", "History/", ALL_HISTORY);
    }

    public ClearingProvider() {
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Accepts the whole-table URI. Each value is written by _id, so one call both adds new
        // rows and overwrites existing ones.
        String rowId = "";
        FormatUtils.log(false, "ClearingProvider", "bulkInsert(length): " + values.length);

        int uriType = uriMatcher.match(uri);
        if (uriType != HISTORY && uriType != ALL_HISTORY)
            throw new IllegalArgumentException("Unrecognized URI: " + uri);

        SQLiteDatabase db = getWritableDb();
        // Stops SQLite from waiting on disk syncs during the batch. The finally block sets NORMAL
        // again whether the batch succeeds or fails.
        db.execSQL("PRAGMA synchronous=OFF");

        int rows = 0;

        try {
            // One transaction for the whole array. setTransactionSuccessful is reached only if the
            // loop finishes, so any exception rolls back every row, and rows is then 0.
            db.beginTransaction();
            for (ContentValues value : values) {
                // _id must be stored as a String. Any other type makes this cast throw
                // ClassCastException, which the catch turns into a rollback and a result of 0.
                rowId = (String) value.get("_id");
                // Returns the number of rows changed, so 0 means no row has this _id yet and the
                // row is inserted instead. For example, an absent _id "7" gives 0 here, and insert
                // then returns row id 7.
                long id = db.updateWithOnConflict("History", value, "_id=?", new String[]{rowId}, SQLiteDatabase.CONFLICT_REPLACE);
                if (id == 0) {
                    id = db.insertWithOnConflict("History", null, value, SQLiteDatabase.CONFLICT_REPLACE);
                }
                // insertWithOnConflict returns -1 on failure. Such a row is only logged and is
                // still counted.
                if (id < 0) {
                    FormatUtils.log(false, "ClearingProvider", "bulkInsert  error ");
                }
                rows++;
            }
            FormatUtils.log(false, "ClearingProvider", "Inserted or Deleted : " + rows);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FormatUtils.logError(false, "ClearingProvider", "Exception at bulk insert  " + e.toString());
            rows = 0;
        } finally {
            db.endTransaction();
            db.execSQL("PRAGMA synchronous=NORMAL");
        }
        return rows;
    }

    private SQLiteDatabase getWritableDb() {
        // dbHelper is null until onCreate runs. The first call opens or creates the file and runs
        // ClearingDbHelper.onCreate or onUpgrade as needed.
        return dbHelper.getWritableDatabase();
    }

    private SQLiteDatabase getReadableDb() {
        return dbHelper.getReadableDatabase();
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        FormatUtils.log(false, "ClearingProvider", "delete");

        SQLiteDatabase db = getWritableDb();
        int rows = 0;
        // Any other URI, including a single-record one, returns 0 without touching the table. A
        // null where deletes every row.
        if (uriMatcher.match(uri) == ALL_HISTORY) {
            rows = db.delete("History", where, selectionArgs);
        }
        FormatUtils.log(false, "ClearingProvider", "deleted: " + rows + " rows");
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case RECORDS:
                return "vnd.android.cursor.item/vnd.uplicali.ralvolia.ClearingProvider";
            case HISTORY:
            case ALL_HISTORY:
                return "vnd.android.cursor.dir/vnd.uplicali.ralvolia.ClearingProvider";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues content) {

        FormatUtils.log(false, "ClearingProvider", "insert");
        SQLiteDatabase db = getWritableDb();
        // Returns null whatever happens, so a caller learns neither the new row id nor a failure
        // from the result.
        if (uriMatcher.match(uri) == ALL_HISTORY) {
            long id = db.insert("History", null, content);
            FormatUtils.log(false, "ClearingProvider", "insert row with id:" + id);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        FormatUtils.log(false, "ClearingProvider", "provider created ");
        // Constructing the helper does not open the database; that waits for the first
        // getWritableDb or getReadableDb call. A new object is never null, so this returns true.
        dbHelper = new ClearingDbHelper(getContext());
        return dbHelper != null;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String where,
                        String[] selectionArgs, String sortOrder) {
        FormatUtils.log(false, "ClearingProvider", "query " + uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case RECORDS:
                // parseId reads the digits matched by '#', and this filter is ANDed with the
                // caller's where. For example, History/5 with where Amount>10 selects rows with
                // _id=5 AND Amount>10.
                builder.appendWhere("_id=" + ContentUris.parseId(uri));
                builder.setTables("History");
                break;
            case HISTORY:
            case ALL_HISTORY:
                builder.setTables("History");
                break;
            default:
                throw new IllegalArgumentException("Unrecognized URI: " + uri);
        }

        try {
            cursor = builder.query(getReadableDb(), columns, where, selectionArgs, null, null, sortOrder);

            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            FormatUtils.logError(false, "ClearingProvider", "Exception at query  " + e.toString());
            cursor = null;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        FormatUtils.log(false, "ClearingProvider", "update");
        int count = 0;
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = getWritableDb();
        // Only a single-record URI is accepted. The rows changed are the ones chosen by where and
        // selectionArgs, and the id in the URI is not part of the filter.
        if (uriType == RECORDS) {
            String table = "History";
            count = db.update(table, values, where, selectionArgs);
        }
        return count;
    }
}
