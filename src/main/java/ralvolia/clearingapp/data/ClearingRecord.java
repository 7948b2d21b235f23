/*
 * Holds one clearing history entry in memory: id, date, reference, card details and amounts. reset
 * gives every field a default value (id 0, null date, empty strings, zero amounts and codes), and
 * the constructor calls it. Equality and hashing use only id.
 */
package ralvolia.clearingapp.data;

import java.util.Date;

public class ClearingRecord {
    private Double creditAmount;
    private Date date;
    private String reference;
    private String cardNumber;
    private String cardValidity;
    private String userId;
    private String details;
    private Double firstAmount;
    private Double otherAmount;
    private int paymentType;
    private int id;
    private Double amount;
    private int currency;

    public ClearingRecord() {
        reset();
    }
    /**
     * Also callable on an object that is already in use. Afterwards date is the only null field.
     */
    public void reset() {
        id = 0;
        date = null;
        cardNumber = "";
        cardValidity = "";
        userId = "";
        details = "";
        reference = "";
        amount = 0.0;
        firstAmount = 0.0;
        otherAmount = 0.0;
        creditAmount = 0.0;
        currency = 0;
        paymentType = 0;

    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }


    public void setCurrency(int c) {
        this.currency = c;
    }


    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }


    public String getReference() {
        return reference;
    }

    public Double getAmount() {
        return amount;
    }

    @Override
    public boolean equals(Object o) {
        // Two records with the same id are equal even when every other field differs. For example,
        // two new records both have id 0, so a HashSet keeps only one of them.
        return o instanceof ClearingRecord && ((ClearingRecord) o).id == this.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getCurrency() {
        return this.currency;
    }
}
