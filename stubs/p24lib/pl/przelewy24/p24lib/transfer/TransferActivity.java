package pl.przelewy24.p24lib.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pl.przelewy24.p24lib.transfer.direct.TransactionParams;
import pl.przelewy24.p24lib.transfer.direct.TrnDirectParams;

/**
 * Stand-in for the Przelewy24 payment screen (no registry serves the library). It takes no money:
 * it answers unpaid ("UNPAID"), unless a test has called answerPaidForTest, in which case it tells
 * the transaction's status URL that the session was paid, as the payment service would, and
 * answers success.
 */
public class TransferActivity extends Activity {

    private static final String PARAMS = "params";
    private static final String SUCCESS = "success";
    private static final String ERROR_CODE = "errorCode";

    private static boolean answerPaid;

    /** For tests only: whether the next transfers answer paid. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public static Intent getIntentForTrnDirect(Context context, TrnDirectParams params) {
        return new Intent(context, TransferActivity.class).putExtra(PARAMS, params);
    }

    public static Object parseResult(Intent data) {
        return new TransferResult(data.getBooleanExtra(SUCCESS, false), data.getStringExtra(ERROR_CODE));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrnDirectParams params = (TrnDirectParams) getIntent().getSerializableExtra(PARAMS);
        if (answerPaid && notifyPaid(params.getTransactionParams())) {
            setResult(RESULT_OK, new Intent().putExtra(SUCCESS, true));
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra(ERROR_CODE, "UNPAID"));
        }
        finish();
    }

    private static boolean notifyPaid(TransactionParams params) {
        boolean[] sent = {false};
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(params.urlStatus).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(("{\"sessionId\":\"" + params.sessionId + "\",\"amount\":" + params.amount + "}").getBytes(StandardCharsets.UTF_8));
                }
                sent[0] = connection.getResponseCode() == 200;
                connection.disconnect();
            } catch (java.io.IOException e) {
                sent[0] = false;
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sent[0];
    }
}
