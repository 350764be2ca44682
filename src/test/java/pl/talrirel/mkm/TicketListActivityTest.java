/*
 * Tests the ticket list and the payment path behind a season-ticket order. orderSeasonTicket signs
 * in, orders one ticket, and runs the payment activity, with the paid or unpaid answer set in
 * advance. It passes that activity's result to the payment facade, which reports to the shared
 * listener. The list tests then open the ticket screen in its all or active-only mode and wait for
 * rows. Other tests check the transfer parameters, the listener's outcomes, and recovery after the
 * server loses the session.
 */
package pl.talrirel.mkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import pl.przelewy24.p24lib.transfer.TransferActivity;
import pl.przelewy24.p24lib.transfer.direct.TransactionParams;
import pl.przelewy24.p24lib.transfer.direct.TrnDirectParams;
import pl.talrirel.mkm.api.GetTickets;
import pl.talrirel.mkm.api.UserApi;
import pl.talrirel.mkm.paymentsFacade.StandardP24PaymentFacade;
import pl.talrirel.mkmparking.core.payment.p24.TransactionResultListener;
import stubserver.StubApiServer;

public class TicketListActivityTest extends AppTestCase {

    /**
     * Records the listener's outcomes; tests that order more than once clear it between orders.
     */
    private final StringBuilder outcome = new StringBuilder();
    /**
     * onError appends the code it receives, so a null code appears as the text null.
     */
    private final TransactionResultListener listener = new TransactionResultListener() {
        @Override
        public void onP24Finished() {
            outcome.append("finished");
        }

        @Override
        public void onError(String errorCode) {
            outcome.append("error ").append(errorCode);
        }
    };

    /** Orders the season ticket and pays it through the payment screen stand-in. */
    private UserApi orderSeasonTicket(boolean paid) {
        // Ticket 13 with a count of 1 is the ticket ordered by every test here.
        GetTickets.Ticket season = new GetTickets.Ticket();
        season.id = 13;
        season.count = 1;
        UserApi order = new UserApi();
        order.order(logIn(), 1, 1, Collections.singletonList(season));
        Intent transfer = new StandardP24PaymentFacade(app()).getStartTransferIntent(order.transaction);
        // Sets the answer before the activity is created, because create() alone produces the
        // result intent read below.
        TransferActivity.answerPaidForTest(paid);
        TransferActivity p24 = Robolectric.buildActivity(TransferActivity.class, transfer).create().get();
        // Passes the payment result to a new facade, which reports it to the shared listener.
        new StandardP24PaymentFacade(app()).onTransactionResult(shadowOf(p24).getResultIntent(), listener);
        return order;
    }

    private ListView tickets(boolean activeOnly) {
        TicketListActivity activity = Robolectric.buildActivity(TicketListActivity.class,
                new Intent().putExtra("ACTIVE_ONLY", activeOnly)).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Rows arrive asynchronously, so the helper waits until at least one is listed.
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    @Test
    public void myTicketsListsAllAndSchedulesTheSeasonTicketsEnd() {
        orderSeasonTicket(true);
        ListView list = tickets(false);
        // The paid order raises the count to three from the two listed without an order, and
        // exactly one alarm is scheduled for the season ticket.
        assertEquals(3, list.getCount());
        assertTrue(String.valueOf(list.getItemAtPosition(0)).startsWith("Bilet 20-minutowy\nważny do 01.03.2024 10:20"));
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void ticketControlListsOnlyTicketsValidNow() {
        orderSeasonTicket(true);
        ListView list = tickets(true);
        // Only one ticket is valid now, and it is the monthly one.
        assertEquals(1, list.getCount());
        assertTrue(String.valueOf(list.getItemAtPosition(0)).startsWith("Bilet miesięczny"));
    }

    @Test
    public void tokenTheServerForgotIsDiscardedSoTheNextOpeningLists() throws Exception {
        logIn();
        server.stop();
        // A fresh server no longer knows the token, so the first opening fails with a server
        // error; the second opening lists the two tickets without a new logIn call.
        server = new StubApiServer().start();
        TicketListActivity refused = Robolectric.buildActivity(TicketListActivity.class).setup().get();
        waitForDialog(refused.getString(R.string.server_error));
        assertEquals(2, tickets(false).getCount());
    }

    @Test
    public void transferIntentsCarryTheTransaction() {
        UserApi order = orderSeasonTicket(false);
        StandardP24PaymentFacade facade = new StandardP24PaymentFacade(app());
        // The transfer intent carries its parameters as a serializable extra named params.
        TrnDirectParams direct = (TrnDirectParams) facade.getStartTransferIntent(order.transaction).getSerializableExtra("params");
        TransactionParams params = direct.getTransactionParams();
        // The session id is the order's transaction id as text, and the status URL points at the
        // stub server's port.
        assertEquals(String.valueOf(order.transaction.getTransactionId()), params.sessionId);
        assertEquals(12000, params.amount);
        assertEquals("PLN", params.currency);
        assertEquals("http://localhost:18080/api_przelewy24/mkmCallback", params.urlStatus);
        assertEquals(0, params.method);
        assertTrue(direct.isSandbox());
        // The BLIK intent differs from the standard one only in the payment method value.
        TrnDirectParams blik = (TrnDirectParams) facade.startBlikTransferIntent(order.transaction).getSerializableExtra("params");
        assertEquals(154, blik.getTransactionParams().method);
    }

    @Test
    public void transferResultsReachTheListener() {
        orderSeasonTicket(false);
        // An unpaid transfer reaches onError with UNPAID; a paid one reaches onP24Finished.
        assertEquals("error UNPAID", outcome.toString());
        outcome.setLength(0);
        orderSeasonTicket(true);
        assertEquals("finished", outcome.toString());
        outcome.setLength(0);
        // A missing result intent is reported as an error with a null code.
        new StandardP24PaymentFacade(app()).onTransactionResult(null, listener);
        assertEquals("error null", outcome.toString());
    }
}
