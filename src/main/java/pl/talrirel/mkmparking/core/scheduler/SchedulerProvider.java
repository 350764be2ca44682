/*
 * Wraps RxJava's Android main-thread scheduler and its shared I/O scheduler behind instance
 * methods that use cases receive.
 */
package pl.talrirel.mkmparking.core.scheduler;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SchedulerProvider {

    public Scheduler ui() {
        return AndroidSchedulers.mainThread();
    }

    public Scheduler io() {
        return Schedulers.io();
    }
}
