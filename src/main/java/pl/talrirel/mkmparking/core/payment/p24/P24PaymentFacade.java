package pl.talrirel.mkmparking.core.payment.p24;

import android.content.Intent;

import pl.talrirel.mkmparking.core.payment.model.Transaction;

/**
 * Pays a transaction through Przelewy24; the app hands its implementation to ParkingApp.init.
 */
public interface P24PaymentFacade {

    Intent getStartTransferIntent(Transaction transaction);

    Intent startBlikTransferIntent(Transaction transaction);

    /** Reads the result of the activity the transfer intent started. */
    void onTransactionResult(Intent data, TransactionResultListener resultListener);
}
