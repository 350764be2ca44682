/*
 * Shows the main menu screen: a list of ticket, cemetery line and swimming pool entries with an
 * optional unread-notifications row, plus a navigation drawer for ticket, parking, profile, info
 * and account actions. The list rows come from two parallel lists, values and images.
 * updateAdapter rebuilds them from the database's unread count, and the inner adapter reads them
 * by position. Each resume refreshes the rows, registers a receiver that restarts the screen when
 * a notification arrives, and fetches the city configuration; its main-screen message is shown at
 * most once per process. Purchases and profile edits report back through onActivityResult, and
 * account deletion gets an auth token before running the delete task.
 */
package pl.talrirel.mkm;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.talrirel.mkm.api.configuration.ConfigurationModel;
import pl.talrirel.mkm.configuration.GetCityConfiguration;
import pl.talrirel.mkm.configuration.GetCityConfigurationListener;
import pl.talrirel.mkm.database.MKMDbAdapter;
import pl.talrirel.mkm.login.LoginActivity;
import pl.talrirel.mkm.user.DeleteUserAccount;
import pl.talrirel.mkm.user.DeleteUserAccountListener;
import pl.talrirel.mkm.utils.ConfigManager;
import pl.talrirel.mkm.utils.Logs;
import pl.talrirel.mkm.utils.Tools;
import pl.talrirel.mkm.utils.user.UserSession;
import pl.talrirel.mkmparking.parking.feature.parking.parkingVehiclesList.ui.ParkingVehiclesListActivity;
import pl.talrirel.mkmparking.parking.feature.staticContent.ui.TextContentDialog;
import pl.talrirel.mkmparking.parking.feature.stickerdialog.StickerContentDialog;
import pl.talrirel.mkmparking.swimmingPool.feature.swimmingPoolList.presentation.SwimmingPoolListActivity;

public class MainMenuActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Broadcast action that, while this screen is resumed, makes it restart itself so the unread
     * count is read again.
     */
    public static final String NOTIFICATION_RECEIVED_INTENT = "pl.talrirel.mkm.action.NOTIFICATION_RECEIVED";
    /**
     * Static, so it outlives the restart done by the receiver and any new instance in the same
     * process; once it is set, later successful configuration fetches show no message.
     */
    private static boolean isCityConfigInformationDialogShown = false;
    private static final String TAG = MainMenuActivity.class.getName();
    /**
     * Extra sent to TicketListActivity: true for the ticket-control entries, false for the
     * my-tickets entries and for the link shown after a successful purchase.
     */
    private static final String ACTIVE_ONLY_KEY = "ACTIVE_ONLY";
    /**
     * Matched in onActivityResult next to the inline codes 100 (ticket purchase) and 101 (profile
     * edit).
     */
    private static final int SWIMMING_POOL_REQUEST_CODE = 13;

    /**
     * Row labels and row icons are kept index-aligned: position n in one list matches position n
     * in the other. values is also the adapter's backing list, so it must be cleared and refilled
     * in place, never replaced with a new list.
     */
    private ArrayList<String> values;
    private ArrayList<Integer> images;
    private Context context;
    /**
     * Last count read from the database; while it is above zero, row 0 is the notification row.
     */
    private int unreadNotifications = 0;
    private MainMenuArrayAdapter adapter;
    private MKMDbAdapter database;
    private ProgressDialog progressDialog;
    /**
     * Finishing and then starting the same intent recreates the screen, which rebuilds the rows
     * and the drawer badge with the new unread count.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainMenuActivity.this.finish();
            MainMenuActivity.this.startActivity(MainMenuActivity.this.getIntent());
        }
    };

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity is started; the grant result is ignored.
     */
    private final ActivityResultLauncher<String> requestNotificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFICATION_RECEIVED_INTENT);
        // Registered here and unregistered in onPause so the two calls stay paired; unregistering
        // a receiver that is not registered throws.
        registerReceiver(receiver, filter);

        super.onResume();
        // Reads the unread count again on every resume, so the rows follow any change made while
        // this screen was in the background.
        if (adapter != null) {
            updateAdapter();
        }
        // Runs on every resume: error alerts appear each time, while a successful message appears
        // only once per process.
        getCityConfiguration();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        context = this;
        // Asks for the notification permission on API 33 and above if it has not been granted yet.
        checkNotificationPermission();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        final ListView lv = findViewById(R.id.main_listview);
        // Both lists must exist before the adapter is built, because its constructor passes values
        // to ArrayAdapter as the backing list.
        values = new ArrayList<String>();
        images = new ArrayList<Integer>();
        adapter = new MainMenuArrayAdapter(this);
        lv.setAdapter(adapter);

        updateAdapter();

        // Rows are matched by label text, not by position, so the optional notification row does
        // not shift the mapping. Example: with 3 unread, row 0 has the label "3". That matches no
        // label, so it falls through to the last branch and opens the notification list.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            final String value = (String) parent.getItemAtPosition(position);

            if (value.equals(getString(R.string.navigation_drawer_my_tickets))) {
                Intent ticketIntent = new Intent(context, TicketListActivity.class);
                ticketIntent.putExtra(ACTIVE_ONLY_KEY, false);
                startActivity(ticketIntent);
            } else if (value.equals(getString(R.string.navigation_drawer_ticket_control))) {
                Intent ticketIntent = new Intent(context, TicketListActivity.class);
                ticketIntent.putExtra(ACTIVE_ONLY_KEY, true);
                startActivity(ticketIntent);
            } else if (value.equals(getString(R.string.navigation_drawer_buy_ticket))) {
                // Uses request code 100, as the cemetery line entry below does, so both purchases
                // report through the same result branch.
                startActivityForResult(new Intent(context, BuyTicketActivity.class), 100);
            } else if(value.equals(getString(R.string.menu_subMobiparking))) {
                startActivity(ParkingVehiclesListActivity.createVehiclesWithParkingListIntent(context));
            } else if(value.equals(getString(R.string.menu_swimming_pool))) {
                startActivityForResult(new Intent(context, SwimmingPoolListActivity.class), SWIMMING_POOL_REQUEST_CODE);
            } else if (value.equals(getString(R.string.menu_subCemetery_line))) {
                // Opens the purchase screen through its intent factory with the argument 1; the
                // result arrives under code 100 like a normal purchase.
                startActivityForResult(BuyTicketActivity.getIntent(this, 1), 100);
            } else {
                startActivity(new Intent(context, NotificationListActivity.class));
            }
        });
    }

    private static void openDrawerIfNoIndicator(ActionBarDrawerToggle toggle, DrawerLayout drawer, View view) {
        if (!toggle.isDrawerIndicatorEnabled()) {
            drawer.openDrawer(Gravity.START);
        }
    }

    /**
     * Shows the outcome of ticket purchase, swimming pool purchase and edit summary results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Points Tools back at this activity before the alerts below are shown through it.
        Tools.setActivityContext(this);

        // Example: a season ticket bought from the menu returns RESULT_OK with IS_SEASON_TICKET
        // true and shows the season success alert with a link to the ticket list.
        // RESULT_TRANSACTION_FAILURE shows the failure alert, and any other result code shows
        // nothing.
        switch (requestCode) {
            case 100:// BUY_TICKET_REQUEST_CODE
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // The extras are read without a null check, so a RESULT_OK under code 100 must
                    // carry extras.
                    if (extras.getBoolean("IS_SEASON_TICKET")) {
                        successfulTransactionAlert(R.string.ticket_season_buy_success);
                    } else {
                        successfulTransactionAlert(R.string.ticket_buy_success);
                    }
                } else if (resultCode == BuyTicketActivity.RESULT_TRANSACTION_FAILURE) {
                    Tools.showAlertDialog(R.string.transaction_failure);
                }
                break;
            case SWIMMING_POOL_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // A swimming pool purchase reuses the season-ticket success text.
                    successfulTransactionAlert(R.string.ticket_season_buy_success);
                }
                break;
            case 101: // EDIT SUMMARY REQUEST CODE
                if (resultCode == RESULT_OK) {
                    Tools.showAlertDialog(context.getString(R.string.edit_summary_finalize_text));
                }
                break;
        }
    }

    /**
     * Rebuilds the rows in place. It clears both lists, reads the unread count from a database
     * opened and closed just for this, and appends the entries in a fixed order. Example: with 3
     * unread, values becomes "3" followed by five labels and images becomes 0 followed by five
     * icons, six rows in all. With 0 unread only the five entry rows remain and the drawer badge
     * is hidden.
     */
    private void updateAdapter() {
        final NavigationView navigationView = findViewById(R.id.nav_view);
        values.clear();
        images.clear();

        database = new MKMDbAdapter(context);
        database.open();
        unreadNotifications = database.getUnreadNotificationsCount();
        database.close();

        // The drawer's notification menu item carries a custom action view that serves as a badge;
        // it is shown with the count or hidden.
        FrameLayout view = (FrameLayout) navigationView.getMenu().findItem(R.id.nav_notifications).getActionView();
        if (unreadNotifications > 0) {
            values.add("" + unreadNotifications);
            // Placeholder that keeps images aligned with values; getView never reads an icon for
            // the notification row.
            images.add(0);

            view.setVisibility(View.VISIBLE);
            TextView count = view.findViewById(R.id.nav_notification_number);
            count.setText("" + unreadNotifications);
        } else {
            view.setVisibility(View.GONE);
        }
        // These three icons pair with the three labels added just below, in the same order; keep
        // the two lists in step when adding entries.
        images.add(R.mipmap.guzik_8_mojebilety);
        images.add(R.mipmap.guzik_8_kontrola);
        images.add(R.mipmap.guzik_8_zakup);
        values.add(getString(R.string.navigation_drawer_my_tickets));
        values.add(getString(R.string.navigation_drawer_ticket_control));
        values.add(getString(R.string.navigation_drawer_buy_ticket));
        images.add(R.mipmap.ticket_type_cemetery);
        images.add(R.drawable.ic_oval_wave);
        values.add(getString(R.string.menu_subCemetery_line));
        values.add(getString(R.string.menu_swimming_pool));

        // The adapter holds this same values list, so this notification is enough to redraw the
        // rows.
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows a success message where yes opens the full ticket list and no only dismisses the
     * dialog.
     */
    private void successfulTransactionAlert(int key) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(key));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.cancel();
            Intent ticketIntent = new Intent(context, TicketListActivity.class);
            ticketIntent.putExtra(ACTIVE_ONLY_KEY, false);
            startActivity(ticketIntent);
        });

        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());

        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only the next press leaves the screen.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds rows from the outer values and images lists. The -1 resource id is never used,
     * because getView inflates its own layouts on every call and ignores convertView.
     */
    private class MainMenuArrayAdapter extends ArrayAdapter<String> {

        public MainMenuArrayAdapter(Context c) {
            super(c, -1, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            // Row 0 is the notification row only while the count is positive; its label is the
            // count string, parsed back here to choose the plural ending.
            if (unreadNotifications > 0 && position == 0) {
                rowView = inflater.inflate(R.layout.main_menu_list_notification_item, null);

                TextView number = rowView.findViewById(R.id.list_notification_number);
                TextView text = rowView.findViewById(R.id.list_notification_end);

                number.setText(values.get(position));
                int num = Integer.parseInt(values.get(position));

                // Example: 1 takes the singular ending, 2 to 4 the second form, and 5 or more the
                // third, so 12 takes the third form.
                if (num == 1) {
                    text.setText(R.string.notification_end_1);
                } else if (num < 5) {
                    text.setText(R.string.notification_end_2_4);
                } else {
                    text.setText(R.string.notification_end_5_more);
                }
            } else {
                rowView = inflater.inflate(R.layout.main_menu_list_item, null);
                ImageView icon = rowView.findViewById(R.id.mainmenu_item_icon);
                TextView firstLine = rowView.findViewById(R.id.mainmenu_item_first_line);
                TextView secondLine = rowView.findViewById(R.id.mainmenu_item_second_line);

                icon.setImageResource(images.get(position));

                // Splits the label on spaces: the first word goes on the first line and the rest
                // on the second. Example: a three-word label A B C shows A, then "B C " with a
                // trailing space; a one-word label hides the second line.
                String[] parts = values.get(position).split(" ");
                firstLine.setText(parts[0]);

                if (parts.length > 1) {
                    secondLine.setVisibility(View.VISIBLE);
                    String text = "";
                    for (int i = 1; i < parts.length; i++) {
                        text += parts[i] + " ";
                        secondLine.setText(text);
                    }
                } else {
                    secondLine.setVisibility(View.GONE);
                }
            }
            return rowView;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Chooses the action by drawer item id; ids not listed do nothing. In every case the
        // drawer is closed and true is returned, so the item counts as handled.
        int id = item.getItemId();

        if(id == R.id.nav_sticker) {
            openStickerInfoDialog();
        }  else if (id == R.id.nav_zone_and_tariff) {
            openZoneAndTariffInfoDialog();
        } else if (id == R.id.nav_add_remove_vehicle) {
            startActivity(ParkingVehiclesListActivity.createOnlyVehiclesListIntent(this));
        } else if (id == R.id.nav_my_tickets) {
            Intent ticketIntent = new Intent(this, TicketListActivity.class);
            ticketIntent.putExtra(ACTIVE_ONLY_KEY, false);
            startActivity(ticketIntent);
        } else if (id == R.id.nav_ticket_control) {
            Intent ticketIntent = new Intent(this, TicketListActivity.class);
            ticketIntent.putExtra(ACTIVE_ONLY_KEY, true);
            startActivity(ticketIntent);
        } else if (id == R.id.nav_buy_ticket) {
            startActivity(new Intent(context, ChooseTicketTypeActivity.class));
        } else if (id == R.id.nav_parkings) {
            startActivity(new Intent(context, ParkingVehiclesListActivity.class));
        } else if (id == R.id.nav_notifications) {
            startActivity(new Intent(context, NotificationListActivity.class));
        } else if (id == R.id.nav_edit_profile) {
            // Request code 101 makes onActivityResult show the edit summary text when the result
            // is RESULT_OK.
            startActivityForResult(new Intent(context, MyProfileActivity.class), 101);
        } else if (id == R.id.nav_change_pin) {
            Intent loadLoginIntent = new Intent(context, LoginActivity.class);
            loadLoginIntent.putExtra("UPDATE_PIN", true);
            startActivity(loadLoginIntent);
        } else if (id == R.id.nav_faq) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("HTML", "faq");
            intent.putExtra("NAME", getString(R.string.navigation_drawer_faq));
            startActivity(intent);
        } else if (id == R.id.nav_facebook) {
            launchFacebook("123456789012345");
        } else if (id == R.id.nav_about_app) {
            startActivity(new Intent(context, AboutActivity.class));
        } else if (id == R.id.nav_delete_account) {
            showDeleteAccountDialog();
        } else if (id == R.id.nav_logout) {
            logout();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    private void openStickerInfoDialog() {
        StickerContentDialog dialog = StickerContentDialog.newInstance();
        dialog.show(getSupportFragmentManager(), StickerContentDialog.class.getSimpleName());
    }

    private void openZoneAndTariffInfoDialog() {
        TextContentDialog dialog = TextContentDialog.newInstance(
                R.drawable.ik_mb_strefa,
                getString(R.string.zone_and_tariff_dialog_title),
                "parkings_zone_and_tariff");
        dialog.show(getSupportFragmentManager(), TextContentDialog.class.getSimpleName());
    }

    /**
     * Prefers an installed app that handles the page's app-scheme URI. If no activity matches with
     * MATCH_DEFAULT_ONLY, the same intent is pointed at the web page instead, for a browser to
     * open.
     */
    private void launchFacebook(final String id) {
        final String urlFb = "fb://page/" + id;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlFb));
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() == 0) {
            final String urlBrowser = "https://www.facebook.com/" + id;
            intent.setData(Uri.parse(urlBrowser));
        }
        startActivity(intent);
    }

    /**
     * Only the yes button goes on to deleteAccount; no, back or a tap outside just dismiss the
     * dialog.
     */
    private void showDeleteAccountDialog() {
        AlertDialog.Builder builder = createDialog(R.string.delete_account_dialog_title, R.string.delete_account_dialog_message);

        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.cancel();
            deleteAccount();
        });
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());

        builder.create();
        builder.show();
    }

    private void deleteAccount() {
        // Points Tools at this activity so the listener's alerts appear over this screen.
        Tools.setActivityContext(this);
        // Built before the token request so the callback can run it once the token arrives.
        final DeleteUserAccount deleteTask = new DeleteUserAccount(deleteUserAccountListener);

        // Requests a full_access token for the account type named by the package_name string; with
        // a null handler the callback runs on the main thread.
        AccountManager accountManager = AccountManager.get(context);
        // Passing this activity lets the account manager show its own account picker or prompts.
        // Failures are logged and shown as an unknown error.
        accountManager.getAuthTokenByFeatures(context.getString(R.string.package_name), "full_access", null, this, null, null, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    // The future is already complete inside the callback, so getResult returns at
                    // once; the token is then passed to the delete task.
                    Bundle bnd = future.getResult();
                    String token = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                    deleteTask.execute(token);
                } catch (AuthenticatorException | IOException | OperationCanceledException e) {
                    Logs.e(TAG, e.getMessage());
                    deleteUserAccountListener.onUnknownError();
                }
            }
        }, null);
    }
    /**
     * Connects the delete task to this screen: a progress dialog is shown while it runs, success
     * logs the user out and closes the screen, and each kind of failure shows its own alert.
     */
    private final DeleteUserAccountListener deleteUserAccountListener = new DeleteUserAccountListener() {
        @Override
        public void onTaskStart() {
            showProgressDialog();
        }

        @Override
        public void onTaskEnd() {
            hideProgressDialog();
        }

        @Override
        public void onSuccess() {
            logoutUser();
        }

        @Override
        public void onErrorMessage() {
            Tools.showAlertDialog(getString(R.string.server_error));
        }

        @Override
        public void onInternetConnectionError() {
            Tools.showAlertDialog(R.string.no_connection);
        }

        @Override
        public void onUnknownError() {
            Tools.showAlertDialog(R.string.unknown_error);
        }
    };

    /**
     * Asks for confirmation first; the session is cleared only when the user presses yes.
     */
    private void logout() {
        AlertDialog.Builder builder = createDialog(R.string.logout_title, R.string.logout_message);

        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.cancel();
            logoutUser();
        });

        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());

        builder.create();
        builder.show();
    }

    /**
     * Shared builder for the confirmation dialogs; it is cancelable, so back or a tap outside
     * dismisses it with no action.
     */
    private AlertDialog.Builder createDialog(int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setCancelable(true);
        return builder;
    }

    /**
     * Ends the session, then finishes this screen.
     */
    private void logoutUser() {
        new UserSession().logoutCurrentUser(this);
        finish();
    }

    /**
     * Show progress dialog.
     */
    public void showProgressDialog() {
        // Each call makes a new dialog and stores it in the field. hideProgressDialog dismisses
        // the one stored last, so it must follow a call to this method.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    /**
     * Hide progress dialog.
     */
    public void hideProgressDialog() {
        progressDialog.dismiss();
    }


    /**
     * Starts the city configuration task for the configured city id; results come back through
     * getCityConfigurationListener.
     */
    private void getCityConfiguration() {
        new GetCityConfiguration(getCityConfigurationListener).execute(ConfigManager.getCityId());
    }

    private void showCityConfigurationDialog(String message) {
        // The Play Store button is added only when the URL resource exists.
        String playStoreUrl = getPlaystoreUrl();
        if (playStoreUrl != null) {
            showCityConfigurationMessage(message, true, playStoreUrl);
        } else {
            showCityConfigurationMessage(message, false, null);
        }
        // Set after showing, so later successful fetches in this process skip the message.
        isCityConfigInformationDialogShown = true;
    }

    private boolean canMessageBeDisplayed(String message) {
        // Example: a null or empty message, or any message once one has already been shown,
        // returns false.
        return message != null && !message.isEmpty() && !isCityConfigInformationDialogShown;
    }

    private void showCityConfigurationMessage(String message, Boolean setPositiveActionButton, final String playStoreUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss());

        // The neutral OK button is always there; the positive button opens the given URL.
        if(setPositiveActionButton) {
            builder.setPositiveButton(R.string.action_playstore_button_text, (dialog, which) -> startBrowserIntent(playStoreUrl));
        }
        builder.show();
    }

    private void checkNotificationPermission() {
        // The runtime notification permission exists only from API 33, so nothing is asked on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private void startBrowserIntent(String urlToOpen) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlToOpen));
        startActivity(intent);
    }

    private String getPlaystoreUrl() {
        // Stays null when the resource lookup throws NotFoundException, which tells the caller to
        // leave out the Play Store button.
        String playstoreUrl = null;
        try {
            playstoreUrl = ConfigManager.getMAMSzczecinPlaystoreUrl();
        } catch (Resources.NotFoundException ignore) {
        }
        return playstoreUrl;
    }

    /**
     * Only a success checks the once-per-process flag. The error callbacks show their alert on
     * every fetch, which means on every resume while the problem lasts.
     */
    private final GetCityConfigurationListener getCityConfigurationListener = new GetCityConfigurationListener() {
        @Override
        public void onTaskStart() {
            //not needed here
        }

        @Override
        public void onTaskEnd() {
            //not needed here
        }

        @Override
        public void onSuccess(ConfigurationModel configuration) {
            final String message = configuration.messageOnMainScreen;
            if (canMessageBeDisplayed(message)) {
                showCityConfigurationDialog(message);
            }
        }

        @Override
        public void onErrorMessage() {
            showCityConfigurationMessage(getString(R.string.server_error), false, null);
        }

        @Override
        public void onInternetConnectionError() {
            showCityConfigurationMessage(getString(R.string.no_connection), false, null);
        }

        @Override
        public void onUnknownError() {
            showCityConfigurationMessage(getString(R.string.on_unknown_error), false, null);
        }
    };
}
