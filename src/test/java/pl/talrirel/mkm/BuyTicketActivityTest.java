/*
 * Robolectric tests of the ticket screens against the stub server, with each test signed in first.
 * They cover the chooser forwarding both ticket types and reacting to their results, bus tickets
 * filtered by discount, and cemetery tickets counted per row and summed. They also cover the
 * payment round trip through pay, buying nothing, leaving mid-load, token retries and the payment
 * notice. Helpers build a screen, wait for its list to fill from the server, and read the sum
 * after settling pending work.
 */
package pl.talrirel.mkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import pl.talrirel.mkm.api.MKMAccountManager;
import pl.talrirel.mkm.api.UserApi;

public class BuyTicketActivityTest extends AppTestCase {

    /**
     * The token from sign-in; used afterwards to ask the server which tickets the user owns, and
     * to invalidate the stored token in the retry test.
     */
    private String token;

    @Before
    public void signIn() {
        token = logIn();
    }

    /**
     * The default intent opens the bus tickets; the helper waits until the server's three tickets
     * are listed.
     */
    private BuyTicketActivity busTickets() {
        BuyTicketActivity activity = Robolectric.buildActivity(BuyTicketActivity.class).setup().get();
        ListView tickets = activity.findViewById(R.id.list);
        waitFor(() -> tickets.getCount() == 3);
        return activity;
    }

    private BuyTicketActivity cemeteryTickets() {
        // Type 1 opens the cemetery tickets, whose rows sit in a different list view.
        BuyTicketActivity activity = Robolectric.buildActivity(BuyTicketActivity.class, BuyTicketActivity.getIntent(app(), 1)).setup().get();
        ListView tickets = activity.findViewById(R.id.ticket_listview);
        waitFor(() -> tickets.getAdapter().getCount() == 3);
        // populateItems builds the child views without a layout pass, so getChildAt can find the
        // rows.
        shadowOf(tickets).populateItems();
        return activity;
    }

    private View cemeteryRow(BuyTicketActivity activity, int position) {
        ListView tickets = activity.findViewById(R.id.ticket_listview);
        // Populated again on every call, so the returned row reflects the adapter state after the
        // latest click.
        shadowOf(tickets).populateItems();
        return tickets.getChildAt(position);
    }

    private String sum(BuyTicketActivity activity) {
        settle();
        // Settles first so the sum reflects queued updates, and replaces no-break spaces with
        // plain ones, because the currency text puts one before zł.
        return ((TextView) activity.findViewById(R.id.new_ticket_sum)).getText().toString().replace('\u00a0', ' ');
    }

    @Test
    public void chooserOpensBothTypesAndShowsTheirResults() {
        ChooseTicketTypeActivity chooser = Robolectric.buildActivity(ChooseTicketTypeActivity.class).setup().get();
        ListView types = chooser.findViewById(R.id.ticket_type_listview);
        types.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult bus = shadowOf(chooser).getNextStartedActivityForResult();
        // Position 0 starts the bus screen with type 0 under request code 100.
        assertEquals(0, bus.intent.getIntExtra("TYPE_TICKET", -1));
        assertEquals(100, bus.requestCode);
        types.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult cemetery = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(1, cemetery.intent.getIntExtra("TYPE_TICKET", -1));

        // Result code 3, the unpaid outcome, brings the failure dialog; a RESULT_OK carrying type
        // 1 brings the cemetery success dialog.
        shadowOf(chooser).receiveResult(bus.intent, 3, null);
        waitForDialog(chooser.getString(R.string.transaction_failure));
        latestDialog().dismiss();
        shadowOf(chooser).receiveResult(cemetery.intent, Activity.RESULT_OK, new Intent().putExtra("TYPE_TICKET", 1));
        waitForDialog(chooser.getString(R.string.ticket_cemetery_buy_success));
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(-1).performClick();
        settle();
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void busTicketsOfTheChosenDiscountArePaidFor() {
        BuyTicketActivity activity = busTickets();
        Spinner discounts = activity.findViewById(R.id.discount_spinner);
        assertEquals("Senior - 37%", ((TextView) discounts.getAdapter().getView(2, null, discounts)).getText());
        // Choosing discount 1 reloads the list; waiting for a first row ending in 1,50 zł shows
        // that the new prices have arrived.
        discounts.setSelection(1);
        ListView tickets = activity.findViewById(R.id.list);
        waitFor(() -> tickets.getCount() == 3 && String.valueOf(tickets.getItemAtPosition(0)).endsWith("1,50\u00a0zł"));

        tickets.performItemClick(null, 2, 2);
        activity.onBuy(null);
        settle();
        pay(activity, true);
        assertTrue(activity.isFinishing());
        // A paid transfer returns RESULT_OK with type 2 and the season-ticket flag, and the server
        // then lists the monthly ticket among the user's tickets.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("TYPE_TICKET", -1));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("IS_SEASON_TICKET", false));

        UserApi owned = new UserApi();
        owned.getTickets(token);
        assertEquals("Bilet miesięczny", owned.tickets.get(2).name);
    }

    @Test
    public void unpaidTransferEndsWithResult3() {
        BuyTicketActivity activity = busTickets();
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 0, 0);
        activity.onBuy(null);
        settle();
        pay(activity, false);
        assertEquals(3, shadowOf(activity).getResultCode());
    }

    @Test
    public void cemeteryTicketsWithTheirCountsArePaidFor() {
        BuyTicketActivity activity = cemeteryTickets();
        // Worked sums: one tap on row 0 gives 3,50; a plus on row 0 and then a tap on row 1 give
        // 15,00, so one row-1 ticket costs 8,00.
        assertEquals("0,00 zł", sum(activity));
        cemeteryRow(activity, 0).performClick();
        assertEquals("3,50 zł", sum(activity));
        cemeteryRow(activity, 0).findViewById(R.id.new_ticket_plus).performClick();
        cemeteryRow(activity, 1).performClick();
        assertEquals("15,00 zł", sum(activity));

        activity.onBuy(null);
        settle();
        pay(activity, true);
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("TYPE_TICKET", -1));
        UserApi owned = new UserApi();
        owned.getTickets(token);
        assertEquals(5, owned.tickets.size());
    }

    @Test
    public void cemeteryCountsStopAtZeroAndTheFocusedRowShowsItsButtons() {
        BuyTicketActivity activity = cemeteryTickets();
        cemeteryRow(activity, 0).performClick();
        // Minus from a count of 1 brings it to 0; a further minus must leave it at 0, with the
        // button still shown but dimmed to half alpha.
        cemeteryRow(activity, 0).findViewById(R.id.new_ticket_minus).performClick();
        assertEquals("0,00 zł", sum(activity));
        View row = cemeteryRow(activity, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.new_ticket_minus).getVisibility());
        assertEquals(0.5f, row.findViewById(R.id.new_ticket_minus).getAlpha(), 0);
        row.findViewById(R.id.new_ticket_minus).performClick();
        assertEquals("0", ((TextView) cemeteryRow(activity, 0).findViewById(R.id.new_ticket_count)).getText());

        cemeteryRow(activity, 0).findViewById(R.id.new_ticket_plus).performClick();
        // Tapping row 1 moves focus there, so row 0 keeps its count visible but hides its plus
        // button; the sum is 3,50 plus 8,00, which is 11,50.
        cemeteryRow(activity, 1).performClick();
        View unfocused = cemeteryRow(activity, 0);
        assertEquals(View.VISIBLE, unfocused.findViewById(R.id.new_ticket_count_container).getVisibility());
        assertEquals(View.GONE, unfocused.findViewById(R.id.new_ticket_plus).getVisibility());
        assertEquals("11,50 zł", sum(activity));
    }

    @Test
    public void buyingNothingOnlySaysSo() {
        BuyTicketActivity activity = cemeteryTickets();
        // With every count at zero, buying only shows a dialog and starts no payment.
        activity.onBuy(null);
        waitForDialog(activity.getString(R.string.no_ticket_selected));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void leavingWhileTheTicketsLoadDoesNotCrash() {
        // Each ticket type is opened and then destroyed while its progress dialog is showing;
        // settling afterwards delivers the pending answer to the destroyed screen.
        for (int type = 0; type < 2; type++) {
            ActivityController<BuyTicketActivity> screen = Robolectric.buildActivity(BuyTicketActivity.class, BuyTicketActivity.getIntent(app(), type)).setup();
            assertTrue(BuyTicketActivity.progressDialog.isShowing());
            screen.pause().stop().destroy();
            settle();
        }
    }

    @Test
    public void passwordChangedElsewhereIsRetriedTwiceThenShowsTheServerError() {
        // Changing the password on the server and invalidating the stored token makes the screen's
        // loads fail.
        new UserApi().setPassword(EMAIL, "Nowe1234");
        MKMAccountManager.invalidateAuthToken(app(), token);
        Robolectric.buildActivity(BuyTicketActivity.class).setup();
        waitForDialog(app().getString(R.string.server_error));
        long loads = ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog).count();
        // Three progress dialogs mean the first load plus two retries.
        assertEquals(3, loads);
    }

    @Test
    public void paymentNoticeHidesAndOpensItsPages() {
        BuyTicketActivity activity = cemeteryTickets();
        View red = activity.findViewById(R.id.redFame);
        assertEquals(View.VISIBLE, red.getVisibility());
        // The red notice is visible at first and gone after eight seconds of main-looper time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.GONE, red.getVisibility());

        activity.findViewById(R.id.blackFame).performClick();
        Intent info = nextStarted(activity);
        assertEquals(WebViewActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("http://masterpass.pl", info.getStringExtra("URL"));

        TextView redText = activity.findViewById(R.id.tvRedText);
        android.text.Spanned text = (android.text.Spanned) redText.getText();
        // Clicks the first link span in the red text, which must start a mail intent.
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(redText);
        Intent mail = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("reklamacje@service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Opening either page leaves the ticket screen running.
        assertFalse(activity.isFinishing());
    }
}
