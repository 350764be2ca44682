package pl.talrirel.mkmparking.core.payment.model;

import com.google.gson.annotations.SerializedName;

/**
 * A payment the server prepared: its id is the payment's session id.
 */
public class Transaction {

    @SerializedName("id")
    private int transactionId;

    /** In hundredths of a złoty. */
    @SerializedName("amount")
    private int amount;

    @SerializedName("description")
    private String description;

    public String getDescription() {
        return description;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public int getAmount() {
        return amount;
    }
}
