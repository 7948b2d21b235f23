/*
 * Gives the History table URI, which is the base content URI plus the path History.
 */
package ralvolia.clearingapp.data;

import android.net.Uri;

public class HistoryContract {

    // table contents
    public static final Uri HISTORY_URI = ClearingContract.CONTENT_URI
            .buildUpon().appendPath("History").build();

}
