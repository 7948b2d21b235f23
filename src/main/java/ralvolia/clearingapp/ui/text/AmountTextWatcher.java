/*
 * Reformats an amount field in place after each non-empty edit with the string
 * FormatUtils.formatThousands returns, then asks the attached ClearingView to check the amount
 * value.
 */
package ralvolia.clearingapp.ui.text;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import ralvolia.clearingapp.log.FormatUtils;
import ralvolia.clearingapp.ui.ClearingView;

public class AmountTextWatcher implements TextWatcher {
    /**
     * Guards against re-entry: clear and insert below fire afterTextChanged again on the same
     * thread, and synchronized does not stop that because its lock is reentrant.
     */
    boolean updating = false;
    String formattedText = "";
    ClearingView listener = null;

    public AmountTextWatcher() {
    }

    public AmountTextWatcher(ClearingView inputListener){
        listener = inputListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        // Empty text skips everything here, so the listener is not told when the field is cleared.
        if (!updating && !TextUtils.isEmpty(s)) {
            updating = true;
            try {
                formattedText = FormatUtils.formatThousands(s.toString());
                // An empty formatting result leaves the typed text untouched.
                if (!TextUtils.isEmpty(formattedText)) {
                    s.clear();
                    s.insert(0, formattedText);
                }
            } catch (Exception e) {
                FormatUtils.logError(false, "CardNumberTextWatcher", "AmountTextWatcher exception: " + e.toString());
            }
            updating = false;
            if (listener != null) {
                listener.checkAmountValue();
            }
        }
    }
}
