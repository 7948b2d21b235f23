/*
 * List adapter that turns ClearingRecord items into history rows, each showing the id, a signed
 * amount with a currency symbol and color, the card number and the details. The constructor
 * resolves the number format, symbols, colors and text direction once; getView then reuses rows
 * through a HistoryRowViews holder kept in the row tag. One click listener is shared by all rows
 * and reports the tapped record id to the owning fragment. The list given to the constructor goes
 * both to ArrayAdapter, which supplies items through getItem, and to deals, which only decides
 * whether rows get bound.
 */
package ralvolia.clearingapp.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import ralvolia.clearingapp.R;
import ralvolia.clearingapp.data.ClearingRecord;
import ralvolia.clearingapp.log.FormatUtils;

public class HistoryListAdapter extends ArrayAdapter {

    // constants for this screen
    private static final boolean Enabled = false;

    /*
    *   members
    * */
    HistoryListFragment listener;
    /**
     * Holder of the row being bound right now; reassigned on every getView call.
     */
    HistoryRowViews viewHolder;
    NumberFormat amountFormat;

    /**
     * Same list object passed to super; when it is null, getView returns rows without binding data
     * or a click listener.
     */
    ArrayList deals;
    /**
     * A single instance serves every row, since it finds the id from the clicked row's own view.
     */
    View.OnClickListener rowClickListener = new HistoryRowClickListener(this);

    /**
     * amountSign, amount and amountText are scratch values overwritten for each row in getView.
     */
    String amountSign;
    Double amount;
    String amountText;

    String nisSymbol;
    String dollarSymbol;
    String euroSymbol;
    int whiteColor;
    int redColor;
    Boolean rtl;

    public HistoryListAdapter(final Context context, final int layout, final ArrayList objects, final HistoryListFragment fragment) {
        super(context, layout, objects);
        FormatUtils.log(Enabled, "HistoryListAdapter", "OrderHistoryItemsListAdapter");

        listener = fragment;
        deals = objects;
        // Locale.US with grouping and exactly two fraction digits, so 1234.5 formats as 1,234.50
        // whatever the device locale.
        amountFormat = NumberFormat.getInstance(Locale.US);
        amountFormat.setGroupingUsed(true);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setMaximumFractionDigits(2);

        nisSymbol = context.getResources().getString(R.string.Nis);
        dollarSymbol = context.getString(R.string.Dollar);
        euroSymbol = context.getString(R.string.Euro);

        whiteColor = context.getResources().getColor(R.color.color_white);
        redColor = context.getResources().getColor(R.color.color_red);

        // HistoryListFragment applies the same preference key and version rule to pick its list
        // layout, so the list and its rows share one direction.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            rtl = preferences.getBoolean(context.getString(R.string.showAsRTL), true); // RTL setting for versions before JELLY_BEAN_MR1
        } else {
            rtl = false; // LTR for all above
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        FormatUtils.log(Enabled, "HistoryListAdapter", "getView: " + position);
        View row = convertView;
        // A recycled row keeps the layout it was first inflated with and reuses the holder stored
        // in its tag.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (!rtl) {
                row = inflater.inflate(R.layout.history_row, parent, false);
            } else {
                row = inflater.inflate(R.layout.history_row_rtl, parent, false);
            }
            if (row == null) {
                // A null inflation result is handed back to the list as is.
                return null;
            }
            viewHolder = new HistoryRowViews();
            viewHolder.idView = (TextView) row.findViewById(R.id.rowID);
            viewHolder.amountView = (TextView) row.findViewById(R.id.rowAmount);
            viewHolder.cardView = (TextView) row.findViewById(R.id.rowCard);
            viewHolder.detailsView = (TextView) row.findViewById(R.id.rowDetails);
            row.setTag(viewHolder);
        } else {
            viewHolder = (HistoryRowViews) convertView.getTag();
        }

        if (deals != null) {
            try {
                ClearingRecord item = (ClearingRecord) this.getItem(position);

                amountText = "";
                // Zero counts as non-negative and gets a one-space sign and white text. Negative
                // amounts are negated so the formatter prints no minus: -12.5 in currency 1 with
                // rtl false becomes "12.50 - " followed by the dollar symbol, in red.
                if ((item.getAmount() >= 0)) {
                    amountSign = " ";
                    amount = item.getAmount();
                    viewHolder.amountView.setTextColor(whiteColor);
                } else {
                    amountSign = " - ";
                    amount = -1 * item.getAmount(); // negative value
                    viewHolder.amountView.setTextColor(redColor);
                }
                // In right-to-left mode the symbol comes first, so the same record reads as the
                // dollar symbol followed by " - 12.50".
                switch (item.getCurrency()) {
                    case 0: // Nis
                        if (!rtl) {
                            amountText = amountFormat.format(amount) + amountSign + nisSymbol;
                        }
                        else {
                            amountText = nisSymbol + amountSign +  amountFormat.format(amount);
                        }
                        break;
                    case 1: // Dollar
                        if (!rtl) {
                            amountText = amountFormat.format(amount) + amountSign + dollarSymbol;
                        }
                        else {
                            amountText = dollarSymbol + amountSign + amountFormat.format(amount);
                        }
                        break;
                    case 2: // Euro
                        if (!rtl) {
                            amountText = amountFormat.format(amount) + amountSign + euroSymbol;
                        }
                        else {
                            amountText = euroSymbol + amountSign + amountFormat.format(amount);
                        }
                        break;
                    // Other currency codes get no symbol and no separate sign; the raw amount is
                    // formatted, so -12.5 shows as -12.50, still in the color set above.
                    default:
                        amountText = amountFormat.format(item.getAmount());
                        break;
                }
                // The id is written as decimal text; HistoryRowClickListener parses it back when
                // the row is clicked.
                viewHolder.idView.setText(String.valueOf(item.getId()));
                viewHolder.amountView.setText(amountText);
                viewHolder.cardView.setText(item.getCardNumber());
                viewHolder.detailsView.setText(item.getReference());
            } catch (android.content.res.Resources.NotFoundException e) {
                FormatUtils.logError(Enabled, "HistoryListAdapter", "getView exception - " + e.toString());
            }
            // Set on the whole row each time, for fresh and recycled rows alike.
            row.setOnClickListener(rowClickListener);
        }
        return row;
    }
}
