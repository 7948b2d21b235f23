package ralvolia.clearingapp.ui;

import android.view.View;

import ralvolia.clearingapp.log.FormatUtils;

/**
 * Exit handler. It calls dismiss() without storing or sending the confirmation code.
 */
class RefusalExitListener implements View.OnClickListener {
    final RefusalDialogFragment fragment;

    RefusalExitListener(RefusalDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        FormatUtils.log(false, "RefusalDialogFragment", "Click To Exit");
        fragment.dismiss();
    }
}
