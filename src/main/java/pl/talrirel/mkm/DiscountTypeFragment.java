/*
 * Loads the user's ticket discounts and offers them in a spinner inside BuyTicketActivity, which
 * every cast here assumes is the host. getDiscounts asks AccountManager for a "full_access" token.
 * Its callback starts the GetDiscounts task with the token and the configured city id.
 * onPostExecute fills the spinner and reports the discount count, or shows an error dialog.
 * Picking an item passes that discount's id to the host. A NO_TOKEN reply invalidates the cached
 * token and repeats the whole sequence a limited number of times, with the bundle field keeping
 * the last token so it can be invalidated.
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
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import pl.talrirel.mkm.api.GetTicketDiscounts;
import pl.talrirel.mkm.api.MKMAccountManager;
import pl.talrirel.mkm.utils.ConfigManager;
import pl.talrirel.mkm.utils.Tools;

public class DiscountTypeFragment extends Fragment {

    /**Reference to discounts fragment view. */
    private View view;

    /** Contains user's discounts list. */   
    private GetTicketDiscounts ticketDiscounts;

    /** Local reference to global Android account manager.    */    

    private AccountManager mAccountManager;

    /**
     * Bundled contains data received from account manager
     * when user` account is create and sync.
     */

    private Bundle bundle;

    /**Local discount adapter. Needed to update the discounts. */    
    private DiscountArrayAdapter spinnerArrayAdapter;
    /**
     * Number of NO_TOKEN retries already made. It allows at most two and resets after giving up or
     * a successful load.
     */
    private int repeats = 0;

    public static DiscountTypeFragment newInstance() {
        return new DiscountTypeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_discount_type, container, false);

        final AppCompatSpinner spinner = view.findViewById(R.id.discount_spinner);
        // The adapter starts empty and is refilled in place once the request succeeds.
        spinnerArrayAdapter = new DiscountArrayAdapter(getActivity(), new ArrayList<>());
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView
                .OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v,
                                       int pos, long id) {

                // The spinner position indexes ticketDiscounts.discounts directly. This holds
                // because the adapter was filled from that same list in the same order. The null
                // check covers selections made before any request has started.
                if (ticketDiscounts != null) {
                    ((BuyTicketActivity) getActivity()).setDiscountId(ticketDiscounts.discounts.get(pos).id);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The request starts each time the view is created, so recreating the view fetches the
        // discounts again.
        getDiscounts();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BuyTicketActivity) getActivity()).setActionBarTitle(getString(R.string.fragment_discount_type));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Shows the host's progress dialog before the request and hides it after handling the result,
     * whatever the status.
     */
    private class GetDiscounts extends AsyncTask<Object, Void, GetTicketDiscounts.Status> {
        @Override
        protected void onPreExecute() {
            ((BuyTicketActivity) getActivity()).showProgressDialog();
        }

        @Override
        protected GetTicketDiscounts.Status doInBackground(Object... data) {
            // A new GetTicketDiscounts replaces the shared field on the worker thread.
            // onPostExecute reads its discounts on the main thread after the request finishes.
            ticketDiscounts = new GetTicketDiscounts();
            return ticketDiscounts.get((String) data[0], (Integer) data[1]);
        }

        @Override
        protected void onPostExecute(GetTicketDiscounts.Status status) {
            // The user may have left the screen while the request ran.
            if (getActivity() == null) {
                return;
            }
            switch (status) {
                case OK:
                    repeats = 0;
                    // The adapter is backed by the list passed to its constructor, so clear and
                    // addAll replace that list's content. The host is then told how many discounts
                    // exist.
                    spinnerArrayAdapter.clear();
                    spinnerArrayAdapter.addAll(ticketDiscounts.discounts);
                    spinnerArrayAdapter.notifyDataSetChanged();
                    ((BuyTicketActivity) getActivity()).setDiscountCount(ticketDiscounts.discounts.size());
                    break;
                // These statuses are shown to the user by name through the server_error string and
                // are not retried.
                case NO_USER:
                case EMPTY:
                case UNKNOWN_ERROR1:
                case UNKNOWN_ERROR2:
                case UNKNOWN_ERROR3:
                case INVALID_CITY_ID:
                    Tools.showAlertDialog(getString(R.string.server_error, status.toString()));
                    break;
                case NO_TOKEN:
                    // Retry with a fresh token a limited number of times
                    if (repeats < 2) {
                        // Trace: repeats 0 → retry, repeats 1 → retry, repeats 2 → give up. That
                        // makes three requests at most before the error is shown and the counter
                        // goes back to 0 for the next attempt.
                        repeats++;
                        // The token that just failed is invalidated, so the next
                        // getAuthTokenByFeatures call cannot return the same cached value.
                        MKMAccountManager.invalidateAuthToken(getActivity(), bundle.getString(AccountManager.KEY_AUTHTOKEN));
                        getDiscounts();
                        break;
                    }

                    repeats = 0;

                    Tools.showAlertDialog(getString(R.string.server_error, status.toString()));
                    break;
                case NO_CONNECTION:
                    Tools.showAlertDialog(R.string.no_connection);
                    break;
                default:
                    Tools.showAlertDialog(R.string.unknown_error);
            }

            ((BuyTicketActivity) getActivity()).hideProgressDialog();
        }
    }


    /**
     * Both the closed spinner and its drop-down render the same "name - value%" row, for example
     * "Student - 50%", reusing convertView when one is given.
     */
    private class DiscountArrayAdapter extends ArrayAdapter<GetTicketDiscounts.Discount> {
        private final Context context;
        private ArrayList<GetTicketDiscounts.Discount> values;

        public DiscountArrayAdapter(Context context, ArrayList<GetTicketDiscounts.Discount> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.spinner_item, null);
            }

            TextView nameView = convertView.findViewById(R.id.spinner_item_name);
            nameView.setText(values.get(position).name + " - " + values.get(position).value + "%");

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.spinner_item, null);
            }

            TextView nameView = convertView.findViewById(R.id.spinner_item_name);
            nameView.setText(values.get(position).name + " - " + values.get(position).value + "%");

            return convertView;
        }
    }

    private void getDiscounts() {
        // Arguments: the account type from the package_name string, the token type "full_access",
        // no required features, this activity for any account picking or login prompts, no
        // options, and a null Handler. A null Handler makes the callback run on the main thread,
        // where the AsyncTask must be started.
        mAccountManager = AccountManager.get(
                getActivity());
        mAccountManager.getAuthTokenByFeatures(getString(R.string.package_name), "full_access", null, getActivity(), null,
                null, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult throws if the user cancels or authentication fails. The
                            // catch below handles this.
                            bundle = future.getResult();
                            new GetDiscounts().execute(bundle.getString(AccountManager.KEY_AUTHTOKEN),
                                    ConfigManager.getCityId());
                        } catch (Exception e) {
                            // On failure no request is made, so the spinner stays empty and the
                            // user is told while the screen is open.
                            e.printStackTrace();
                            if (getActivity() != null) {
                                Tools.showAlertDialog(R.string.unknown_error);
                            }
                        }
                    }
                }, null);

    }
}
