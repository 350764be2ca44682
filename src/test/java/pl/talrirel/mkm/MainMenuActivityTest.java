/*
 * Exercises the main menu against the server from the base test case. Each test signs in first,
 * and the helpers open the menu, dismiss its opening city dialog, and then work on the shared menu
 * field. Rows and drawer items are triggered directly and checked through the next started intent,
 * its request code or the dialog shown. Other tests replace the server with a stopped one or a
 * plain error page to check the failure messages, drive the drawer's slide by hand, and feed
 * activity results back.
 */
package pl.talrirel.mkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import pl.talrirel.mkm.api.DeleteAccount;
import pl.talrirel.mkm.api.GetTicketDiscounts;
import pl.talrirel.mkm.api.GetTickets;
import pl.talrirel.mkm.api.MKMAccountManager;
import pl.talrirel.mkm.api.UserApi;
import pl.talrirel.mkm.api.configuration.CityConfiguration;
import pl.talrirel.mkm.login.LoginActivity;
import pl.talrirel.mkm.utils.user.UserPreferences;
import pl.talrirel.mkmparking.parking.feature.parking.parkingVehiclesList.ui.ParkingVehiclesListActivity;
import pl.talrirel.mkmparking.parking.feature.staticContent.ui.TextContentDialog;
import pl.talrirel.mkmparking.parking.feature.stickerdialog.StickerContentDialog;
import pl.talrirel.mkmparking.swimmingPool.feature.swimmingPoolList.presentation.SwimmingPoolListActivity;
import stubserver.StubApiServer;

public class MainMenuActivityTest extends AppTestCase {

    /**
     * Set by menu(); select, clickRow and startedForResult read it, so menu() has to run first in
     * each test that uses them.
     */
    private MainMenuActivity menu;

    @Before
    public void openMenu() {
        // The flag is static and so outlives one activity; clearing it before each test makes the
        // city dialog appear again in every test.
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "isCityConfigInformationDialogShown", false);
        logIn();
    }

    private MainMenuActivity menu() {
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The first dialog is the city message; it is dismissed so later waits see only the
        // dialogs the test triggers.
        waitFor(() -> latestDialog() != null);
        latestDialog().dismiss();
        return menu;
    }

    private void select(int item) {
        // Calls the selection handler directly with the real menu item, so no drawer tap or
        // animation is involved.
        menu.onNavigationItemSelected(((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    private void clickRow(int position) {
        ListView list = menu.findViewById(R.id.main_listview);
        // The list has no child views until its items are populated, and getChildAt would return
        // null for the clicked row.
        shadowOf(list).populateItems();
        // The position is passed as both position and id, which matches the row a real tap would
        // report.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Robolectric draws no frames: the drawer's slide moves on each frame's computeScroll. */
    private static void animate(DrawerLayout drawer) {
        // Sixty 16 ms steps advance the looper by 960 ms in all, long enough for the drawer's
        // slide to finish.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private ShadowActivity.IntentForResult startedForResult() {
        return shadowOf(menu).getNextStartedActivityForResult();
    }

    /**
     * Clicks the positive button of the newest dialog, then settles so any task it started can
     * finish.
     */
    private void answerYes() {
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void cityMessageIsShownOnce() {
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        waitForDialog("Od 1 stycznia bilety kupisz też na linię cmentarną.");
        latestDialog().dismiss();

        // Pausing and resuming does not show the message again, because the static flag is already
        // set.
        activity.onPause();
        activity.onResume();
        settle();
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void serverDownShowsNoConnection() {
        server.stop();
        server = null;
        // The server is stopped before the menu loads, so the first request fails with no
        // connection.
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        waitForDialog(app().getString(R.string.no_connection));
    }

    @Test
    public void unknownCityIsAServerError() {
        // An unknown city id gives an empty result, not an error or an exception.
        assertEquals(CityConfiguration.Status.EMPTY, new CityConfiguration().getConfiguration(99));
    }

    @Test
    public void anErrorPageInsteadOfJsonIsAServerError() throws Exception {
        String token = logIn();
        server.stop();
        server = null;
        // A plain HTTP server takes over the stub's port and answers every path with an HTML 502
        // page, so each client receives a body that is not JSON.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", StubApiServer.PORT), 0);
        proxy.createContext("/", exchange -> {
            byte[] page = "<html>502 Bad Gateway</html>".getBytes();
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        try {
            Robolectric.buildActivity(MainMenuActivity.class).setup();
            waitForDialog(app().getString(R.string.server_error));
            // Each API class maps the HTML body to its EMPTY status, which the menu shows as a
            // server error.
            assertEquals(GetTicketDiscounts.Status.EMPTY, new GetTicketDiscounts().get(token, 1));
            assertEquals(GetTickets.Status.EMPTY, new GetTickets().get(token, 0, 1));
            assertEquals(DeleteAccount.Status.EMPTY, new DeleteAccount().delete(token));
            assertEquals(UserApi.Status.EMPTY, new UserApi().login(EMAIL, PASSWORD, "push"));
        } finally {
            // Stopping with no delay releases the port even when an assertion fails.
            proxy.stop(0);
        }
    }

    @Test
    public void rowsOpenTheirScreens() {
        menu();
        ListView list = menu.findViewById(R.id.main_listview);
        shadowOf(list).populateItems();
        // Five rows; the first one's second line keeps a trailing space.
        assertEquals(5, list.getCount());
        assertEquals("Moje", ((TextView) list.getChildAt(0).findViewById(R.id.mainmenu_item_first_line)).getText().toString());
        assertEquals("bilety ", ((TextView) list.getChildAt(0).findViewById(R.id.mainmenu_item_second_line)).getText().toString());

        clickRow(0);
        Intent intent = nextStarted(menu);
        assertEquals(TicketListActivity.class.getName(), intent.getComponent().getClassName());
        // The extra's default is true here, so this passes only if the row puts false explicitly;
        // the next check uses false as its default for the same reason.
        assertFalse(intent.getBooleanExtra("ACTIVE_ONLY", true));
        clickRow(1);
        assertTrue(nextStarted(menu).getBooleanExtra("ACTIVE_ONLY", false));
        clickRow(2);
        // Rows 2 and 3 both start the purchase screen for a result with request code 100; row 3
        // also carries a TYPE_TICKET extra of 1.
        ShadowActivity.IntentForResult buy = startedForResult();
        assertEquals(BuyTicketActivity.class.getName(), buy.intent.getComponent().getClassName());
        assertEquals(100, buy.requestCode);
        clickRow(3);
        buy = startedForResult();
        assertEquals(1, buy.intent.getIntExtra("TYPE_TICKET", 0));
        assertEquals(100, buy.requestCode);
        clickRow(4);
        ShadowActivity.IntentForResult pool = startedForResult();
        // Row 4 opens the pool list with request code 13.
        assertEquals(SwimmingPoolListActivity.class.getName(), pool.intent.getComponent().getClassName());
        assertEquals(13, pool.requestCode);
    }

    @Test
    public void drawerItemsOpenTheirScreensAndCloseTheDrawer() {
        menu();
        DrawerLayout drawer = menu.findViewById(R.id.drawer_layout);
        // Pairs each drawer item id with the activity it must start; several items share a target.
        Object[][] screens = {
                {R.id.nav_add_remove_vehicle, ParkingVehiclesListActivity.class}, {R.id.nav_my_tickets, TicketListActivity.class},
                {R.id.nav_ticket_control, TicketListActivity.class}, {R.id.nav_buy_ticket, ChooseTicketTypeActivity.class},
                {R.id.nav_parkings, ParkingVehiclesListActivity.class}, {R.id.nav_notifications, NotificationListActivity.class},
                {R.id.nav_change_pin, LoginActivity.class}, {R.id.nav_faq, WebViewActivity.class}, {R.id.nav_about_app, AboutActivity.class}};
        for (Object[] screen : screens) {
            select((Integer) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(), nextStarted(menu).getComponent().getClassName());
        }
        // The sticker and zone items open dialog fragments tagged with their class names, not
        // activities.
        select(R.id.nav_sticker);
        waitForDialog(menu.getString(R.string.sticker_dialog_text));
        assertNotNull(menu.getSupportFragmentManager().findFragmentByTag(StickerContentDialog.class.getSimpleName()));
        select(R.id.nav_zone_and_tariff);
        settle();
        Fragment zone = menu.getSupportFragmentManager().findFragmentByTag(TextContentDialog.class.getSimpleName());
        // The zone dialog receives the name of its content through the CONTENT_NAME argument.
        assertEquals("parkings_zone_and_tariff", zone.requireArguments().getString("CONTENT_NAME"));
        assertEquals(menu.getString(R.string.zone_and_tariff_dialog_title),
                ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // The drawer opens without animation, but selecting an item closes it with a slide, so
        // animate must run before the state is checked.
        drawer.openDrawer(Gravity.START, false);
        select(R.id.nav_about_app);
        animate(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        drawer.openDrawer(Gravity.START, false);
        // Back first closes an open drawer instead of finishing the activity.
        menu.onBackPressed();
        animate(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void faqAndAboutShowTheirPages() {
        WebViewActivity faq = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("HTML", "faq").putExtra("NAME", "FAQ")).setup().get();
        assertEquals("FAQ", faq.getTitle());
        assertEquals("file:///android_asset/faq.html", shadowOf(findWebView(faq)).getLastLoadedUrl());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("URL", "http://masterpass.pl")).setup().get();
        assertEquals("http://masterpass.pl", shadowOf(findWebView(page)).getLastLoadedUrl());

        // The about screen shows a single text view holding the name and version.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("MKM\nwersja 1.0", text.getText().toString());
    }

    private static WebView findWebView(Activity activity) {
        // Assumes the page view is the first child of the content frame, as the activity lays it
        // out.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void facebookOpensTheAppOrTheWebPage() {
        menu();
        select(R.id.nav_facebook);
        // With no handler for the fb scheme, the item opens the web page.
        assertEquals(Uri.parse("https://www.facebook.com/123456789012345"), nextStarted(menu).getData());

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("fb");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering an activity with an ACTION_VIEW filter for the fb scheme makes the item open
        // the fb page URI instead.
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.Main");
        shadowOf(menu.getPackageManager()).addActivityIfNotPresent(facebook);
        shadowOf(menu.getPackageManager()).addIntentFilterForActivity(facebook, filter);
        select(R.id.nav_facebook);
        assertEquals(Uri.parse("fb://page/123456789012345"), nextStarted(menu).getData());
    }

    @Test
    public void resultsShowTheirDialogs() {
        menu();
        clickRow(2);
        Intent buy = startedForResult().intent;
        // A successful result without a season ticket shows the success dialog, and answering yes
        // opens the full ticket list.
        shadowOf(menu).receiveResult(buy, Activity.RESULT_OK, new Intent().putExtra("IS_SEASON_TICKET", false));
        waitForDialog(menu.getString(R.string.ticket_buy_success));
        answerYes();
        assertFalse(nextStarted(menu).getBooleanExtra("ACTIVE_ONLY", true));
        clickRow(2);
        // Result code 3 shows the transaction failure dialog.
        shadowOf(menu).receiveResult(startedForResult().intent, 3, null);
        waitForDialog(menu.getString(R.string.transaction_failure));
        clickRow(4);
        // An OK result for the pool request shows the season-ticket success dialog.
        shadowOf(menu).receiveResult(startedForResult().intent, Activity.RESULT_OK, null);
        waitForDialog(menu.getString(R.string.ticket_season_buy_success));
    }

    @Test
    public void logoutAsksThenRemovesTheAccount() {
        menu();
        // Logging out clears the account and the email but keeps the saved push token.
        UserPreferences.saveFCMToken(menu, "device");
        select(R.id.nav_logout);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(MKMAccountManager.getUserAccount(menu));

        select(R.id.nav_logout);
        answerYes();
        assertNull(MKMAccountManager.getUserAccount(menu));
        assertNull(menu.getSharedPreferences("user", 0).getString("email", null));
        assertEquals("device", UserPreferences.getFCMToken(menu));
        assertEquals(LoginActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void deleteAccountRemovesTheUserOnTheServer() {
        menu();
        select(R.id.nav_delete_account);
        answerYes();
        // Finishing marks the end of the deletion; afterwards the server refuses the old
        // credentials.
        waitFor(menu::isFinishing);
        assertNull(MKMAccountManager.getUserAccount(menu));
        assertEquals(UserApi.Status.ERROR, new UserApi().login(EMAIL, PASSWORD, "push"));
    }

    @Test
    public void deleteAccountWithoutConnectionSaysSo() {
        menu();
        // The server stops only after the menu has loaded, so only the deletion request fails and
        // the account stays on the device.
        server.stop();
        server = null;
        select(R.id.nav_delete_account);
        answerYes();
        waitForDialog(menu.getString(R.string.no_connection));
        assertNotNull(MKMAccountManager.getUserAccount(menu));
    }
}
