package ralvolia.clearingapp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.HashMap;

import ralvolia.clearingapp.R;
import ralvolia.clearingapp.log.FormatUtils;

/**
 * In-memory session state covering login, terminal and the current deal. It also updates two
 * optional TextViews and keeps the last terminal in SharedPreferences. context is null until init,
 * so text updates through a non-null view need init first.
 */
public class LocalDataWarehouse {
    private int status;
    private int paymentType;
    private long lastSyncTime;
    private int dealCount;
    private int installments;
    private int refundCount;
    private int currency;
    private String dealId;
    private String loginName;
    private String searchKey;
    private String companyName;
    private String password;
    private String filterKey;
    private boolean loggedIn;
    private String termName;
    private TextView loginNameView;
    private TextView termNameView;
    private int terminalMode;
    private Double balance;
    private Double totalAmount;
    private Integer paymentCount;
    private String cardNumber;
    private String cardValidity;
    private String userId;
    private String reference;
    /**
     * Raw map holding String to String, filled only by setSupplierNumbers.
     */
    HashMap supplierNumbers = new HashMap<String, String>();
    private String receiptText;
    private Double firstAmount;
    private Double creditAmount;
    private Boolean clearingEnabled;

    private Context context = null;

    public int getPaymentType() {
        return paymentType;
    }


    public int getCurrency() {
        return currency;
    }


    /**
     * Fields not set here stay null (dealId, cardNumber, reference and others) until clearDeal or
     * a setter runs. dealCount starts at 0 and paymentCount at 0, while clearDeal sets both to -1.
     */
    public LocalDataWarehouse() {
        loggedIn = false;
        loginNameView = null;
        termNameView = null;
        lastSyncTime = 0L;
        totalAmount = 0.0;
        firstAmount = 0.0;
        creditAmount = 0.0;
        paymentCount = 0;
        clearingEnabled = false;
    }

    public int getTerminalMode() {
        return terminalMode;
    }

    public String getReference() {
        return reference;
    }

    public String getReceiptText() {
        return receiptText;
    }

    /**
     * Resets only the deal fields. Login data, terminal, paymentType, currency, installments,
     * supplier numbers and lastSyncTime are left as they are.
     */
    public void clearDeal() {

        FormatUtils.log(false, "localDataWarehouse", "clearDeal");
        dealCount = -1;
        dealId = "";
        searchKey = "";
        reference = "";
        cardNumber = "";
        cardValidity = "";
        userId = "";
        filterKey = "";
        balance = 0.0;
        totalAmount = 0.0;
        firstAmount = 0.0;
        creditAmount = 0.0;
        paymentCount = -1;
        status = 0;
        refundCount = 0;
        receiptText = "";
        clearingEnabled = false;
    }

    public void setDealCount(int count) {
        dealCount = count;
    }

    public void setLastSyncTime(long time) {
        lastSyncTime = time;
    }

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

    public void setBalance(Double b) {
        balance = b;
    }

    public void setPaymentCount(Integer count) {
        paymentCount = count;
    }

    public void setLoginName(String name) {
        loginName = name;
        if (loginNameView != null) {
            // The view text is the label plus " : " plus the name. A null name shows as "null".
            loginNameView.setText(context.getString(R.string.txtLoginName) + " : " + name);
        }
    }

    /**
     * Logging out clears loginName, password and companyName and sets the views back to bare
     * labels. termName is kept, so refreshTermNameView shows it again. Logging in only sets the
     * flag.
     */
    public void setLoggedIn(boolean login) {
        FormatUtils.log(false, "localDataWarehouse", "setIsLoggedin:" + login);
        loggedIn = login;
        if (!login) {
            loginName = "";
            password = "";
            companyName = "";
            if (loginNameView != null) {
                loginNameView.setText(context.getString(R.string.txtLoginName));
            }
            if (termNameView != null) {
                termNameView.setText(context.getString(R.string.txtTermName));
            }
        }
    }

    public void setStatus(int s) {
        status = s;
    }

    public void setTermNameView(TextView v) {
        termNameView = v;
    }

    public void setTotalAmount(Double amount) {
        totalAmount = amount;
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

    public void setRefundCount(int count) {
        refundCount = count;
    }

    public void setFirstAmount(Double amount) {
        firstAmount = amount;
    }

    public void setCompanyName(String name) {
        companyName = name;
    }

    public void refreshLoginNameView() {
        if (loginNameView != null) {
            loginNameView.setText(context.getString(R.string.txtLoginName) + " : " + loginName);
        }
    }

    public void setInstallments(int count) {
        installments = count;
    }

    public void setCreditAmount(Double amount) {
        creditAmount = amount;
    }

    /**
     * Stored in the private preference file under the R.string.preferenceLastTerm key. apply
     * writes to disk asynchronously, but getLastTerm sees the new value at once. If the
     * preferences cannot be opened, the value is dropped after logging.
     */
    public void setLastTerm(String lastTerm) {
        FormatUtils.log(false, "localDataWarehouse", "setLastTerm");
        SharedPreferences sp = null;

        try {
            sp = context.getSharedPreferences(context.getResources().getString(R.string.preferenceFile), 0);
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

    public void setPaymentType(int pt) {
        paymentType = pt;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * Entries are separated by '#', and each entry splits on '|' into key and value. For example
     * "a|1#b|2" gives a→1 and b→2. Only the first two '|' parts are used, and a repeated key keeps
     * its last value. The map is cleared first, so an exception mid-string leaves only the entries
     * put before it.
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
                supplierNumbers.put(stringSplitter2.next(), stringSplitter2.next());
            }
        } catch (Exception ex) {
            FormatUtils.logError(false, "localDataWarehouse", "setAllSupplierNumbers exception: " + ex.toString());
        }
    }

    public void setCurrency(int c) {
        currency = c;
    }

    public Boolean getClearingEnabled() {
        return clearingEnabled;
    }

    /**
     * Returns null for a key that setSupplierNumbers did not store.
     */
    public String getSupplierNumber(String url) {
        FormatUtils.log(false, "localDataWarehouse", "getSupplierNumbers: " + url);
        String supNum =(String) supplierNumbers.get(url);
        return supNum;
    }

    public void setTerminalMode(int mode) {
        terminalMode = mode;
    }

    /**
     * Returns null when the preferences cannot be opened or nothing has been stored yet.
     */
    public String getLastTerm() {
        FormatUtils.log(false, "localDataWarehouse", "getLastTerm");
        SharedPreferences sp = null;
        String term = null;

        try {
            sp = context.getSharedPreferences(context.getResources().getString(R.string.preferenceFile), 0);
        } catch (Exception ex) {
            FormatUtils.logError(false, "localDataWarehouse", "Can't get getSharedPreferences ! " + ex.toString());
        }

        if (sp != null) {
            term = sp.getString(context.getResources().getString(R.string.preferenceLastTerm), null);
        }

        return term;
    }

    public void setDealId(String id) {
        dealId = id;
    }

    public String getTermName() {
        return termName;
    }

    /**
     * Lowercased with the default locale. Null or empty becomes "", so getSearchKey never returns
     * null after this call.
     */
    public void setSearchKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            searchKey = key.toLowerCase();
        } else {
            searchKey = "";
        }
    }

    public void refreshTermNameView() {
        FormatUtils.log(false, "localDataWarehouse", "setTermName");
        if (termNameView != null) {
            // termName is null until setTermName runs, and string concatenation then shows "null".
            termNameView.setText(context.getString(R.string.txtTermName) + " : " + termName);
        }
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setCardValidity(String cardValidity) {
        this.cardValidity = cardValidity;
    }

    public int getDealCount() {
        return dealCount;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public String getDealId() {
        return dealId;
    }

    /**
     * Same rule as setSearchKey: lowercased, and null or empty becomes "".
     */
    public void setFilterKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            filterKey = key.toLowerCase();
        } else {
            filterKey = "";
        }
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setReference(String r) {
        reference = r;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setReceiptText(String rt) {
        receiptText = rt;
    }

    public String getCardValidity() {
        return cardValidity;
    }

    public String getUserId() {
        return userId;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public int getStatus() {
        return status;
    }

    public Double getBalance() {
        return balance;
    }

    public Integer getPaymentCount() {
        return paymentCount;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public Double getFirstAmount() {
        return firstAmount;
    }

    public Double getCreditAmount() {
        return creditAmount;
    }

    public int getRefundCount() {
        return refundCount;
    }

    public int getInstallments() {
        return installments;
    }
}
