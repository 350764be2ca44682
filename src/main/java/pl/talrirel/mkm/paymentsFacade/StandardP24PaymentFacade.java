/*
 * Builds Android intents that start the P24 library's direct-transfer activity for a Transaction,
 * and turns the Intent that activity returns into listener callbacks. Both start methods share one
 * builder helper. It fills in merchant data from ConfigManager, the user's email from
 * UserPreferences, fixed Polish currency, country and language, and a server callback URL. The
 * BLIK variant only adds a payment method id. The sandbox flag follows the build's
 * test-environment setting, and the Context given at construction is used both for reading
 * preferences and for creating the intents.
 */
package pl.talrirel.mkm.paymentsFacade;

import android.content.Context;
import android.content.Intent;

import pl.talrirel.mkm.BuildConfig;
import pl.talrirel.mkm.utils.ConfigManager;
import pl.talrirel.mkm.utils.user.UserPreferences;
import pl.talrirel.mkmparking.core.payment.model.Transaction;
import pl.talrirel.mkmparking.core.payment.p24.P24PaymentFacade;
import pl.talrirel.mkmparking.core.payment.p24.TransactionResultListener;
import pl.przelewy24.p24lib.transfer.TransferActivity;
import pl.przelewy24.p24lib.transfer.TransferResult;
import pl.przelewy24.p24lib.transfer.direct.TransactionParams;
import pl.przelewy24.p24lib.transfer.direct.TrnDirectParams;

public class StandardP24PaymentFacade implements P24PaymentFacade {

    private final Context context;

    /**
     * Passed to the builder's method() only by startBlikTransferIntent; getStartTransferIntent
     * leaves the method unset.
     */
    private static final int BLIK_PAYMENT_METHOD_ID = 154;

    private static final String CURRENCY_KEY = "PLN";
    private static final String COUNTRY_KEY = "PL";
    private static final String LANGUAGE_KEY = "pl";

    public StandardP24PaymentFacade(Context context) {
        this.context = context;
    }

    @Override
    public Intent getStartTransferIntent(Transaction transaction) {
        // The transaction id becomes the session id as its decimal string, so id 42 gives
        // sessionId "42"; the int amount is passed through unchanged.
        TransactionParams params = getTransactionParams(transaction.getDescription(), transaction.getTransactionId(), transaction.getAmount()).build();
        TrnDirectParams trnDirectParams = TrnDirectParams.create(params).setSandbox(isTestEnvironment());
        return TransferActivity.getIntentForTrnDirect(context, trnDirectParams);
    }

    /**
     * Returns the builder before build() so callers can still add fields such as method(); the
     * email is read from preferences on every call.
     */
    private TransactionParams.Builder getTransactionParams(final String transactionDescription, final int transactionId, final int amount) {
        String email = UserPreferences.getUserEmail(context);
        return new TransactionParams.Builder().merchantId(ConfigManager.getP24MerchantId()).crc(ConfigManager.getP24Crc()).sessionId(String.valueOf(transactionId)).amount(amount)
                .currency(CURRENCY_KEY).description(transactionDescription).email(email).country(COUNTRY_KEY).language(LANGUAGE_KEY).urlStatus(getCallbackUrl());
    }

    private String getCallbackUrl() {
        // The path is appended with no separator of its own, so the configured server URL has to
        // end with "/".
        return ConfigManager.getServerUrl() + "api_przelewy24/mkmCallback";
    }

    @Override
    public Intent startBlikTransferIntent(Transaction transaction) {
        TransactionParams params = getTransactionParams(transaction.getDescription(), transaction.getTransactionId(), transaction.getAmount()).method(BLIK_PAYMENT_METHOD_ID).build();
        TrnDirectParams trnDirectParams = TrnDirectParams.create(params).setSandbox(isTestEnvironment());
        return TransferActivity.getIntentForTrnDirect(context, trnDirectParams);
    }

    @Override
    public void onTransactionResult(Intent data, TransactionResultListener resultListener) {
        getTransactionResult(data, resultListener);
    }

    private void getTransactionResult(final Intent data, TransactionResultListener resultListener) {
        // A null result Intent is reported as an error with a null message.
        if (data != null) {
            TransferResult resultData = (TransferResult) TransferActivity.parseResult(data);
            if (resultData.isSuccess()) {
                resultListener.onP24Finished();
            } else {
                // The library's error code string is passed on as the error message.
                String message = resultData.getErrorCode();
                resultListener.onError(message);
            }
        } else {
            resultListener.onError(null);
        }
    }

    /**
     * This is a build-time flag; when it is true, every transfer intent created here targets the
     * sandbox.
     */
    private static boolean isTestEnvironment() {
        return BuildConfig.IS_TEST_ENV;
    }

}
