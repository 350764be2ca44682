/*
 * init builds the single shared instance and registers it on EventBus's default bus to receive
 * InvalidTokenEvent, and get returns that instance. It stays null until init runs, and ParkingApi
 * reads the address, city and context through it. All fields are final, so another init replaces
 * the whole instance.
 */
package pl.talrirel.mkmparking.app;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.talrirel.mkmparking.core.data.api.parkings.ParkingApi;
import pl.talrirel.mkmparking.core.event.InvalidTokenEvent;
import pl.talrirel.mkmparking.core.payment.cof.CofPaymentFacade;
import pl.talrirel.mkmparking.core.payment.p24.P24PaymentFacade;

/**
 * What the app hands the parking module at start: the parking screens take it from here.
 */
public class ParkingApp {

    private static ParkingApp instance;

    private final Context context;
    private final String apiUrl;
    private final boolean debug;
    private final int cityId;
    private final CofPaymentFacade cofPaymentFacade;
    private final P24PaymentFacade p24PaymentFacade;

    private ParkingApp(Context context, String apiUrl, boolean debug, int cityId, CofPaymentFacade cofPaymentFacade, P24PaymentFacade p24PaymentFacade) {
        this.context = context;
        this.apiUrl = apiUrl;
        this.debug = debug;
        this.cityId = cityId;
        this.cofPaymentFacade = cofPaymentFacade;
        this.p24PaymentFacade = p24PaymentFacade;
    }

    public static void init(Context context, String apiUrl, boolean debug, int cityId, CofPaymentFacade cofPaymentFacade, P24PaymentFacade p24PaymentFacade) {
        if (instance != null) {
            // The old instance is unregistered first, so after a repeated init only the new one
            // still receives token events.
            EventBus.getDefault().unregister(instance);
        }
        instance = new ParkingApp(context, apiUrl, debug, cityId, cofPaymentFacade, p24PaymentFacade);
        EventBus.getDefault().register(instance);
    }

    public static ParkingApp get() {
        // Returns null before init.
        return instance;
    }

    /** The parking API refused the token: it is invalidated, so the next load asks for a fresh one. */
    @Subscribe
    public void onInvalidToken(InvalidTokenEvent event) {
        // The context given to init is used, so this works without any screen open.
        ParkingApi.invalidateToken(context);
    }

    public Context getContext() {
        return context;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public int getCityId() {
        return cityId;
    }

    public P24PaymentFacade getP24PaymentFacade() {
        return p24PaymentFacade;
    }
}
