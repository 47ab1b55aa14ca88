/*
 * Collects the values emitted by BiddingLoader sources for one BiddingContext and hands successful
 * bids to the AdGroup behind the context's listener. Every value counts toward the context's
 * completedCount. Once that count reaches totalCount, the group is told the round is done.
 */
package k.j.a.j.bidding;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import k.j.a.j.cache.AdGroup;
import k.j.a.l.AdResult;
import k.j.c.p.q.AppLogger;

public class BiddingObserver implements Observer<Object> {
    public final BiddingContext context;
    public final String tag;

    public BiddingObserver(BiddingContext context, String tag) {

        this.context = context;
        this.tag = tag;
    }

    /**
     * Keeps the subscription in the context so whoever holds the context can dispose the round.
     */
    @Override
    public void onSubscribe(Disposable d) {
        context.disposable = d;
    }

    @Override
    public void onNext(Object value) {
        // Only AdResult values are offered to the group; FailResult and BiddingException values
        // just count toward completion below.
        if (value instanceof AdResult) {
            if (context.listener != null) {
                AdResult result = (AdResult) value;
                // The listener must be an AdGroup.GroupListener, because the cast fails for any
                // other callback type.
                AdGroup group = ((AdGroup.GroupListener) context.listener).group;
                AppLogger.log("bidding_log", group.name + ": bidding 广告成功一个，sdk: " + result.sdk + " ,cpm：" + result.cpm +
                        ", 比过价了吗？" + group.pricesCompared + ", " + group.tag);
                // Marked before routing, so the group knows a bid succeeded even when the result
                // is cached straight away.
                group.bidSucceeded = true;
                // A background load caches the result directly. If the prices were already compared, the
                // result is cached with status 2. Otherwise it joins bidResults to be compared.
                if (!group.bidding) {
                    AppLogger.log("bidding_log", group.name + ": bidding 广告成功一个，但是后台加载，不需要比价,直接缓存, " + group.tag);
                    group.deliver(result);
                } else if (group.pricesCompared) {
                    AppLogger.log("bidding_log", group.name + ": bidding广告获取成功，但是已经比过价了，直接缓存广告, " + group.tag);
                    result.setStatus(2);
                    group.deliver(result);
                } else {
                    group.bidResults.add(result);
                    group.emitBest();
                }
            }
        }
        // Every value counts, success or not. With totalCount 3, two failures and one success
        // trigger onDone on the third value. Because the check uses >=, any value arriving after
        // that calls onDone again.
        int count = context.completedCount.incrementAndGet();
        AppLogger.log("bidding_log", tag + " bidding已完成任务数：" + count);
        if (count >= context.totalCount && context.listener != null) {
            ((AdGroup.GroupListener) context.listener).onDone();
        }
    }

    /**
     * A stream error also ends the round for the group, whatever the count reached.
     */
    @Override
    public void onError(Throwable e) {
        if (context.listener != null) {
            ((AdGroup.GroupListener) context.listener).onDone();
        }
    }

    @Override
    public void onComplete() {

    }

}
