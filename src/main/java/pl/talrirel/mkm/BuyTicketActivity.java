/*
 * Runs a ticket purchase. A fragment is placed in the container, and public setters take the
 * chosen discount or the picked tickets from outside the activity. For a discount, LoadTicketsTask
 * fetches its tickets into a multiple-choice list, and each row click rebuilds selectedTickets
 * from the checked rows. onBuy starts OrderTask, which asks the server for a transaction and opens
 * the Przelewy24 payment screen. onActivityResult passes that screen's answer to the payment
 * facade and finishes with the outcome. Server calls run in AsyncTasks because getting the auth
 * token may block.
 */
package pl.talrirel.mkm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.talrirel.mkm.api.GetTickets;
import pl.talrirel.mkm.api.MKMAccountManager;
import pl.talrirel.mkm.api.UserApi;
import pl.talrirel.mkm.paymentsFacade.StandardP24PaymentFacade;
import pl.talrirel.mkm.utils.ConfigManager;
import pl.talrirel.mkm.utils.Tools;
import pl.talrirel.mkmparking.core.payment.p24.TransactionResultListener;

/**
 * Buys tickets. Type 0 (bus): the discount, then the tickets of that discount to pick from.
 * Type 1 (cemetery): the entrance tickets with their counts. Buy pays through Przelewy24 and ends
 * with RESULT_OK ("TYPE_TICKET", 2 when a season ticket was bought; "IS_SEASON_TICKET") or, when
 * the payment failed, result 3.
 */
public class BuyTicketActivity extends MKMActivity {

    public static final int RESULT_TRANSACTION_FAILURE = 3;
    private static final String TYPE_TICKET = "TYPE_TICKET";
    private static final int BUS_TICKET = 0;
    private static final int CEMETERY_TICKET = 1;
    private static final int SEASON_TICKET = 2;
    private static final int P24_REQUEST_CODE = 24;

    public static ProgressDialog progressDialog;

    /**
     * Polish currency format for prices: a price of 350 hundredths becomes 3.5 and shows as "3,50
     * zł".
     */
    private final NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale("pl", "PL"));
    /**
     * The tickets sent with the order. For bus tickets the list checks rebuild it; otherwise it is
     * filled through addSelectedTickets.
     */
    private final ArrayList<GetTickets.Ticket> selectedTickets = new ArrayList<>();
    /**
     * Tickets of the current discount, kept in the same order as the adapter rows, so row position
     * i maps to discountTickets.get(i).
     */
    private final List<GetTickets.Ticket> discountTickets = new ArrayList<>();
    private StandardP24PaymentFacade paymentFacade;
    private ArrayAdapter<String> ticketsAdapter;
    private ListView ticketList;
    private int type;
    /**
     * -1 means no discount yet, so the first setDiscountId call with any real id starts a load.
     */
    private int discountId = -1;
    private int discountCount;

    public static Intent getIntent(Context context, int type) {
        return new Intent(context, BuyTicketActivity.class).putExtra(TYPE_TICKET, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_ticket);
        paymentFacade = new StandardP24PaymentFacade(this);
        // Defaults to bus tickets when the extra is absent.
        type = getIntent().getIntExtra(TYPE_TICKET, BUS_TICKET);

        ticketList = findViewById(R.id.list);
        ticketsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<>());
        ticketList.setAdapter(ticketsAdapter);
        ticketList.setOnItemClickListener((parent, view, position, id) -> pickDiscountTickets());
        // Cemetery tickets are not picked from this list, so it is hidden for that type.
        ticketList.setVisibility(type == CEMETERY_TICKET ? View.GONE : View.VISIBLE);

        // commitNow runs the transaction at once, so the fragment is attached before onCreate
        // returns.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, type == CEMETERY_TICKET ? EntranceToCemeteryFragment.newInstance() : DiscountTypeFragment.newInstance())
                .commitNow();
    }

    public void showProgressDialog() {
        // Each call makes a new dialog and stores it in the shared field that hideProgressDialog
        // dismisses.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // Null until showProgressDialog has run at least once.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
    }

    /** The chosen discount: its tickets are loaded to pick from. */
    public void setDiscountId(int discountId) {
        // Choosing the same discount again keeps the loaded list and its checks instead of
        // reloading.
        if (this.discountId != discountId) {
            this.discountId = discountId;
            new LoadTicketsTask().execute();
        }
    }

    public void setDiscountCount(int discountCount) {
        this.discountCount = discountCount;
    }

    public void setTypeEntranceToCemetery() {
        type = CEMETERY_TICKET;
    }

    public void clearSelectedTickets() {
        selectedTickets.clear();
    }

    public void addSelectedTickets(GetTickets.Ticket ticket) {
        selectedTickets.add(ticket);
    }

    /**
     * Rebuilds the selection from scratch on every row click. Each checked row counts as one
     * ticket, and unchecked rows are reset to 0. Example: rows 0 and 2 checked out of three give
     * counts 1, 0, 1 and two selected tickets.
     */
    private void pickDiscountTickets() {
        clearSelectedTickets();
        SparseBooleanArray checked = ticketList.getCheckedItemPositions();
        for (int i = 0; i < discountTickets.size(); i++) {
            GetTickets.Ticket ticket = discountTickets.get(i);
            ticket.count = checked.get(i) ? 1 : 0;
            if (ticket.count > 0) {
                addSelectedTickets(ticket);
            }
        }
    }

    public void onBuy(View view) {
        // With nothing checked or added, no order is made.
        if (selectedTickets.isEmpty()) {
            Tools.showAlertDialog(R.string.no_ticket_selected);
            return;
        }
        new OrderTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the payment screen's result is handled here.
        if (requestCode != P24_REQUEST_CODE) {
            return;
        }
        paymentFacade.onTransactionResult(data, new TransactionResultListener() {
            @Override
            public void onP24Finished() {
                // One season ticket among the picked ones makes the whole purchase a season
                // purchase: result type 2 and IS_SEASON_TICKET true. Otherwise the type passed in,
                // 0 or 1, is returned.
                boolean season = false;
                for (GetTickets.Ticket ticket : selectedTickets) {
                    season |= ticket.season;
                }
                setResult(RESULT_OK, new Intent().putExtra(TYPE_TICKET, season ? SEASON_TICKET : type).putExtra("IS_SEASON_TICKET", season));
                finish();
            }

            @Override
            public void onError(String errorCode) {
                setResult(RESULT_TRANSACTION_FAILURE);
                finish();
            }
        });
    }

    private void showError(boolean noConnection) {
        // Any status other than no connection is shown as a server error.
        Tools.showAlertDialog(noConnection ? R.string.no_connection : R.string.server_error);
    }

    private class LoadTicketsTask extends AsyncTask<Void, Void, GetTickets.Status> {
        private final GetTickets getTickets = new GetTickets();

        @Override
        protected GetTickets.Status doInBackground(Void... none) {
            // Runs on a worker thread because getAuthToken may call the server. A null token comes
            // back as NO_TOKEN without any request.
            return getTickets.get(MKMAccountManager.getAuthToken(BuyTicketActivity.this), discountId, ConfigManager.getCityId());
        }

        @Override
        protected void onPostExecute(GetTickets.Status status) {
            // Old tickets, rows, checks and selection are cleared together, so positions keep
            // matching and no ticket of the previous discount can be ordered.
            discountTickets.clear();
            ticketsAdapter.clear();
            ticketList.clearChoices();
            clearSelectedTickets();
            if (status == GetTickets.Status.OK) {
                discountTickets.addAll(getTickets.tickets);
                for (GetTickets.Ticket ticket : discountTickets) {
                    ticketsAdapter.add(ticket.name + " – " + numberFormat.format(ticket.price / 100.0));
                }
            } else if (status == GetTickets.Status.NO_TICKETS) {
                Tools.showAlertDialog(R.string.no_discount);
            } else {
                // NO_TOKEN and the other failure codes land here and show the server error.
                showError(status == GetTickets.Status.NO_CONNECTION);
            }
        }
    }

    private class OrderTask extends AsyncTask<Void, Void, UserApi.Status> {
        private final UserApi userApi = new UserApi();

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected UserApi.Status doInBackground(Void... none) {
            // Cemetery orders are sent with discount 0, the id GetTickets uses for entrance
            // tickets.
            return userApi.order(MKMAccountManager.getAuthToken(BuyTicketActivity.this), ConfigManager.getCityId(), type == CEMETERY_TICKET ? 0 : discountId, selectedTickets);
        }

        @Override
        protected void onPostExecute(UserApi.Status status) {
            hideProgressDialog();
            if (status == UserApi.Status.OK) {
                // userApi.transaction was set by this order call. Request code 24 sends the
                // payment screen's answer to onActivityResult.
                startActivityForResult(paymentFacade.getStartTransferIntent(userApi.transaction), P24_REQUEST_CODE);
            } else {
                showError(status == UserApi.Status.NO_CONNECTION);
            }
        }
    }
}
