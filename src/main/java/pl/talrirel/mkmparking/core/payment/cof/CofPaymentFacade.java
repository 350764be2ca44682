package pl.talrirel.mkmparking.core.payment.cof;

/**
 * Card-on-file payments; the app hands its implementation to ParkingApp.init.
 */
public interface CofPaymentFacade {
}
