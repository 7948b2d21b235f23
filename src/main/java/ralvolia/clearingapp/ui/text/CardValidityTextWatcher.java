/*
 * Checks the month and year of a card validity field after each edit: it strips "/", pads or
 * clears a bad month, clears a year below 14, then writes back FormatUtils.insertSeparator's
 * result with "/" and 2.
 */
package ralvolia.clearingapp.ui.text;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import ralvolia.clearingapp.log.FormatUtils;

public class CardValidityTextWatcher implements TextWatcher {
    /**
     * Blocks the nested afterTextChanged calls that clear and insert trigger on the same thread.
     */
    boolean updating = false;
    String text = "";
    String formattedText = "";
    int month = 0;
    int year = 0;

    public CardValidityTextWatcher(){

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        if (!updating && !TextUtils.isEmpty(s)) {
            updating = true;
            try {
                text = s.toString().replaceAll("/","");
                // Check valid month value
                if (s.toString().length() >= 3){
                    month = Integer.valueOf(text.substring(0,2));
                    if(month<1 || month> 12){
                        month = Integer.valueOf(text.substring(0,1));
                        if(month<1){
                            // Empty all value
                            text = "";
                            s.clear();
                        }else {
                            // Add leading zero
                            text = "0" + text;
                        }
                    }
                }

                // Check valid year value
                if (text.length() >= 4){
                    // Example: "1210" yields year 10, which is below 14, so the field is cleared.
                    year = Integer.valueOf(text.substring(2,4));
                    if(year<14){
                        //year must to be grater(>=) than 2014
                        // Empty all value
                        text = "";
                        s.clear();
                    }
                }
                formattedText = FormatUtils.insertSeparator("/", text, 2);
                if (!TextUtils.isEmpty(formattedText)) {
                    // Skipping a rewrite when the result already matches the field avoids clearing
                    // and reinserting identical text.
                    if(!formattedText.equals(s.toString())){
                        s.clear();
                        s.insert(0, formattedText);
                    }
                }
            } catch (Exception e) {
                // Reached when Integer.valueOf meets a non-digit; the field keeps what was typed.
                FormatUtils.logError(false, "CardValidityTextWatcher", "CardValidityTextWatcher exception: " + e.toString());
            }
            updating = false;
        }
    }
}
