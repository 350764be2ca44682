/*
 * Lists the pools with their season-ticket prices and lets the user buy one. A tap asks the server
 * for a transaction for that pool, and the activity started from the payment facade's intent pays
 * it. The outcome comes back through onActivityResult: a finished payment ends this screen with
 * RESULT_OK, and an error shows a failure dialog. The pools list and the adapter rows are filled
 * in the same order, so a row position indexes pools.
 */
package pl.talrirel.mkmparking.swimmingPool.feature.swimmingPoolList.presentation;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.talrirel.mkmparking.R;
import pl.talrirel.mkmparking.app.ParkingApp;
import pl.talrirel.mkmparking.core.data.api.parkings.ParkingApi;
import pl.talrirel.mkmparking.core.data.api.parkings.models.response.PoolsResponse;
import pl.talrirel.mkmparking.core.data.api.parkings.models.response.TransactionResponse;
import pl.talrirel.mkmparking.core.domain.usecase.ApiUseCase;
import pl.talrirel.mkmparking.core.payment.p24.P24PaymentFacade;
import pl.talrirel.mkmparking.core.payment.p24.TransactionResultListener;
import pl.talrirel.mkmparking.core.scheduler.SchedulerProvider;
import pl.talrirel.mkmparking.core.ui.ResponseObserver;

/**
 * The city's swimming pools; choosing one buys its season ticket through Przelewy24 and ends with
 * RESULT_OK once paid.
 */
public class SwimmingPoolListActivity extends AppCompatActivity {

    /**
     * Identifies the payment activity's result; results with any other request code are passed
     * over.
     */
    private static final int P24_REQUEST_CODE = 24;

    private final ParkingApi api = new ParkingApi();
    private final SchedulerProvider schedulerProvider = new SchedulerProvider();
    /**
     * Polish currency format whatever the device locale; a price of 1550 becomes 15.5 and prints
     * as 15,50 with the złoty sign.
     */
    private final NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale("pl", "PL"));
    private final List<PoolsResponse.Pool> pools = new ArrayList<>();
    /**
     * Read from the application object when the activity is constructed, so ParkingApp must
     * already hold the facade at that point.
     */
    private final P24PaymentFacade paymentFacade = ParkingApp.get().getP24PaymentFacade();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(R.string.menu_swimming_pool);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> buy(pools.get(position)));

        new ApiUseCase<Void, PoolsResponse>(schedulerProvider, none -> api.getPools()).execute(new ResponseObserver<PoolsResponse>(this) {
            @Override
            protected void onOk(PoolsResponse response) {
                pools.addAll(response.pools);
                for (PoolsResponse.Pool pool : pools) {
                    // Prices arrive in hundredths, so dividing by 100.0 gives złoty with a
                    // fraction; integer division would lose the grosze.
                    adapter.add(pool.name + "\n" + numberFormat.format(pool.seasonTicketPrice / 100.0));
                }
            }
        });
    }

    private void buy(PoolsResponse.Pool pool) {
        // The pool id is the request data; only an OK answer opens the payment, and any other
        // answer shows the server's message.
        new ApiUseCase<Integer, TransactionResponse>(schedulerProvider, api::buyPoolTicket).execute(pool.id, new ResponseObserver<TransactionResponse>(this) {
            @Override
            protected void onOk(TransactionResponse response) {
                startActivityForResult(paymentFacade.getStartTransferIntent(response.transaction), P24_REQUEST_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != P24_REQUEST_CODE) {
            return;
        }
        // The facade works out from the returned data whether the payment finished or failed.
        paymentFacade.onTransactionResult(data, new TransactionResultListener() {
            @Override
            public void onP24Finished() {
                // RESULT_OK tells the calling screen that the ticket was paid before this one
                // closes.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(String errorCode) {
                ResponseObserver.showMessage(SwimmingPoolListActivity.this, getString(R.string.transaction_failure));
            }
        });
    }
}
