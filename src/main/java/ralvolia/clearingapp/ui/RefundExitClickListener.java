/*
 * Refund dialog exit: reports false to the deal details fragment, where it changes nothing, then
 * closes only the refund dialog.
 */
package ralvolia.clearingapp.ui;

import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

class RefundExitClickListener implements View.OnClickListener{
    final DealRefundInfoFragment theFrag;

    RefundExitClickListener(DealRefundInfoFragment theFrag) {
        this.theFrag = theFrag;
    }

    @Override
    public void onClick(View v) {

        FormatUtils.log(false,"DealRefundInfoFragment", "ClickToExit  ");

        theFrag.resultListener.onComplete(false);
        theFrag.dismiss();
    }

}
