/*
 * Sets up process-wide state when the app starts: it stores the application as a static context,
 * updates the security provider through Google Play services, initializes Firebase, and then gives
 * the parking module its API address, debug flag, city id and two payment facades. Other code
 * reads the context and the build-time logging flag through the static getters.
 */
package pl.talrirel.mkm;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;

import pl.talrirel.mkm.paymentsFacade.StandardCofPaymentFacade;
import pl.talrirel.mkm.paymentsFacade.StandardP24PaymentFacade;
import pl.talrirel.mkm.utils.ConfigManager;
import pl.talrirel.mkmparking.app.ParkingApp;

public class MKMApp extends MultiDexApplication {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that getContext already returns a value for any code that runs during
        // the setup steps below.
        mContext = this;
        installIfNeeded();
        FirebaseApp.initializeApp(this);

        // Runs last, after Firebase and the security provider are set up; each payment facade is
        // built from this application.
        ParkingApp.init(
                this,
                ConfigManager.getApiUrl(),
                ConfigManager.isDebug(),
                ConfigManager.getCityId(),
                getCofInitializer(),
                getP24Initializer());
    }

    private StandardCofPaymentFacade getCofInitializer() {
        return new StandardCofPaymentFacade(this);
    }

    private StandardP24PaymentFacade getP24Initializer() {
        return new StandardP24PaymentFacade(this);
    }

    public static Context getContext() {
        return mContext;
    }

    public static boolean isLogEnabled() {
        return BuildConfig.LOGGING_ENABLED;
    }

    // Updates the security provider through Google Play services
    private void installIfNeeded() {
        try {
            // Runs synchronously. A repairable failure is only logged, while a missing or unusable
            // Play services install posts a system error notification; in both cases start-up
            // continues.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("TAG", "ERROR", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            GoogleApiAvailability.getInstance().showErrorNotification(this, e.errorCode);
        }
    }
}
