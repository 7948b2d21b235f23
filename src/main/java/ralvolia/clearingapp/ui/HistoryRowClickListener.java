/*
 * Click handler shared by every history row: it reads the record id that HistoryListAdapter wrote
 * into the row's id text view and asks the adapter's fragment to show that deal.
 */
package ralvolia.clearingapp.ui;

import android.view.View;
import android.widget.TextView;

import ralvolia.clearingapp.R;
import ralvolia.clearingapp.log.FormatUtils;

class HistoryRowClickListener implements View.OnClickListener {

    // constants for this screen
    private static final boolean Enabled = false;

    /*
    *   members
    * */
    final HistoryListAdapter adapter;

    HistoryRowClickListener(final HistoryListAdapter historyListAdapter) {
        adapter = historyListAdapter;
    }

    @Override
    public void onClick(final View v) {
        FormatUtils.log(Enabled, "HistoryListAdapter", "onClick");
        final TextView textID = (TextView) v.findViewById(R.id.rowID);
        final String stringID = textID.getText().toString();
        // Integer.parseInt needs decimal integer text; an id of -1 is skipped, so no deal dialog
        // opens.
        final int idToDisplay = Integer.parseInt(stringID);
        if (idToDisplay  != -1) { // data row
            FormatUtils.log(Enabled, "HistoryListAdapter", "showDeal of row: " + idToDisplay);
            adapter.listener.showDeal(idToDisplay);
        }
    }
}
