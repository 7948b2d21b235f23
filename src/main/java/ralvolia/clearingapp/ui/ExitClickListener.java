/*
 * Closes the deal details dialog on its exit button and calls no refund result listener, so no
 * refund is sent.
 */
package ralvolia.clearingapp.ui;

import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

class ExitClickListener implements View.OnClickListener{
    final DealDetailsFragment theFrag;

    ExitClickListener(DealDetailsFragment theFrag) {
        this.theFrag = theFrag;
    }

    @Override
    public void onClick(View v) {

        FormatUtils.log(false,"DealDetailsFragment", "ClickToExit  ");

        theFrag.dismiss();

    }

}
