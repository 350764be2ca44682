package pl.przelewy24.p24lib.transfer;

/**
 * Stand-in for the Przelewy24 library (no registry serves it): how a transfer ended.
 */
public class TransferResult {

    private final boolean success;
    private final String errorCode;

    TransferResult(boolean success, String errorCode) {
        this.success = success;
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
