package ralvolia.clearingapp.ui;

import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

class RefundSubmitClickListener implements View.OnClickListener{
    final DealRefundInfoFragment theFrag;

    RefundSubmitClickListener(DealRefundInfoFragment theFrag) {
        this.theFrag = theFrag;
    }

    @Override
    public void onClick(View v) {

        FormatUtils.log(false, "DealRefundInfoFragment", "ClickToSubmit");
        // On success the refund starts inside onComplete before dismiss() runs here. On failure only
        // onComplete(false) is sent, and it has no effect.
        Boolean ok = theFrag.checkValues();
        if (ok) {
            theFrag.resultListener.onComplete(true);
            theFrag.dismiss();
        }
        else {
            theFrag.resultListener.onComplete(false);
        }

    }

}
