/*
 * Parking API answer that carries, besides the status and message, the transaction the server
 * prepared for payment.
 */
package pl.talrirel.mkmparking.core.data.api.parkings.models.response;

import com.google.gson.annotations.SerializedName;

import pl.talrirel.mkmparking.core.payment.model.Transaction;

public class TransactionResponse extends BasicResponse {

    @SerializedName("transaction")
    public Transaction transaction;
}
