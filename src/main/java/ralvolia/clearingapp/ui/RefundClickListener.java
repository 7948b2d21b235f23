package ralvolia.clearingapp.ui;

import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

class RefundClickListener implements View.OnClickListener{
    final DealDetailsFragment fragment;

    RefundClickListener(DealDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View s) {

        FormatUtils.log(false, "DealDetailsFragment", "ClickToOrder item " + fragment.getDealId() + "  ");

        // Only opens the refund dialog. The deal changes only after that dialog reports success.
        fragment.showRefundDialog();
    }

}
