package ralvolia.clearingapp.ui;

import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

class RefundSubmitClickListener implements View.OnClickListener{
    final DealRefundInfoFragment fragment;

    RefundSubmitClickListener(DealRefundInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View s) {

        FormatUtils.log(false, "DealRefundInfoFragment", "ClickToSubmit");
        // On success the refund starts inside onComplete before dismiss() runs here. On failure only
        // onComplete(false) is sent, and it has no effect.
        Boolean ok = fragment.checkValues();
        if (ok) {
            fragment.resultListener.onComplete(true);
            fragment.dismiss();
        }
        else {
            fragment.resultListener.onComplete(false);
        }

    }

}
