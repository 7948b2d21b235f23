package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.communication.httpService;
import ralvolia.clearingapp.data.ClearingRecord;
import ralvolia.clearingapp.data.HistoryContract;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;

/**
 * History screen listing deals from the local history URI through loader 55, highest _id first.
 * Exit restores terminal mode 1.
 */
public class HistoryListFragment extends android.support.v4.app.ListFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks, View.OnClickListener {

    // constants for this screen
    private static final boolean Enabled = false;

    /*
    *   members
    * */
    private HistoryListAdapter adapter;
    private ArrayList deals;
    private Button exitButton;

    /**
     * requestTransactionList -
     *      send explicit intent/request to retrieve
     *      transaction history from the remote server.
     * */
    private void requestTransactionList() {
        FormatUtils.log(Enabled, "HistoryListFragment", "requestTransactionList");
        final LocalDataWarehouse session = ClearingApp.getInstance().getDataWarehouse();
        final Intent service = new Intent(getActivity(), httpService.class);
        service.putExtra("commandsCodes", 50);
        service.putExtra("LoginUserName", session.getLoginName());
        service.putExtra("LoginPassword", session.getPassword());
        service.putExtra("LoginTerm", session.getTerminalNumber());
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        String day = today.format("%d/%m/%Y");
        service.putExtra("StartDate", day);
        service.putExtra("EndDate", day);
        service.putExtra("TransType", "1");
        getActivity().startService(service);
    }

    /**
     * loadDealsHistory -
     *      convert cursor returned from the local data-base
     *      to an array list
     * */
    private void loadDealsHistory(final Cursor c) { // move over the results, convert to array list
        FormatUtils.log(Enabled, "HistoryListFragment", "loadDealsHistory");
        // A null cursor adds nothing and skips the adapter notify. The list was already cleared by
        // the caller.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // Rows without an _id column are skipped. The other columns are looked up by
                    // name per row and must be in the loader projection.
                    final int columnIndex = c.getColumnIndex("_id");
                    if (columnIndex >= 0) {
                        final int idValue = c.getInt(columnIndex);
                        ClearingRecord deal = new ClearingRecord();
                        deal.setId(idValue);
                        deal.setCurrency(c.getInt(c.getColumnIndex("Currency")));
                        deal.setAmount(c.getDouble(c.getColumnIndex("Amount")));
                        deal.setCardNumber(c.getString(c.getColumnIndex("CardNumber")));
                        deal.setReference(c.getString(c.getColumnIndex("Details")));
                        deals.add(deal); // array list
                    }
                }
                // The adapter is notified once, after all rows are added. An exception stops the
                // copy partway and skips this notify.
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                FormatUtils.logError(Enabled, "HistoryListFragment", "loadDealsHistory exception" + e.toString());
            }
        }
    }

    /**
     * exitFragment -
     *      exit / close this fragment
     * */
    private void exitFragment() {
        FormatUtils.log(Enabled, "HistoryListFragment", "exitFragment");
        ClearingApp.getInstance().getDataWarehouse().setTerminalMode(1);
        getFragmentManager().popBackStack();
    }

    /**
     * onCreateLoader - implements conforms
     *      called to create content loader
     *
     * @param id     int - operation type
     * @param bundle Bundle - not in use
     * @return q - content loader
     */
    @Override
    public android.support.v4.content.Loader onCreateLoader(final int id, final Bundle bundle) {
        FormatUtils.log(Enabled, "HistoryListFragment", "onCreateLoader");
        // Only loader id 55 is served; any other id returns null.
        if (id == 55) {
            try {
                // Must include every column loadDealsHistory reads, or getColumnIndex returns -1
                // for it.
                final String[] projection = {"_id", "Currency", "Amount", "CardNumber", "Details"};
                return new android.support.v4.content.CursorLoader(getActivity(), HistoryContract.HISTORY_URI, projection, null, null, "_id DESC");
            } catch (Exception e) {
                FormatUtils.logError(Enabled, "HistoryListFragment", "onCreateLoader exception" + e.toString());
            }
        }
        return null;
    }

    /**
     * onCreateView -
     * @param inflater - LayoutInflater
     * @param container - ViewGroup
     * @param savedInstanceState  - Bundle
     * @return View - created view
     * */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        FormatUtils.log(Enabled, "HistoryListFragment", "onCreateView");
        View fragmentView = null;
        if (inflater == null) {
            FormatUtils.log(Enabled, "HistoryListFragment", "onCreateView inflater null  ");
        } else {
            // Same RTL rule as HistoryListAdapter. Both must agree so the rows match the list
            // layout; the adapter picks its own row layout.
            boolean rtl = true;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                rtl = preferences.getBoolean(getResources().getString(R.string.showAsRTL), true); // RTL setting for versions before JELLY_BEAN_MR1
            } else {
                rtl = false; // LTR for all above
            }

            if (!rtl) {
                fragmentView = inflater.inflate(R.layout.history_list, container, false);
            } else {
                fragmentView = inflater.inflate(R.layout.history_list_rtl, container, false);
            }
            if (fragmentView == null) {
                FormatUtils.log(Enabled, "HistoryListFragment", "onCreateView view null  ");
            } else {
                final ListView lv = (ListView) fragmentView.findViewById(android.R.id.list);
                // deals is created in onAttach(Activity) before the view is built, so the adapter shares
                // that list and sees rows added later.
                adapter = new HistoryListAdapter(getActivity(), R.layout.history_row, deals, this);
                lv.setAdapter(adapter);
                exitButton = (Button) fragmentView.findViewById(R.id.exitHistory);
                exitButton.setOnClickListener(this);

                ClearingApp.getInstance().getDataWarehouse().setTerminalMode(3); // history state
            }
        }
        return fragmentView;
    }

    /**
     * showDeal -
     * @param row - int - row in list
     *      show deal details dialog
     * */
    public void showDeal(final int row) {
        // row is the record _id read from the row's id view, not a list position.
        FormatUtils.log(Enabled, "HistoryListFragment", "showDeal" + row);
        if (row != -1) {
            // Only one details dialog is kept under the tag DealDetailsFragment; an existing one
            // is removed first.
            android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            android.support.v4.app.Fragment detailsFragment = getFragmentManager().findFragmentByTag("DealDetailsFragment");
            if (detailsFragment != null) {
                ft.remove(detailsFragment);
                ft.commit();
                ft = getFragmentManager().beginTransaction();
            }
            DealDetailsFragment.newInstance(row).show(ft, "DealDetailsFragment");

            // A transaction list request is sent every time a deal is shown.
            requestTransactionList();
        }
    }

    /**
     * onAttach -
     * @param activity activity - host activity
     *
     *      override to start content loader and init
     *      handler from the inflated UI event
     *
     * */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        FormatUtils.log(Enabled, "HistoryListFragment", "onAttach");

        // The list is recreated on each attach, before the loader starts, so the load callbacks
        // find it non-null.
        deals = new ArrayList();

        Bundle args = new Bundle();
        args.clear();

        // The bundle is empty; onCreateLoader(int, Bundle) does not read it.
        getLoaderManager().initLoader(55, args, this);
    }

    /**
     * onLoaderReset -  implements conforms
     * @param objectLoader q object
     * */
    @Override
    public void onLoaderReset(final android.support.v4.content.Loader objectLoader) {
        FormatUtils.log(Enabled, "HistoryListFragment", "onLoaderReset");
        adapter.notifyDataSetChanged();
    }

    /**
     *  onLoadFinished - implements conforms
     * @param objectLoader q object
     * @param cursor Cursor object
     *      called when data ready/converted from cursor to an array list
     * */
    public void onLoadFinished(final android.support.v4.content.Loader objectLoader, final Cursor cursor) {
        FormatUtils.log(Enabled, "HistoryListFragment", "onLoadFinished");
        final int historyLoaderId = 55;

        // Only results from loader 55 replace the list. It is cleared first so that reloads do not
        // duplicate rows.
        if (objectLoader.getId() == historyLoaderId) {
            deals.clear();
            loadDealsHistory(cursor); // convert result set to array list
        }
    }

    @Override
    public void onLoadFinished(final android.support.v4.content.Loader objectLoader, final Object data) {
        // Untyped overload forwarding to the Cursor version; data must be a Cursor or null.
        onLoadFinished(objectLoader, (Cursor) data);
    }

    /**
     * onClick  - implements conforms
     * @param v view
     *
     */
    @Override
    public void onClick(final View v) {
        FormatUtils.log(Enabled, "HistoryListFragment", "onClick");
        if (v == exitButton) {
            exitFragment();
        }
    }
}
