/*
 * Runnable that ClearingInputView posts to the UI thread to show whether the form is valid.
 * Outside confirm mode it swaps the submit button's background between the normal and grey
 * drawables. In confirm mode it sets the ready checkbox instead.
 */
package ralvolia.clearingapp.ui;

import android.os.Build;

import ralvolia.clearingapp.R;

class SubmitButtonStateUpdater implements Runnable {
    final Boolean enabled;
    final ClearingInputView inputView;

    SubmitButtonStateUpdater(ClearingInputView inputView, Boolean status) {
        this.inputView = inputView;
        enabled = status;
    }

    @Override
    public void run() {
        if (!inputView.confirmMode) {
            // Only the background changes here; the button's enabled state is left as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (enabled) {
                    inputView.submitButton.setBackground(inputView.context.getResources().getDrawable(R.drawable.button_round));
                } else {
                    inputView.submitButton.setBackground(inputView.context.getResources().getDrawable(R.drawable.button_round_grey));
                }
            } else {
                if (enabled) {
                    inputView.submitButton.setBackgroundResource(R.drawable.button_round);
                } else {
                    inputView.submitButton.setBackgroundResource(R.drawable.button_round_grey);
                }
            }
        } else {
            inputView.readySignal.setChecked(enabled);
        }
    }

}
