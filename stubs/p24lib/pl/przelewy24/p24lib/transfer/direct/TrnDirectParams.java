package pl.przelewy24.p24lib.transfer.direct;

import java.io.Serializable;

/**
 * Stand-in for the Przelewy24 library (no registry serves it): a direct transfer of a transaction,
 * in the sandbox or not.
 */
public class TrnDirectParams implements Serializable {

    private final TransactionParams transactionParams;
    private boolean sandbox;

    private TrnDirectParams(TransactionParams transactionParams) {
        this.transactionParams = transactionParams;
    }

    public static TrnDirectParams create(TransactionParams transactionParams) {
        return new TrnDirectParams(transactionParams);
    }

    public TrnDirectParams setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
        return this;
    }

    public TransactionParams getTransactionParams() {
        return transactionParams;
    }

    public boolean isSandbox() {
        return sandbox;
    }
}
