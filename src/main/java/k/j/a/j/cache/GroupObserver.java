/*
 * Forwards each unit's outcome from a CacheLoader's merged stream to that loader's observer. When
 * every unit has reported, it appends a GroupDoneEvent and completes the loader's observer. Load
 * failures, timeouts and ad results are passed on; any other value is counted but dropped.
 */
package k.j.a.j.cache;

import androidx.annotation.NonNull;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import k.j.a.l.AdResult;
import k.j.c.p.q.AppLogger;

public class GroupObserver implements Observer<Object> {
    public final CacheLoader loader;

    public GroupObserver(CacheLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onSubscribe(@NonNull Disposable d) {

    }

    @Override
    public void onNext(@NonNull Object value) {
        // Counted before the type checks, so a dropped value still counts toward the group's
        // completion.
        loader.doneCount.incrementAndGet();
        if (value instanceof AdGroup.LoadFailedEvent) {
            loader.observer.onNext(value);
        } else if (value instanceof AdGroup.TimeoutEvent) {
            loader.observer.onNext(value);
        } else {
            if (value instanceof AdResult) {
                loader.observer.onNext(value);
            }
        }
        // Uses == so the done event fires once. With 3 units, a timeout, a failure and a success
        // make the third call emit GroupDoneEvent.
        if (loader.doneCount.get() == loader.units.size()) {
            AppLogger.log("ad_cache", loader.tag + ": " + loader.groupNumber + "组已加载完成");
            loader.observer.onNext(new AdGroup.GroupDoneEvent());
            loader.observer.onComplete();
        }
    }

    @Override
    public void onError(@NonNull Throwable e) {

    }

    @Override
    public void onComplete() {

    }

}
