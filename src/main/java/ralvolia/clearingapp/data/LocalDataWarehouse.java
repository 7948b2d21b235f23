/*
 * Keeps the app's in-memory session state: login and terminal data, the terminal's limits and
 * supplier numbers, and the fields of the deal being entered. clearDeal resets only the deal part,
 * while setLoggedIn(false) wipes the login part. init must run before any method that uses
 * context. These are the name setters and refresh methods once a view is attached, and setLastTerm
 * and getLastTerm, which keep the last terminal in SharedPreferences. Two optional TextViews show
 * the login and terminal names as a label, " : " and the name.
 */
package ralvolia.clearingapp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.HashMap;

import ralvolia.clearingapp.R;
import ralvolia.clearingapp.log.FormatUtils;

public class LocalDataWarehouse {
    private int currency;
    private int maxPayments;
    private long lastStopTime;
    private int dealId;
    private int registrationNumber;
    private int paymentType;
    private int maxCreditPayments;
    private String cardNumber;
    private String loginName;
    private String cardTrack;
    private String terminalNumber;
    private String password;
    private String details;
    private boolean loggedIn;
    private String termName;
    /**
     * Optional views updated by the name setters. When a view is null, the setter only stores the
     * value.
     */
    private TextView loginNameView;
    private TextView termNameView;
    private int terminalMode;
    private Double amount;
    private Double firstAmount;
    private Integer paymentCount;
    private String cardValidity;
    private String cvv;
    private String userId;
    private String cardCompanyCode;
    /**
     * Maps a card company code to a supplier number. setSupplierNumbers fills it and
     * getSupplierNumber reads it.
     */
    HashMap supplierNumbers = new HashMap<String, String>();
    private String confirmationNumber;
    private Double otherAmount;
    private Double creditAmount;
    private Boolean clearingEnabled;

    private Context context = null;

    public int getMaxPayments() {
        return maxPayments;
    }


    public int getMaxCreditPayments() {
        return maxCreditPayments;
    }


    /**
     * Fields not set here stay null (cardNumber, cardValidity, cardCompanyCode and others) until
     * clearDeal or a setter runs. dealId starts at 0 and paymentCount at 0, while clearDeal sets
     * both to -1.
     */
    public LocalDataWarehouse() {
        loggedIn = false;
        loginNameView = null;
        termNameView = null;
        lastStopTime = 0L;
        firstAmount = 0.0;
        otherAmount = 0.0;
        creditAmount = 0.0;
        paymentCount = 0;
        clearingEnabled = false;
    }

    /**
     * 0 after init until setTerminalMode runs.
     */
    public int getTerminalMode() {
        return terminalMode;
    }

    public String getCardCompanyCode() {
        return cardCompanyCode;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    /**
     * Resets only the deal fields. Login data, terminal, maxPayments, maxCreditPayments,
     * registrationNumber, supplier numbers and lastStopTime are left as they are.
     */
    public void clearDeal() {

        FormatUtils.log(false, "localDataWarehouse", "clearDeal");
        dealId = -1;
        cardNumber = "";
        cardTrack = "";
        cardCompanyCode = "";
        cardValidity = "";
        cvv = "";
        userId = "";
        details = "";
        amount = 0.0;
        firstAmount = 0.0;
        otherAmount = 0.0;
        creditAmount = 0.0;
        paymentCount = -1;
        currency = 0;
        paymentType = 0;
        confirmationNumber = "";
        clearingEnabled = false;
    }

    public void setDealId(int id) {
        dealId = id;
    }

    /**
     * Kept across clearDeal and logout. The constructor's 0 means no stop time has been set.
     */
    public void setLastStopTime(long time) {
        lastStopTime = time;
    }

    /**
     * Sets terminalMode back to 0 as well as storing the context, so calling init again also
     * resets the mode.
     */
    public void init(Context c) {
        FormatUtils.log(false, "localDataWarehouse", "init");
        terminalMode = 0;
        context = c;
    }

    public void setLoginNameView(TextView v) {
        loginNameView = v;
    }

    public void setClearingEnabled(Boolean enabled) {
        clearingEnabled = enabled;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setPaymentCount(Integer count) {
        paymentCount = count;
    }

    /**
     * When a login view is attached, shows the label string, " : " and the name. For example,
     * label L and name op1 give "L : op1".
     */
    public void setLoginName(String name) {
        loginName = name;
        if (loginNameView != null) {
            loginNameView.setText(context.getString(R.string.txtLoginName) + " : " + name);
        }
    }

    /**
     * Logging out clears loginName, password and terminalNumber and sets the views back to bare
     * labels. termName is kept, so refreshTermNameView shows it again. Logging in only sets the
     * flag.
     */
    public void setLoggedIn(boolean login) {
        FormatUtils.log(false, "localDataWarehouse", "setIsLoggedin:" + login);
        loggedIn = login;
        if (!login) {
            loginName = "";
            password = "";
            terminalNumber = "";
            if (loginNameView != null) {
                loginNameView.setText(context.getString(R.string.txtLoginName));
            }
            if (termNameView != null) {
                termNameView.setText(context.getString(R.string.txtTermName));
            }
        }
    }

    public void setCurrency(int c) {
        currency = c;
    }

    public void setTermNameView(TextView v) {
        termNameView = v;
    }

    public void setFirstAmount(Double amount) {
        firstAmount = amount;
    }

    public void setPassword(String pwd) {
        password = pwd;
    }

    public boolean isLoggedIn() {
        FormatUtils.log(false, "localDataWarehouse", "isLoggedin:" + loggedIn);
        return loggedIn;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setPaymentType(int pt) {
        paymentType = pt;
    }

    public void setOtherAmount(Double amount) {
        otherAmount = amount;
    }

    public void setTerminalNumber(String number) {
        terminalNumber = number;
    }

    /**
     * Shows the stored loginName again, for example after a new view is attached with
     * setLoginNameView. If loginName is null, string concatenation makes the text end in "null".
     */
    public void refreshLoginNameView() {
        if (loginNameView != null) {
            loginNameView.setText(context.getString(R.string.txtLoginName) + " : " + loginName);
        }
    }

    public void setRegistrationNumber(int number) {
        registrationNumber = number;
    }

    public void setCreditAmount(Double amount) {
        creditAmount = amount;
    }

    /**
     * Writes through apply, which updates memory at once and disk in the background, so a failed
     * disk write is not reported here. If the preferences cannot be opened, the error is only
     * logged and nothing is stored.
     */
    public void setLastTerm(String lastTerm) {
        FormatUtils.log(false, "localDataWarehouse", "setLastTerm");
        SharedPreferences sp = null;

        try {
            // The file name and the key both come from string resources, so setLastTerm and
            // getLastTerm must use the same resource ids to reach the same value.
            sp = context.getSharedPreferences(context.getResources().getString(R.string.preferenceFile), Context.MODE_PRIVATE);
        } catch (Exception ex) {
            FormatUtils.logError(false, "localDataWarehouse", "Can't get getSharedPreferences ! " + ex.toString());
        }

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(context.getResources().getString(R.string.preferenceLastTerm), lastTerm);
            editor.apply();
        }
    }

    public String getPassword() {
        return password;
    }

    public void setTermName(String name) {
        FormatUtils.log(false, "localDataWarehouse", "setTermName" + name);
        termName = name;
        if (termNameView != null) {
            termNameView.setText(context.getString(R.string.txtTermName) + " : " + name);
        }
    }

    public void setMaxPayments(int max) {
        maxPayments = max;
    }

    public String getTerminalNumber() {
        return terminalNumber;
    }

    /**
     * The input holds entries separated by '#', each a code and a number separated by '|'. For
     * example, "10|123#20|456" gives {10=123, 20=456}. The map is cleared first, so old pairs are
     * gone even if parsing fails. A later duplicate code replaces the earlier one. Any exception
     * stops the loop, keeps the pairs already put, and is only logged.
     */
    public void setSupplierNumbers(String sup) {
        FormatUtils.log(false, "localDataWarehouse", "setAllSupplierNumbers: " + sup);
        try {
            supplierNumbers.clear();
            TextUtils.SimpleStringSplitter stringSplitter1 = new TextUtils.SimpleStringSplitter('#');
            TextUtils.SimpleStringSplitter stringSplitter2 = new TextUtils.SimpleStringSplitter('|');
            stringSplitter1.setString(sup);
            while (stringSplitter1.hasNext()) {
                String supNum = stringSplitter1.next();
                stringSplitter2.setString(supNum);
                // Only the first two '|' parts of an entry are read, so "10|123|x" still maps 10
                // to 123.
                supplierNumbers.put(stringSplitter2.next(), stringSplitter2.next());
            }
        } catch (Exception ex) {
            FormatUtils.logError(false, "localDataWarehouse", "setAllSupplierNumbers exception: " + ex.toString());
        }
    }

    public void setMaxCreditPayments(int max) {
        maxCreditPayments = max;
    }

    /**
     * false from the constructor and from clearDeal. The setter takes a Boolean, so null can also
     * be stored.
     */
    public Boolean getClearingEnabled() {
        return clearingEnabled;
    }

    public String getSupplierNumber(String cardCode) {
        FormatUtils.log(false, "localDataWarehouse", "getSupplierNumbers: " + cardCode);
        // Returns null for a code that setSupplierNumbers never stored.
        return (String) supplierNumbers.get(cardCode);
    }

    public void setTerminalMode(int mode) {
        terminalMode = mode;
    }

    /**
     * Returns null when no terminal was saved or when the preferences cannot be opened.
     */
    public String getLastTerm() {
        FormatUtils.log(false, "localDataWarehouse", "getLastTerm");
        SharedPreferences sp = null;
        String term = null;

        try {
            sp = context.getSharedPreferences(context.getResources().getString(R.string.preferenceFile), Context.MODE_PRIVATE);
        } catch (Exception ex) {
            FormatUtils.logError(false, "localDataWarehouse", "Can't get getSharedPreferences ! " + ex.toString());
        }

        if (sp != null) {
            term = sp.getString(context.getResources().getString(R.string.preferenceLastTerm), null);
        }

        return term;
    }

    public void setCardNumber(String number) {
        cardNumber = number;
    }

    public String getTermName() {
        return termName;
    }

    /**
     * Lowercased with the default locale. Null or empty becomes "", so getCardTrack never returns
     * null after this call.
     */
    public void setCardTrack(String track) {
        if (!TextUtils.isEmpty(track)) {
            cardTrack = track.toLowerCase();
        } else {
            cardTrack = "";
        }
    }

    /**
     * Uses the same label format as setTermName but reads the stored field instead of a parameter.
     */
    public void refreshTermNameView() {
        FormatUtils.log(false, "localDataWarehouse", "setTermName");
        if (termNameView != null) {
            termNameView.setText(context.getString(R.string.txtTermName) + " : " + termName);
        }
    }

    public void setCardValidity(String cardValidity) {
        this.cardValidity = cardValidity;
    }

    public long getLastStopTime() {
        return lastStopTime;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public int getDealId() {
        return dealId;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Same rule as setCardTrack: lowercased, and null or empty becomes "".
     */
    public void setDetails(String text) {
        if (!TextUtils.isEmpty(text)) {
            details = text.toLowerCase();
        } else {
            details = "";
        }
    }

    public String getCardTrack() {
        return cardTrack;
    }

    public void setCardCompanyCode(String code) {
        cardCompanyCode = code;
    }

    public String getCardValidity() {
        return cardValidity;
    }

    public void setConfirmationNumber(String number) {
        confirmationNumber = number;
    }

    public String getCvv() {
        return cvv;
    }

    public String getUserId() {
        return userId;
    }

    public String getDetails() {
        return details;
    }

    /**
     * 0 before and after clearDeal, because the constructor leaves the int field at its default.
     */
    public int getCurrency() {
        return currency;
    }

    /**
     * Null until setAmount or clearDeal runs, because the constructor leaves amount unset, so
     * unboxing it before then throws NullPointerException.
     */
    public Double getAmount() {
        return amount;
    }

    /**
     * -1 after clearDeal but 0 from the constructor, so the "unset" value depends on whether
     * clearDeal has run.
     */
    public Integer getPaymentCount() {
        return paymentCount;
    }

    public Double getFirstAmount() {
        return firstAmount;
    }

    public Double getOtherAmount() {
        return otherAmount;
    }

    public Double getCreditAmount() {
        return creditAmount;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public int getRegistrationNumber() {
        return registrationNumber;
    }
}
