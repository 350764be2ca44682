/*
 * Callback for a payment's outcome: either finished, or failed with an error code.
 */
package pl.talrirel.mkmparking.core.payment.p24;

public interface TransactionResultListener {

    void onP24Finished();

    void onError(String errorCode);
}
