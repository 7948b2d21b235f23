/*
 * Carries the data of one clearing request as a Parcelable: login, terminal, card, amounts and
 * payment plan. The no-argument constructor sets each field to an empty string, 0.0 or -1. The
 * Parcel constructor fills the fields through readFromParcel. writeToParcel and readFromParcel
 * must keep the same order and the same types, because a Parcel stores values without names.
 */
package ralvolia.clearingapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import ralvolia.clearingapp.log.FormatUtils;

public class ClearingItemData implements Parcelable {

    private String userName;
    private String password;
    private String terminalId;
    /**
     * registrationNumber and paymentCount are boxed but written with writeInt, so a null value
     * makes writeToParcel throw NullPointerException. The same applies to the Double amounts with
     * writeDouble.
     */
    private Integer registrationNumber;
    private String cardNumber;
    private String cardTrack;
    private String cardValidity;
    private String cvv;
    private String userId;
    private Double amount;
    private String details;
    private Double firstAmount;
    /**
     * currency and paymentType are primitives, so unlike the boxed fields they can never be null
     * when writeInt writes them.
     */
    private int currency;
    private Double otherAmount;
    private Double creditAmount;
    private Integer paymentCount;
    private int paymentType;
    private String authorizationNumber;

    /**
     * -1 marks the four integer codes as not yet set. Strings start empty and amounts at 0.0, so a
     * new object holds no null boxed field when it is written to a Parcel.
     */
    public ClearingItemData() {
        userName = "";
        password = "";
        terminalId = "";
        cardNumber = "";
        cardTrack = "";
        cardValidity = "";
        cvv = "";
        userId = "";
        details = "";
        amount = 0.0;
        firstAmount = 0.0;
        otherAmount = 0.0;
        creditAmount = 0.0;
        registrationNumber = -1;
        paymentCount = -1;
        currency = -1;
        paymentType = -1;
        authorizationNumber = "";
    }


    /**
     * Rebuilds an object from data that writeToParcel produced. The Parcel must be positioned at
     * the start of that data, because each read moves forward field by field.
     */
    public ClearingItemData(Parcel in) {
        FormatUtils.log(false, "clearingItemData", "clearingItemData with parcel");
        readFromParcel(in);
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them. If a field is added to
     * only one of the two methods, every later read takes the wrong value.
     */
    private void readFromParcel(Parcel in) {

        FormatUtils.log(false, "clearingItemData", "readFromParcel");

        userName = in.readString();
        password = in.readString();
        terminalId = in.readString();
        // readInt returns a primitive, so registrationNumber and paymentCount are never null after
        // unparceling, and the same holds for the amounts read by readDouble.
        registrationNumber = in.readInt();
        cardNumber = in.readString();
        cardTrack = in.readString();
        cardValidity = in.readString();
        cvv = in.readString();
        userId = in.readString();
        details = in.readString();
        amount = in.readDouble();
        firstAmount = in.readDouble();
        otherAmount = in.readDouble();
        creditAmount = in.readDouble();
        paymentCount = in.readInt();
        currency = in.readInt();
        paymentType = in.readInt();
        authorizationNumber = in.readString();
    }

    public String getUserName() {
        return userName;
    }

    public void setRegistrationNumber(int registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }


    public void setPaymentCount(Integer paymentCount) {
        this.paymentCount = paymentCount;
    }


    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setFirstAmount(Double firstAmount) {
        this.firstAmount = firstAmount;
    }

    public void setPassword(String password) {
        this.password = password;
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

    /**
     * The setter takes a primitive int and both constructors assign a value, so registrationNumber
     * is never null and unboxing it here cannot throw.
     */
    public int getRegistrationNumber() {
        return registrationNumber;
    }

    public void setCreditAmount(Double creditAmount) {
        this.creditAmount = creditAmount;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }


    /**
     * Returns 0 because no field is a file descriptor, which is the only content that
     * describeContents flags.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardTrack(String cardTrack) {
        this.cardTrack = cardTrack;
    }

    public String getCardTrack() {
        return cardTrack;
    }

    public void setCardValidity(String cardValidity) {
        this.cardValidity = cardValidity;
    }

    public String getCardValidity() {
        return cardValidity;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getCvv() {
        return cvv;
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

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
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

    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        FormatUtils.log(false, "clearingItemData", "writeToParcel");

        // The order here is the wire format: userName, password, terminalId, registrationNumber,
        // cardNumber, cardTrack, cardValidity, cvv, userId, details, four amounts, paymentCount,
        // currency, paymentType, authorizationNumber.
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(terminalId);
        dest.writeInt(registrationNumber);
        dest.writeString(cardNumber);
        dest.writeString(cardTrack);
        dest.writeString(cardValidity);
        dest.writeString(cvv);
        dest.writeString(userId);
        dest.writeString(details);
        dest.writeDouble(amount);
        dest.writeDouble(firstAmount);
        dest.writeDouble(otherAmount);
        dest.writeDouble(creditAmount);
        dest.writeInt(paymentCount);
        dest.writeInt(currency);
        dest.writeInt(paymentType);
        dest.writeString(authorizationNumber);
    }

    /**
     * Android looks up the unmarshalling factory by this name, so the field must be public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new ClearingItemDataCreator();
}
