/*
 * After each edit, passes a card number field longer than nine characters to
 * FormatUtils.insertSeparator with "-" and 4 and writes the result back, then reports to the
 * ClearingInputView whether the field holds any text.
 */
package ralvolia.clearingapp.ui.text;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import ralvolia.clearingapp.log.FormatUtils;
import ralvolia.clearingapp.ui.ClearingInputView;

public class CardNumberTextWatcher implements TextWatcher {
    /**
     * Set while the field is being rewritten, so that the nested afterTextChanged calls triggered
     * by clear and insert return without formatting again or notifying the listener.
     */
    boolean updating = false;
    String formattedText = "";
    ClearingInputView listener = null;

    public CardNumberTextWatcher() {
    }

    public CardNumberTextWatcher(ClearingInputView inputListener){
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
        if (!updating) {
            // Text of nine characters or fewer, including empty text, is left as typed but still
            // reaches the listener below.
            if (s.length() > 9) {
                updating = true;
                try {
                    formattedText = FormatUtils.insertSeparator("-", s.toString(), 4);
                    if (!TextUtils.isEmpty(formattedText)) {
                        s.clear();
                        s.insert(0, formattedText);
                    }
                } catch (Exception e) {
                    FormatUtils.logError(false, "CardNumberTextWatcher", "CardNumberTextWatcher exception: " + e.toString());
                }
                updating = false;
            }
            if (listener != null) {
                listener.updateCardInput(!TextUtils.isEmpty(s));
            }
        }
    }
}
