package pl.talrirel.mkmparking.core.domain.usecase;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import pl.talrirel.mkmparking.core.scheduler.SchedulerProvider;

/**
 * A use case that is one API call: the request makes the call's Single from the request data.
 */
public class ApiUseCase<RequestData, ResponseData> extends UseCase<RequestData, ResponseData> {

    private final Function<RequestData, Single<ResponseData>> request;

    public ApiUseCase(SchedulerProvider schedulerProvider, Function<RequestData, Single<ResponseData>> request) {
        super(schedulerProvider);
        this.request = request;
    }

    @Override
    public Single<ResponseData> createSingle(RequestData requestData) {
        return Single.defer(() -> request.apply(requestData));
    }
}
