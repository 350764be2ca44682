/*
 * Shows a two-row list of ticket categories, bus and cemetery, and opens BuyTicketActivity for the
 * tapped row, passing the matching type and request code 100. When BuyTicketActivity returns,
 * onActivityResult reads the TYPE_TICKET extra and shows a matching success dialog, or a failure
 * alert for RESULT_TRANSACTION_FAILURE. The bus and season success dialogs offer to open
 * TicketListActivity. The cemetery dialog closes this activity on OK. Each row's text holds a
 * title and a summary joined by "//", and the adapter splits them into its two lines.
 */
package pl.talrirel.mkm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import pl.talrirel.mkm.utils.Tools;

/**
 * Activity shows two ticket categories :
 * * ticket is normal type ticket
 * * ticket is cemetery type ticket
 * <p>
 * Activity lets user to choose one of two categories then
 * starts of to @{@link pl.talrirel.mkm.BuyTicketActivity} with
 * right intent parameter.
 *
 */

public class ChooseTicketTypeActivity extends AppCompatActivity {

    /** Private listview helper container. */
    private ListView listview;
    /** Ticket type is bus type. */
    private static final int BUS_TICKET = 0;
    /** Ticket type is cemetery. */
    private static final int CEMETERY_TICKET = 1;
    /** Ticket type is season. */
    private static final int SEASON_TICKET = 2;

    /**
     * Creates activity instance an sets the click listener.
     *
     * @param savedInstanceState Last state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and list id are looked up by name at runtime, so renaming those resources
        // breaks this lookup without a compile error.
        setContentView(getResources().getIdentifier(
                "activity_choose_ticket_type", "layout", getPackageName()));
        initToolbar();

        listview = findViewById(getResources().getIdentifier(
                "ticket_type_listview", "id", getPackageName()));
        listview.setAdapter(getAdapter());

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Row positions equal the type constants because getAdapter inserts rows at
                // indexes BUS_TICKET and CEMETERY_TICKET. SEASON_TICKET has no row, so only
                // positions 0 and 1 start a purchase.
                switch (position) {
                    case BUS_TICKET:
                        startActivityForResult(BuyTicketActivity.getIntent(ChooseTicketTypeActivity.this, BUS_TICKET), 100);
                        break;
                    case CEMETERY_TICKET:
                        startActivityForResult(BuyTicketActivity.getIntent(ChooseTicketTypeActivity.this, CEMETERY_TICKET), 100);
                        break;
                    default:
                        break;
                }

            }
        });

    }

    //Android specific stuff
    private void initToolbar() {
        // The toolbar becomes the action bar with an up arrow.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow pops a fragment back-stack entry when one exists, and only
                // otherwise behaves like the system back button.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Builds two parallel lists, icons and texts, indexed by ticket type, and hands both to the
     * adapter, which reads them by position.
     */
    private ChooseTicketArrayAdapter getAdapter() {
        ArrayList<String> values = new ArrayList<>();
        ArrayList<Integer> images = new ArrayList<>();
        // ArrayList.add(index, element) needs indexes added in ascending order from 0. Adding
        // CEMETERY_TICKET before BUS_TICKET would throw IndexOutOfBoundsException.
        images.add(BUS_TICKET, R.mipmap.ticket_type_simple);
        images.add(CEMETERY_TICKET, R.mipmap.ticket_type_cemetery);

        // "//" separates the header from the description. ChooseTicketArrayAdapter.getView splits
        // on it, so neither string may contain "//" itself.
        values.add(BUS_TICKET, getString(R.string.menu_subTransport_header) + "//" + getString(R.string.menu_subTransport_desc));
        values.add(CEMETERY_TICKET, getString(R.string.menu_subCemetery) + "//" + getString(R.string.menu_subCemetery_desc));

        return new ChooseTicketArrayAdapter(this, values, images);
    }

    private class ChooseTicketArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> values;
        private final ArrayList<Integer> images;

        public ChooseTicketArrayAdapter(Context context, ArrayList<String> values,
                                        ArrayList<Integer> images) {
            // No row layout resource is given (-1) because getView inflates its own layout.
            super(context, -1, values);
            this.context = context;
            this.values = values;
            this.images = images;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call and convertView is not reused. This is cheap for
            // a two-row list.
            convertView = inflater.inflate(R.layout.main_menu_list_item, null);
            ImageView itemIcon = convertView.findViewById(R.id.mainmenu_item_icon);
            TextView itemFirstLine = convertView.findViewById(R.id.mainmenu_item_first_line);
            TextView itemSecondLine = convertView.findViewById(R.id.mainmenu_item_second_line);

            itemIcon.setImageResource(images.get(position));
            //First line format description//summary
            String line = values.get(position);
            // For example, "Bus//City lines" gives ["Bus", "City lines"]. A text without "//", or
            // one ending in "//" (split drops trailing empty strings), gives a single element, so
            // the summary stays empty and the second line is hidden.
            String[] lineStrings = line.split("//");
            itemFirstLine.setText(lineStrings[0]);
            boolean isSummary = (lineStrings.length > 1);
            String summary = "";
            if (isSummary) {
                summary = lineStrings[1];
            }
            itemSecondLine.setText(summary);
            itemSecondLine.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
            return convertView;
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Registers this activity with Tools before the Tools.showAlertDialog call further down.
        Tools.setActivityContext(this);

        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                Bundle b = data.getExtras();
                if (b != null) {
                    // A result with extras but no TYPE_TICKET key falls back to SEASON_TICKET,
                    // which shows the season-ticket message.
                    int type = b.getInt("TYPE_TICKET", SEASON_TICKET);
                    showModalDialog(type);
                }
            } else if (resultCode == BuyTicketActivity.RESULT_TRANSACTION_FAILURE) {
                Tools.showAlertDialog(R.string.transaction_failure);
            }
        }
    }

    /**
     * Chooses the dialog by ticket type. Bus and season share the dialog that links to the ticket
     * list. Unknown types show nothing.
     */
    private void showModalDialog(int type) {
        switch (type) {
            case BUS_TICKET:
                successfulTransactionAlert(R.string.ticket_buy_success);
                break;
            case CEMETERY_TICKET:
                successfulTransactionAlertForCemetery(R.string.ticket_cemetery_buy_success);
                break;
            case SEASON_TICKET:
                successfulTransactionAlert(R.string.ticket_season_buy_success);
                break;
            default:
                break;
        }
    }

    private void successfulTransactionAlert(int stringId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(stringId));
        builder.setCancelable(true);
        // "Yes" opens TicketListActivity with ACTIVE_ONLY false and leaves this activity open
        // underneath. "No" only closes the dialog.
        builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
            dialog.cancel();
            Intent intent = new Intent(ChooseTicketTypeActivity.this, TicketListActivity.class);
            intent.putExtra("ACTIVE_ONLY", false);
            startActivity(intent);
        });

        builder.setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());

        builder.create().show();
    }

    private void successfulTransactionAlertForCemetery(int stringId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(stringId));
        builder.setCancelable(true);
        // The cemetery dialog has a single OK button, which also finishes this activity.
        builder.setPositiveButton(getString(R.string.ok), (dialog, id) -> {
            dialog.cancel();
            finish();
        });

        builder.create().show();
    }
}
