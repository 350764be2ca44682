/*
 * Base for use cases that wrap a Single produced by the subclass in createSingle. Every execute
 * variant builds the same chain in prepareBaseSingle. That chain subscribes on the io scheduler
 * and delivers on the ui scheduler. It also posts an InvalidTokenEvent to the default EventBus
 * when a BasicResponse reports an invalid token.
 */
package pl.talrirel.mkmparking.core.domain.usecase;

import com.google.common.base.Preconditions;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import pl.talrirel.mkmparking.core.data.api.parkings.models.response.BasicResponse;
import pl.talrirel.mkmparking.core.event.InvalidTokenEvent;
import pl.talrirel.mkmparking.core.scheduler.SchedulerProvider;

public abstract class UseCase<RequestData, ResponseData> {

    private final SchedulerProvider schedulerProvider;

    public UseCase(SchedulerProvider schedulerProvider) {
        this.schedulerProvider = Preconditions.checkNotNull(schedulerProvider);
    }


    /**
     * Passes null as request data, so createSingle must accept null for use cases called this way.
     */
    public void execute(SingleObserver<ResponseData> responseDataSingleObserver) {
        execute(null, responseDataSingleObserver);
    }

    public void executeDelayed(SingleObserver<ResponseData> responseDataSingleObserver, long delayedTime) {
        executeDelayed(null, responseDataSingleObserver, delayedTime);
    }

    public abstract Single<ResponseData> createSingle(RequestData requestData);

    public void execute(RequestData requestData, SingleObserver<ResponseData> responseDataSingleObserver) {
        prepareBaseSingle(requestData)
                .subscribe(responseDataSingleObserver);
    }

    public void executeDelayed(RequestData requestData, SingleObserver<ResponseData> responseDataSingleObserver, long delayTime) {
        // The delay is in milliseconds and postpones the subscription, so the source work starts
        // only after the delay.
        prepareBaseSingle(requestData)
                .delaySubscription(delayTime, TimeUnit.MILLISECONDS)
                .subscribe(responseDataSingleObserver);
    }

    private Single<ResponseData> prepareBaseSingle(RequestData requestData) {
        return createSingle(requestData)
                .doOnSuccess(checkIfTokenIsInvalid())
                .observeOn(schedulerProvider.ui())
                .subscribeOn(schedulerProvider.io());
    }

    private Consumer<ResponseData> checkIfTokenIsInvalid() {
        return responseData -> {
            if (responseData instanceof BasicResponse) {
                if (((BasicResponse) responseData).isStatusInvalidToken()) {
                    EventBus.getDefault().post(new InvalidTokenEvent());
                }
            }
        };
    }
}
