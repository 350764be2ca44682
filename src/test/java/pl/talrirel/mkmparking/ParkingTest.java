/*
 * Robolectric tests of the parking and pool module against the stub API server held by
 * AppTestCase. They cover the module's settings, vehicle lists, recovery after a server restart,
 * pool payment, and ApiUseCase's delay and invalid-token event. Screens load asynchronously, so
 * list() waits for an exact row count before any row is read.
 */
package pl.talrirel.mkmparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;
import pl.talrirel.mkm.AppTestCase;
import pl.talrirel.mkm.BuyTicketActivity;
import pl.talrirel.mkm.paymentsFacade.StandardP24PaymentFacade;
import pl.talrirel.mkm.utils.ConfigManager;
import pl.talrirel.mkmparking.app.ParkingApp;
import pl.talrirel.mkmparking.core.data.api.parkings.models.response.BasicResponse;
import pl.talrirel.mkmparking.core.domain.usecase.ApiUseCase;
import pl.talrirel.mkmparking.core.event.InvalidTokenEvent;
import pl.talrirel.mkmparking.core.scheduler.SchedulerProvider;
import pl.talrirel.mkmparking.parking.feature.parking.parkingVehiclesList.ui.ParkingVehiclesListActivity;
import pl.talrirel.mkmparking.swimmingPool.feature.swimmingPoolList.presentation.SwimmingPoolListActivity;
import stubserver.StubApiServer;

public class ParkingTest extends AppTestCase {

    /**
     * This list is filled by onInvalidToken only while the test instance is registered on the
     * default EventBus, which happens in the last test alone.
     */
    private final List<InvalidTokenEvent> events = new ArrayList<>();

    @Subscribe
    public void onInvalidToken(InvalidTokenEvent event) {
        events.add(event);
    }

    private ListView list(Activity activity, int count) {
        ListView list = activity.findViewById(R.id.list);
        // The wait needs the count to equal count exactly, not merely reach it, so a list still
        // loading or holding extra rows keeps it waiting.
        waitFor(() -> list.getCount() == count);
        return list;
    }

    @Test
    public void startHandsTheModuleTheAppsSettings() {
        ParkingApp parking = ParkingApp.get();
        assertEquals(ConfigManager.getApiUrl(), parking.getApiUrl());
        assertEquals(1, parking.getCityId());
        assertTrue(parking.getP24PaymentFacade() instanceof StandardP24PaymentFacade);
    }

    @Test
    public void vehiclesShowTheirCurrentParking() {
        logIn();
        Activity activity = Robolectric.buildActivity(ParkingVehiclesListActivity.class,
                ParkingVehiclesListActivity.createVehiclesWithParkingListIntent(app())).setup().get();
        // A vehicle row starts with the plate, then "strefa A do " and the parking's end time.
        assertTrue(String.valueOf(list(activity, 1).getItemAtPosition(0)).startsWith("ZS12345\nstrefa A do "));
    }

    @Test
    public void vehiclesAreAddedAndRemoved() {
        logIn();
        Activity activity = Robolectric.buildActivity(ParkingVehiclesListActivity.class,
                ParkingVehiclesListActivity.createOnlyVehiclesListIntent(app())).setup().get();
        list(activity, 1);
        activity.findViewById(R.id.add_button).performClick();
        // Pressing add with the plate field empty gives the empty_plate dialog.
        waitForDialog(activity.getString(R.string.empty_plate));

        ((EditText) activity.findViewById(R.id.plate)).setText("wx 1234");
        activity.findViewById(R.id.add_button).performClick();
        // The typed "wx 1234" comes back as the second row, upper-cased and without its space.
        assertEquals("WX1234", list(activity, 2).getItemAtPosition(1));

        ListView list = activity.findViewById(R.id.list);
        // Clicking row 0 and confirming removes the plate that was there first, leaving WX1234 as
        // the only row.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("WX1234", list(activity, 1).getItemAtPosition(0));
    }

    @Test
    public void tokenTheServerForgotIsReplacedBySigningInAgain() throws Exception {
        logIn();
        // A new server starts with no tokens, since it keeps them only in memory, so the token
        // from logIn is unknown to it.
        server.stop();
        server = new StubApiServer().start();
        Activity refused = Robolectric.buildActivity(ParkingVehiclesListActivity.class).setup().get();
        // The first screen opened after the restart shows the server error; the next one built
        // loads its single vehicle row.
        waitForDialog(refused.getString(R.string.server_error));
        list(Robolectric.buildActivity(ParkingVehiclesListActivity.class).setup().get(), 1);

        server.stop();
        // After a second restart, the ticket screen reaches its three rows.
        server = new StubApiServer().start();
        list(Robolectric.buildActivity(BuyTicketActivity.class).setup().get(), 3);
    }

    @Test
    public void poolSeasonTicketIsPaidThroughP24() {
        logIn();
        SwimmingPoolListActivity activity = Robolectric.buildActivity(SwimmingPoolListActivity.class).setup().get();
        ListView pools = list(activity, 2);
        assertEquals("Basen Arkonka\n99,00\u00a0zł", pools.getItemAtPosition(0));

        pools.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Paying with false leads to the transaction_failure dialog; paying with true for the
        // second pool leaves the activity finishing with RESULT_OK.
        pay(activity, false);
        waitForDialog(activity.getString(R.string.transaction_failure));

        pools.performItemClick(null, 1, 1);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        pay(activity, true);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void delayedUseCaseStartsOnlyAfterTheDelay() throws Exception {
        // A one-element array is used because the lambda can capture only effectively final locals
        // yet must count its calls.
        int[] calls = {0};
        ApiUseCase<Void, String> useCase = new ApiUseCase<>(new SchedulerProvider(), none -> {
            calls[0]++;
            return Single.just("done");
        });
        TestObserver<String> observer = new TestObserver<>();
        useCase.executeDelayed(observer, 500);
        // At 250 ms, halfway through the 500 ms delay, the source must not have been called yet.
        Thread.sleep(250);
        assertEquals(0, calls[0]);
        waitFor(() -> observer.valueCount() == 1);
        assertEquals(1, calls[0]);
    }

    @Test
    public void onlyAnInvalidTokenAnswerPostsTheEvent() {
        EventBus.getDefault().register(this);
        BasicResponse ok = new BasicResponse();
        ok.status = BasicResponse.STATUS_OK;
        BasicResponse refused = new BasicResponse();
        refused.status = BasicResponse.STATUS_INVALID_TOKEN;
        // The answers are an OK BasicResponse, a value that is not a BasicResponse, and a response
        // with STATUS_INVALID_TOKEN; each must reach the observer unchanged.
        for (Object answer : new Object[]{ok, "text", refused}) {
            TestObserver<Object> observer = new TestObserver<>();
            new ApiUseCase<Void, Object>(new SchedulerProvider(), none -> Single.just(answer)).execute(observer);
            waitFor(() -> observer.valueCount() == 1);
            observer.assertValue(answer);
        }
        // Only the invalid-token answer posted an event.
        assertEquals(1, events.size());
        EventBus.getDefault().unregister(this);
    }
}
