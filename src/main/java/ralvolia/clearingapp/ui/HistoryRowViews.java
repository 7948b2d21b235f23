/*
 * A row's four text views, cached as its tag by getView.
 */
package ralvolia.clearingapp.ui;

import android.widget.TextView;

class HistoryRowViews {
    TextView idView;
    TextView amountView;
    TextView cardView;
    TextView detailsView;
}
