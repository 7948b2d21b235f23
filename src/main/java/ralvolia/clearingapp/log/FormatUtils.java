/*
 * Static helpers that turn payment values into display text, read string elements from an XML
 * stream, insert grouping separators into typed numbers or strings, and decode hex text. The log
 * and logError methods have empty bodies, so every logging call through them does nothing.
 */
package ralvolia.clearingapp.log;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ralvolia.clearingapp.R;

public class FormatUtils {

    /**
     * Builds a multi-line summary that starts with the payment type name taken from payment_array
     * at index payType, so payType must be a valid index. Type 1 adds the count and then either
     * first and other amounts (when firstAmount is non-zero) or a single amount from otherAmount.
     * Type 2 adds the count and payAmount, and any other type stops after the first line.
     */
    public static String formatPayment(Context context, int payType, int payCount, Double firstAmount, Double otherAmount, Double payAmount) {
        log(false, "utils", "formatPayment");

        if (context == null)
            return null;

        // Uses the US locale with exactly two decimals, so 1234.5 formats as 1,234.50.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setGroupingUsed(true);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);

        Resources res = context.getResources();
        String[] payTypeList = res.getStringArray(R.array.payment_array);
        String text = context.getResources().getString(R.string.txtPaymentType) + ": " + payTypeList[payType];

        if (payType == 1) {
            text +="\n";
            text += context.getResources().getString(R.string.txtPayments) + ": " + payCount;

            if (firstAmount != 0.0){
                text +="\n";
                text += context.getResources().getString(R.string.txtFirstAmount) + ": ";
                // A negative amount is shown as its absolute value followed by " - ", so -20.0
                // becomes "20.00 - ".
                text += (firstAmount >= 0.0)?numberFormat.format(firstAmount):numberFormat.format(-1 * firstAmount) + " - ";

                text +="\n";
                text += context.getResources().getString(R.string.txtOtherAmount) + ": ";
                text += (otherAmount >= 0.0)?numberFormat.format(otherAmount):numberFormat.format(-1 * otherAmount) + " - ";
            }
            else{
                text +="\n";
                text += context.getResources().getString(R.string.txtPaymentAmount) + ": ";
                text += (otherAmount >= 0.0)?numberFormat.format(otherAmount):numberFormat.format(-1 * otherAmount) + " - ";
            }
        }
        else if (payType == 2) {
            text +="\n";
            text += context.getResources().getString(R.string.txtPayments) + ": " + payCount;
            text +="\n";
            text += context.getResources().getString(R.string.txtPaymentAmount) + ": ";
            text += (payAmount >= 0.0)?numberFormat.format(payAmount):numberFormat.format(-1 * payAmount) + " - ";
        }
        return text;
    }


    /**
     * Collects the text of every string element in document order, joined by a scissors character.
     * Returns null if none is found; on a parse error it returns whatever was collected up to that
     * point.
     */
    public static String readStringsFromXml(InputStream is) {
        String text = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(is, null);
            int eventType = parser.getEventType();
            String tag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                tag = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        if (tag.equals("string")) {
                            if (text == null)
                                text = parser.nextText();
                            else
                                text += ("\u2702" + parser.nextText());
                            log(false, "utils" , "found text: " + text);
                        }

                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            logError(false, "utils" , "convertXMLStreamToString Exception:"+e.toString());
        }
        return text;
    }


    /**
     * Reformats a typed number with comma grouping and at most two fraction digits. Returns null
     * when the input is empty, is three characters or fewer, ends with a dot, or already equals
     * the result, so null means there is nothing to change.
     */
    public static String formatThousands(String value) {

        if (TextUtils.isEmpty(value))
            return null;

        if ((value.length() <= 3)  || value.endsWith("."))
            return null;

        String fraction = "";
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('.');
        splitter.setString(value);
        String wholeNumber = splitter.next();
        if (splitter.hasNext())
            fraction = splitter.next();

        // put thousands separators
        StringBuilder sb = new StringBuilder(wholeNumber.replaceAll(",",""));
        // Inserts commas every three digits from the right. For "1234567", positions 4 and then 1
        // give "1,234,567". For a negative number the loop stops at position 1, so no comma
        // follows the minus sign.
        int nextPosition = sb.length() - 3;
        while (nextPosition > (wholeNumber.startsWith("-") ? 1 : 0)) {
            sb.insert(nextPosition, ',');
            nextPosition -= 3;
        }
        String processedValue = sb.toString();

        if (!TextUtils.isEmpty(fraction)){
            // Extra fraction digits are cut off, not rounded, so "12.345" becomes "12.34".
            if (fraction.length() > 2)
                fraction = fraction.substring(0, 2);
            processedValue += ("." + fraction);
        }

        // maybe no change
        if (value.equals(processedValue))
            return null;
        else
            return processedValue;
    }

    /**
     * Strips any existing separators, then inserts the separator after every charactersBetween
     * characters. For "-", "12345678" and 4 it gives "1234-5678". Returns null for empty input,
     * non-positive spacing, a string no longer than the spacing, or no change.
     */
    public static String insertSeparator(String separator, String string, int charactersBetween) {

        if (TextUtils.isEmpty(separator) || TextUtils.isEmpty(string) || charactersBetween <= 0)
            return null;

        if (string.length() <= charactersBetween)
            return null;

        // remove separator if already inserted
        StringBuilder sb = new StringBuilder(string.replace(separator, ""));
        int nextPosition = charactersBetween;

        while (nextPosition < sb.length()) {
            sb.insert(nextPosition, separator);
            // The step includes the separator length because each inserted separator shifts the
            // following characters to the right.
            nextPosition += (charactersBetween + separator.length());
        }
        String processedValue = sb.toString();

        // maybe no change
        if (string.equals(processedValue))
            return null;

        else
            return sb.toString();
    }


    /**
     * Turns each pair of hex digits into one char, so "4142" becomes "AB". An odd length throws
     * StringIndexOutOfBoundsException on the last pair, and a non-hex pair throws
     * NumberFormatException.
     */
    public static String decodeHex(String string) {
        String text = "";
        if (TextUtils.isEmpty(string))
            return null;

        int pos = 0;
        while (pos < string.length()) {
            String hexElement = string.substring(pos, pos + 2);
            char character = (char) Integer.parseInt(hexElement, 16);
            text += character;
            pos += 2;

        }
        return text;
    }


    public static void log(boolean show, String tag, String message) {}

    public static void logError(boolean show, String tag, String errorMessage) {}


}
