/*
 * Fetches the signed-in user's tickets in the background and lists each with its end date. When
 * started for ticket control, it shows only tickets valid at this moment. In the same pass it
 * gathers the season tickets that have not ended and passes them to NotificationHelper for
 * scheduling, whatever the filter. A rejected token is invalidated before the error is shown.
 */
package pl.talrirel.mkm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;

import pl.talrirel.mkm.api.MKMAccountManager;
import pl.talrirel.mkm.api.UserApi;
import pl.talrirel.mkm.database.Ticket;
import pl.talrirel.mkm.notification.NotificationHelper;
import pl.talrirel.mkm.utils.Tools;

/**
 * The user's tickets with their end dates; with "ACTIVE_ONLY" only those valid now, for ticket
 * control. The season tickets not yet ended get a notification at their end.
 */
public class TicketListActivity extends MKMActivity {

    private ArrayAdapter<String> adapter;
    private boolean activeOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // False by default, so every ticket is listed unless the caller asks for active ones.
        activeOnly = getIntent().getBooleanExtra("ACTIVE_ONLY", false);
        setTitle(activeOnly ? R.string.navigation_drawer_ticket_control : R.string.navigation_drawer_my_tickets);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        new LoadTicketsTask().execute();
    }

    private class LoadTicketsTask extends AsyncTask<Void, Void, UserApi.Status> {
        private final UserApi userApi = new UserApi();
        /**
         * Saved on the worker thread so onPostExecute can invalidate the same token.
         */
        private String token;

        @Override
        protected UserApi.Status doInBackground(Void... none) {
            return userApi.getTickets(token = MKMAccountManager.getAuthToken(TicketListActivity.this));
        }

        @Override
        protected void onPostExecute(UserApi.Status status) {
            if (status == UserApi.Status.NO_TOKEN) {
                MKMAccountManager.invalidateAuthToken(TicketListActivity.this, token);
            }
            if (status != UserApi.Status.OK) {
                Tools.showAlertDialog(status == UserApi.Status.NO_CONNECTION ? R.string.no_connection : R.string.server_error);
                return;
            }
            // One moment is used for the whole pass, so every ticket is checked against the same
            // time.
            Date now = new Date();
            ArrayList<Ticket> seasonTickets = new ArrayList<>();
            for (Ticket ticket : userApi.tickets) {
                // Season tickets that have not ended are kept even if they start later or the
                // filter hides them.
                if (ticket.season && ticket.dateEnd.after(now)) {
                    seasonTickets.add(ticket);
                }
                // Valid means started at or before now and ending after now. Example: start 10:00,
                // end 11:00 is shown at 10:30 but not at exactly 11:00, because after is strict.
                if (!activeOnly || (!ticket.dateStart.after(now) && ticket.dateEnd.after(now))) {
                    adapter.add(ticket.name + "\n" + getString(R.string.valid_until, Tools.DATE_FORMAT.format(ticket.dateEnd)));
                }
            }
            new NotificationHelper().scheduleSeasonTicketNotifications(TicketListActivity.this, seasonTickets);
        }
    }
}
