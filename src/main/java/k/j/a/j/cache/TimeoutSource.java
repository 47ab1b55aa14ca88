/*
 * Serves as the timeout fallback for one unit's load. When subscribed, it logs the timeout, emits
 * a single TimeoutEvent and completes, so the timed-out unit still counts once toward the group's
 * completion.
 */
package k.j.a.j.cache;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposables;

import k.j.a.k.AdUnit;
import k.j.c.p.q.AppLogger;

public class TimeoutSource extends Observable<Object> {
    public final CacheLoader loader;
    public final AdUnit unit;

    public TimeoutSource(CacheLoader loader, AdUnit unit) {
        this.loader = loader;
        this.unit = unit;
    }

    @Override
    public void subscribeActual(Observer<? super Object> observer) {
        AppLogger.log("ad_cache", loader.tag + ": "
                + "group:" + unit.groupName() + "  sdk:" + unit.sdk + "  id:" + unit.unitId() + "超时了");

        // The Observer contract requires onSubscribe before any other signal. An empty disposable
        // is used because there is no work to cancel.
        observer.onSubscribe(Disposables.empty());
        observer.onNext(new AdGroup.TimeoutEvent());
        observer.onComplete();
    }

}
