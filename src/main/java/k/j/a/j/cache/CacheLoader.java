/*
 * Loads one group of ad units in parallel and reports to a single observer. It emits a
 * CpmStartEvent, then one forwarded value per unit through GroupObserver, and finally a
 * GroupDoneEvent followed by completion. Context, adType, timeoutMs, tag and the other public
 * fields must be set before subscribing. Each unit's load runs on the io scheduler with its own
 * timeout. Results are merged and observed on the computation scheduler.
 */
package k.j.a.j.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import k.j.a.AdEngine;
import k.j.a.k.AdRequest;
import k.j.a.k.AdUnit;
import k.j.a.u.AdUtils;

public class CacheLoader implements ObservableSource<Object> {
    public final List<AdUnit> units = new LinkedList<>();
    public final AtomicInteger doneCount = new AtomicInteger(0);
    public volatile int groupNumber = 0;
    public String adType;
    public HashSet<Integer> skipIds;
    public long timeoutMs;
    public Context context;
    public Observer<Object> observer;
    public String tag;

    @Override
    public void subscribe(@NonNull Observer<? super Object> observer) {

        this.observer = (Observer<Object>) observer;
        // An empty group finishes at once, without a CpmStartEvent.
        if (units.isEmpty()) {
            this.observer.onNext(new AdGroup.GroupDoneEvent());
            this.observer.onComplete();
            return;
        }

        // The group's cpm is taken from its first unit; for units with cpm 300, 300, 200,
        // observers see 300.
        int cpm = units.get(0).cpm;
        this.observer.onNext(new AdGroup.CpmStartEvent(cpm));

        Observable<Object>[] sources = new Observable[units.size()];
        for (int i = 0; i < sources.length; i++) {
            AdUnit unit = units.get(i);
            // A unit whose SDK id is in skipIds gets a "try" hierarchy entry. The id is then
            // removed, so a later unit with the same SDK is not logged again.
            if (skipIds != null && skipIds.contains(unit.sdk)) {
                AdEngine.Holder.INSTANCE.debugLog.log("hierarchy",
                        String.format(Locale.getDefault(), "%s_%s_try", adType, AdUtils.sdkName(unit.sdk)));
                skipIds.remove(unit.sdk);
            }

            final AdRequest request = new AdRequest(context, null);
            request.sdkId = unit.sdk;
            request.unitId = unit.unitId();
            request.priority = AdEngine.Holder.INSTANCE.priorityOf(adType);
            request.adType = adType;
            // Group loads are plain loads, marked as non-bidding requests.
            request.bidding = false;
            request.tag = tag;
            // If a unit emits nothing within timeoutMs, the stream switches to a TimeoutSource for
            // that unit, so each unit still yields exactly one value.
            sources[i] = Observable.create(new SdkLoader(request, unit, tag))
                    .subscribeOn(Schedulers.io())
                    // 广告加载超时
                    .timeout(timeoutMs, TimeUnit.MILLISECONDS, new TimeoutSource(this, unit));
        }
        // mergeArrayDelayError holds back any error until every source finishes, so one failing
        // unit does not cut off the others.
        Observable.mergeArrayDelayError(sources)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(new GroupObserver(this));
    }
}
