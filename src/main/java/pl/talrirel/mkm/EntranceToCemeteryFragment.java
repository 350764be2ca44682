/*
 * Lists the cemetery-entrance tickets sold for the user's token, the discount id and the city id
 * from resources, and lets the user choose how many of each to buy inside BuyTicketActivity.
 * getTickets gets the token from AccountManager and starts GetEntranceToCemeteryTickets. Its
 * result fills EntranceToCemeteryAdapter, or shows an error, and INVALID_TOKEN or NO_TOKEN trigger
 * a limited token refresh and retry. The adapter keeps one focused row and edits the count on each
 * ticket object in place. Every notifyDataSetChanged also rebuilds the host's selected-ticket list
 * and the displayed total. When singleTicket is set, at most one ticket with count 1 is selected.
 */
package pl.talrirel.mkm;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import pl.talrirel.mkm.api.GetTickets;
import pl.talrirel.mkm.api.MKMAccountManager;
import pl.talrirel.mkm.utils.Tools;

public class EntranceToCemeteryFragment extends Fragment {

    /**Reference to fragment view. */
    private View view;

    /** Ticket list view. */
    private ListView listview;

    /** Contains ticket types for personal ticket.    */    
    private GetTickets cityTickets;

  /**Number format used to show price. */  
  private final NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale("pl", "PL"));

    /** Local reference to global android account manager.    */

    private AccountManager mAccountManager;

    /**
     * Bundled contains data received from account manager
     * when user` account is create and sync.
     */

    private Bundle bundle;

    /**Local adapter. Needed to update the data*/
    private EntranceToCemeteryAdapter adapter;


    /**
     * Sent as the request's discount argument. It also chooses between the no_tickets and
     * no_discount messages when the server has no tickets.
     */
    private int discountId = 0;
    /**
     * Switches the adapter to single selection: tapping a row toggles one ticket instead of adding
     * one, and the plus and minus buttons are hidden.
     */
    private boolean singleTicket = false;

    /**
     * Counts token retries. The check below allows two retries before giving up, and the counter
     * returns to 0 after success or after giving up.
     */
    private int repeats = 0;

    /**
     * Creates a new fragment instance.
     */
    public static Fragment newInstance() {
        return new EntranceToCemeteryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is resolved by name at runtime, so renaming that resource breaks this lookup
        // without a compile error.
        view = inflater.inflate(getActivity().getResources().getIdentifier(
                "fragment_entrance_to_cemetery", "layout", getActivity().getPackageName()), container, false);

        listview = view.findViewById(R.id.ticket_listview);
        // Starts empty. The empty view covers the time before the request succeeds and any failed
        // request.
        adapter = new EntranceToCemeteryAdapter(getActivity(), new ArrayList<GetTickets.Ticket>());
        listview.setAdapter(adapter);
        listview.setEmptyView(view.findViewById(R.id.ticket_listview_empty));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // A list click only moves the focus. Changing counts happens in the row's own
                // listeners.
                adapter.focusSelection(position);
            }
        });

        // The footer is an extra list row after the last ticket.
        View footerView = inflater.inflate(R.layout.new_ticket_list_footer, null, false);
        listview.addFooterView(footerView);
        getTickets();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BuyTicketActivity) getActivity()).setActionBarTitle(getString(R.string.fragment_buy_ticket));
    }

    private class GetEntranceToCemeteryTickets extends AsyncTask<Object, Void, GetTickets.Status> {
        @Override
        protected void onPreExecute() {
            ((BuyTicketActivity) getActivity()).showProgressDialog();
        }

        @Override
        protected GetTickets.Status doInBackground(Object... data) {
            cityTickets = new GetTickets();
            // The casts unbox the Integer arguments. The order must match execute in getTickets:
            // token, discount id, city id.
            return cityTickets.get((String) data[0], (int) data[1], (int) data[2]);
        }

        @Override
        protected void onPostExecute(GetTickets.Status status) {
            // The user may have left the screen while the request ran.
            if (getActivity() == null) {
                return;
            }
            switch (status) {
                case OK:
                    repeats = 0;
                    adapter.clear();
                    adapter.addAll(cityTickets.tickets);
                    adapter.notifyDataSetChanged();
                    break;
                case INVALID_TOKEN:
                case NO_TOKEN:
                    // Retry with a fresh token a limited number of times
                    if (repeats < 2) {
                        repeats++;

                        MKMAccountManager.invalidateAuthToken(getActivity(), bundle.getString(AccountManager.KEY_AUTHTOKEN));
                        getTickets();
                        break;
                    }

                    repeats = 0;

                    Tools.showAlertDialog(getString(R.string.server_error, status.toString()));
                    break;
                case UNKNOWN_ERROR1:
                case UNKNOWN_ERROR2:
                case INVALID_CITY_ID:
                case EMPTY:
                    Tools.showAlertDialog(getString(R.string.server_error, status.toString()));
                    break;
                case NO_TICKETS:
                    // With no discount chosen (0), the message says there are no tickets.
                    // Otherwise it says there are none for that discount.
                    if (discountId == 0) {
                        Tools.showAlertDialog(R.string.no_tickets);
                        break;
                    }

                    Tools.showAlertDialog(R.string.no_discount);
                    break;
                case NO_CONNECTION:
                    Tools.showAlertDialog(R.string.no_connection);
                    break;
                default:
                    Tools.showAlertDialog(R.string.unknown_error);
            }

            ((BuyTicketActivity) getActivity()).setTypeEntranceToCemetery();

            // The host is told this is the cemetery-entrance type for every status handled above.
            // The progress dialog is hidden only if the host's shared static dialog is showing.
            if (BuyTicketActivity.progressDialog.isShowing()) {
                ((BuyTicketActivity) getActivity()).hideProgressDialog();
            }
        }
    }

    private class EntranceToCemeteryAdapter extends ArrayAdapter<GetTickets.Ticket> {
        private final Context context;
        private ArrayList<GetTickets.Ticket> values;
        /**
         * Position of the highlighted row. -1 means no row is focused.
         */
        private int focusedItem = -1;

        public EntranceToCemeteryAdapter(Context context, ArrayList<GetTickets.Ticket> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows are recycled, so everything below must be set again for the current position,
            // including the listeners.
            if (convertView == null) {
                convertView = inflater.inflate(context.getResources().getIdentifier(
                        "new_entrance_to_cemetery_list_item", "layout", context.getPackageName()), null);
            }
            // Each listener captures the position being bound now and changes that ticket's count
            // in place. Refreshing recomputes the total and the host's selection.
            ImageButton plus = convertView.findViewById(R.id.new_ticket_plus);
            plus.setOnClickListener(v -> {
                values.get(position).count++;
                notifyDataSetChanged();
            });
            ImageButton minus = convertView.findViewById(R.id.new_ticket_minus);
            // The minus button does nothing at 0, so counts never go negative.
            minus.setOnClickListener(v -> {
                if (values.get(position).count > 0) {
                    values.get(position).count--;
                    notifyDataSetChanged();

                }

            });

            TextView name = convertView.findViewById(R.id.new_ticket_name);
            TextView explain = convertView.findViewById(getActivity().getResources().getIdentifier(
                    "ticket_explain", "id", getActivity().getPackageName()));
            name.setText(values.get(position).name);
            explain.setText(values.get(position).explanations);
            TextView count = convertView.findViewById(R.id.new_ticket_count);
            // The count is stored as text here and parsed back below to choose the row's look.
            count.setText(values.get(position).count + "");
            TextView price = convertView.findViewById(R.id.new_ticket_price);
            // Prices are in hundredths of the currency unit. For example, 350 becomes 3.5 and is
            // shown in the Polish currency format.
            price.setText(numberFormat.format((double) values.get(position).price / 100));
            View count_container = convertView.findViewById(R.id.new_ticket_count_container);
            View plus_view = convertView.findViewById(R.id.new_ticket_plus);
            View minus_view = convertView.findViewById(R.id.new_ticket_minus);
            // The focused row gets a grey background and visible count controls. Minus is dimmed
            // at 0. In single mode plus and minus are hidden again, leaving only the count.
            if (position == focusedItem) {
                convertView.setBackgroundResource(R.color.greyLight);
                count_container.setVisibility(View.VISIBLE);
                plus_view.setVisibility(View.VISIBLE);
                minus_view.setVisibility(View.VISIBLE);
                if (Integer.parseInt(count.getText().toString()) == 0) {
                    minus_view.setAlpha(0.5f);
                } else {
                    minus_view.setAlpha(1.0f);
                }

                if (singleTicket) {
                    plus_view.setVisibility(View.GONE);
                    minus_view.setVisibility(View.GONE);
                }
            } else {
                // Unfocused rows hide the count area at 0. Otherwise they show the count without
                // the buttons and use a white background.
                if (Integer.parseInt(count.getText().toString()) == 0) {
                    count_container.setVisibility(View.GONE);
                } else {
                    count_container.setVisibility(View.VISIBLE);
                    plus_view.setVisibility(View.GONE);
                    minus_view.setVisibility(View.GONE);
                }

                convertView.setBackgroundResource(android.R.color.white);
            }

            // Tapping a row focuses it. In multi mode, a ticket at 0 then gets one, so the first
            // tap selects one ticket. That change is made after focusSelection's refresh, and the
            // following notifyDataSetChanged shows it.
            convertView.setOnClickListener(v -> {
                focusSelection(position);

                if (values.get(position).count == 0 && !singleTicket) {
                    values.get(position).count++;
                }

                focusedItem = position;
                notifyDataSetChanged();
            });

            return convertView;
        }


        /**
         * Resets the count of all tickets to 0 and sets the count of the ticket
         * at the given position to 1, unless a ticket was already selected.
         *
         * @param activePosition Currently selected ticket position.
         */
        private void selectSingleTicket(final int activePosition) {
            // The loop keeps 1 if any ticket currently has count exactly 1, then sets every count
            // to 0. Trace: A=1, B=0, tap B → all 0, B=0. A=0, B=0, tap B → B=1.
            int count = 0;
            for (GetTickets.Ticket ticket : values) {
                if (ticket.count == 1) {
                    count = ticket.count;
                }

                ticket.count = 0;
            }

            // A negative position only clears all counts.
            if (activePosition >= 0) {
                if (count == 1) {
                    values.get(activePosition).count = 0;
                } else {
                    values.get(activePosition).count = 1;
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // The total and the host's list are rebuilt in a posted task, after the adapter change
            // has been handled. For example, price 300 × count 2 plus price 150 × count 1 gives a
            // sum of 750, shown as 7.5.
            listview.post(new Runnable() {
                @Override
                public void run() {
                    // Skipped once the fragment is detached.
                    if (view != null && getActivity() != null) {
                        ((BuyTicketActivity)getActivity()).clearSelectedTickets();
                        // The host's selected tickets are cleared first and re-added for each
                        // ticket with a count above 0. The host therefore always matches the
                        // current counts, with no duplicates.
                        long sum = 0;
                        for (GetTickets.Ticket ticket : values) {
                            if (ticket.count > 0) {
                                sum += ticket.price * ticket.count;
                                ((BuyTicketActivity)getActivity()).addSelectedTickets(ticket);
                            }
                        }
                        TextView sumTextView = view.findViewById(R.id.new_ticket_sum);
                        sumTextView.setText(numberFormat.format((double) sum / 100));
                    }
                }
            });
        }

        /**
         * Moves the focus to the given ticket. In single ticket mode
         * the ticket selection is updated as well.
         * @param selectedPosition Currently selected ticket position.
         */
        public void focusSelection(int selectedPosition) {
            // focusedItem is set before selectSingleTicket so the refresh highlights the row whose
            // count was just changed.
            focusedItem = selectedPosition;
            if (singleTicket) {
                selectSingleTicket(focusedItem);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Obtains the auth token from account manager and loads the tickets.
     */
    
    private void getTickets() {
        mAccountManager = AccountManager.get(getActivity());
        // Same token request as the discount screen: the package_name account type, "full_access"
        // tokens, this activity for any prompts, and a null Handler so the callback runs on the
        // main thread.
        mAccountManager.getAuthTokenByFeatures(getString(R.string.package_name), "full_access", null, getActivity(), null,
                null, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            bundle = future.getResult();

                            // The city id comes from an integer resource and is passed with the
                            // token and the current discountId.
                            new GetEntranceToCemeteryTickets().execute(
                                    bundle.getString(AccountManager.KEY_AUTHTOKEN),
                                    discountId,
                                    getResources().getInteger(R.integer.city_id)
                            );
                        } catch (Exception e) {
                            // On failure no request is made, the list keeps its previous content
                            // or shows its empty view, and the user is told while the screen is
                            // open.
                            e.printStackTrace();
                            if (getActivity() != null) {
                                Tools.showAlertDialog(R.string.unknown_error);
                            }
                        }
                    }
                }, null);
    }
}
