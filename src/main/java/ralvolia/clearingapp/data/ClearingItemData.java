package ralvolia.clearingapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import ralvolia.clearingapp.log.FormatUtils;

/**
 * writeToParcel and readFromParcel must list the fields in the same order with matching types. Any
 * mismatch shifts every later field.
 */
public class ClearingItemData implements Parcelable {

    private String date;
    private String time;
    private String terminalId;
    /**
     * installments and paymentCount are boxed but written with writeInt, so a null value makes
     * writeToParcel throw NullPointerException. The same applies to the Double amounts with
     * writeDouble.
     */
    private Integer installments;
    private String cardNumber;
    private String cardValidity;
    private String userId;
    private String details;
    private String receiptNumber;
    private Double amount;
    private String description;
    private Double firstAmount;
    private int currency;
    private Double otherAmount;
    private Double creditAmount;
    private Integer paymentCount;
    private int paymentType;
    private String note;

    /**
     * Strings start as "", amounts as 0.0, and the four int-like fields as -1.
     */
    public ClearingItemData() {
        date = "";
        time = "";
        terminalId = "";
        cardNumber = "";
        cardValidity = "";
        userId = "";
        details = "";
        receiptNumber = "";
        description = "";
        amount = 0.0;
        firstAmount = 0.0;
        otherAmount = 0.0;
        creditAmount = 0.0;
        installments = -1;
        paymentCount = -1;
        currency = -1;
        paymentType = -1;
        note = "";
    }


    /**
     * Reads the fields back in exactly the order writeToParcel wrote them.
     */
    public ClearingItemData(Parcel in) {
        FormatUtils.log(false, "clearingItemData", "clearingItemData with parcel");
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {

        FormatUtils.log(false, "clearingItemData", "readFromParcel");

        // A string that was written as null reads back as null, not "".
        date = in.readString();
        time = in.readString();
        terminalId = in.readString();
        installments = in.readInt();
        cardNumber = in.readString();
        cardValidity = in.readString();
        userId = in.readString();
        details = in.readString();
        receiptNumber = in.readString();
        description = in.readString();
        amount = in.readDouble();
        firstAmount = in.readDouble();
        otherAmount = in.readDouble();
        creditAmount = in.readDouble();
        paymentCount = in.readInt();
        currency = in.readInt();
        paymentType = in.readInt();
        note = in.readString();
    }

    public String getDate() {
        return date;
    }

    public void setInstallments(int installments) {
        this.installments = installments;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }


    /**
     * Accepts null, and a null here cannot then be parceled.
     */
    public void setPaymentCount(Integer paymentCount) {
        this.paymentCount = paymentCount;
    }


    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setFirstAmount(Double firstAmount) {
        this.firstAmount = firstAmount;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setCurrency(int c) {
        this.currency = c;
    }


    public String getTerminalId() {
        return terminalId;
    }

    public void setOtherAmount(Double otherAmount) {
        this.otherAmount = otherAmount;
    }


    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setPaymentType(int pt) {
        this.paymentType = pt;
    }

    public int getInstallments() {
        return installments;
    }

    public void setCreditAmount(Double creditAmount) {
        this.creditAmount = creditAmount;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }


    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardValidity(String cardValidity) {
        this.cardValidity = cardValidity;
    }

    public String getCardValidity() {
        return cardValidity;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Double getAmount() {
        return amount;
    }

    public Double getFirstAmount() {
        return firstAmount;
    }

    public Integer getPaymentCount() {
        return paymentCount;
    }


    public int getCurrency() {
        return this.currency;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public String getNote() {
        return note;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        FormatUtils.log(false, "clearingItemData", "writeToParcel");

        // The order here is the wire format: date, time, terminalId, installments, cardNumber,
        // cardValidity, userId, details, receiptNumber, description, four amounts, paymentCount,
        // currency, paymentType, note.
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(terminalId);
        dest.writeInt(installments);
        dest.writeString(cardNumber);
        dest.writeString(cardValidity);
        dest.writeString(userId);
        dest.writeString(details);
        dest.writeString(receiptNumber);
        dest.writeString(description);
        dest.writeDouble(amount);
        dest.writeDouble(firstAmount);
        dest.writeDouble(otherAmount);
        dest.writeDouble(creditAmount);
        dest.writeInt(paymentCount);
        dest.writeInt(currency);
        dest.writeInt(paymentType);
        dest.writeString(note);
    }

    /**
     * Android looks up this field by the name CREATOR when unparceling.
     */
    public static final Parcelable.Creator CREATOR = new ClearingItemDataCreator();
}
