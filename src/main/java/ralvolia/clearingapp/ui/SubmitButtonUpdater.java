/*
 * Runs on the UI thread to paint the submit button active or grey from the computed result.
 */
package ralvolia.clearingapp.ui;

import ralvolia.clearingapp.R;

class SubmitButtonUpdater implements Runnable {
    final ClearingView owner;
    final Boolean buttonActive;

    SubmitButtonUpdater(ClearingView _owner, Boolean _buttonActive){
        owner=_owner;
        buttonActive =_buttonActive;
    }
    @Override
    public void run() {
        // Update button state
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

            // Outside signal mode the result alone decides; in signal mode the ready checkbox also
            // has to be checked, so true with an unchecked box still shows grey.
            if ((!owner.signalMode && buttonActive ) || (owner.signalMode && buttonActive  && owner.readySignalChecked )  ) {
                owner.submitButton.setBackground(owner.context.getResources().getDrawable(R.drawable.button_round));
            } else {
                owner.submitButton.setBackground(owner.context.getResources().getDrawable(R.drawable.button_round_grey));

            }
        } else {
            // Older platforms lack setBackground, so the same rule sets the resource id instead.
            if ((!owner.signalMode && buttonActive ) || (owner.signalMode && buttonActive  && owner.readySignalChecked ) ) {
                owner.submitButton.setBackgroundResource( R.drawable.button_round);

            } else {
                owner.submitButton.setBackgroundResource( R.drawable.button_round_grey);
            }
        }

    }
}
