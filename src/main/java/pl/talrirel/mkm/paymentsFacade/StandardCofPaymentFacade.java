/*
 * Implements CofPaymentFacade around the given Context and adds no methods of its own.
 */
package pl.talrirel.mkm.paymentsFacade;

import android.content.Context;

import pl.talrirel.mkmparking.core.payment.cof.CofPaymentFacade;

public class StandardCofPaymentFacade implements CofPaymentFacade {

    private final Context context;

    public StandardCofPaymentFacade(Context context) {
        this.context = context;
    }
}
