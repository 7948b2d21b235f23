/*
 * Click handler that logs the deal id of its DealDetailsFragment under that class's tag and then
 * asks the fragment to show its refund dialog.
 */
package ralvolia.clearingapp.ui;

import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

class RefundClickListener implements View.OnClickListener{
    final DealDetailsFragment theFrag;

    RefundClickListener(DealDetailsFragment theFrag) {
        this.theFrag = theFrag;
    }

    @Override
    public void onClick(View v) {

        FormatUtils.log(false, "DealDetailsFragment", "ClickToOrder item " + theFrag.getDealId() + "  ");

        // Only opens the refund dialog. The deal changes only after that dialog reports success.
        theFrag.showRefundDialog();
    }

}
