/*
 * Drives an AdGroup from the events of its CacheLoader groups. It decides whether to start the
 * next group, hold a result for price comparison, or deliver it. In bidding mode, bid and group
 * results are compared through emitBest until pricesCompared is set. GroupDoneEvent decides
 * whether the group's loading is over, which is reported through AdGroup.onGroupDone.
 */
package k.j.a.j.cache;

import androidx.annotation.NonNull;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import k.j.a.l.AdResult;
import k.j.c.p.q.AppLogger;

public class ResultObserver implements Observer<Object> {
    public final AdGroup group;
    public final int groupSize;

    public ResultObserver(AdGroup group, int groupSize) {

        this.group = group;
        this.groupSize = groupSize;
    }

    /**
     * The subscription is kept on the group so the group can dispose the loading.
     */
    @Override
    public void onSubscribe(@NonNull Disposable d) {
        this.group.disposable = d;
    }

    @Override
    public void onNext(@NonNull Object value) {
        if (value instanceof AdGroup.CpmStartEvent) {
            // Events for an inactive group are ignored, so it neither records the cpm nor starts
            // loading.
            if (!group.active) {
                return;
            }
            group.currentCpm = ((AdGroup.CpmStartEvent) value).cpm;
            AppLogger.log("bidding_log", group.name + ": 当前正在加载组的cpm： " + group.currentCpm + " ,bidding广告的启动cpm：" + group.startCpm
                    + ", " + group.tag);
            // A held bid result already paying at least the current group's cpm wins. For example,
            // a bid at 500 against a group at 300 stops further groups and picks the best at once.
            if (group.bidding) {
                for (AdResult groupBidResult : group.bidResults) {
                    if (groupBidResult.cpm >= group.currentCpm) {
                        group.continueLoad = false;
                        group.emitBest();
                        return;
                    }
                }
            }
            // Without bidding the next item is always loaded. With bidding it loads only while the
            // group's cpm is at or below startCpm; with startCpm 400, a group at 300 loads and one
            // at 500 does not.
            if (!group.bidding || group.currentCpm <= group.startCpm) {
                group.loadNextItem();
            }
        } else if (value instanceof AdResult) {
            // Counted here so GroupDoneEvent can tell whether anything loaded.
            group.loadedCount.incrementAndGet();
            AdResult result = (AdResult) value;
            group.hasLoaded = true;
            AppLogger.log("bidding_log", group.name + ": 分组广告加载成功一个，sdk: " + result.sdk + " ,cpm: " + result.cpm + ", 比过价了吗？"
                    + group.pricesCompared + ", " + group.tag);
            if (group.bidding) {
                // Until the prices are compared, group results are held for comparison rather than
                // delivered.
                if (!group.pricesCompared) {
                    group.cachedResults.add(result);
                    group.emitBest();
                    return;
                }
            } else {
                AppLogger.log("bidding_log", group.name + ": 分组广告加载成功一个广告，但是后台加载，不需要比价,直接缓存, " + group.tag);
            }
            // Reached for background loads and for bidding results that arrive after prices were
            // compared.
            group.deliver(result);
        } else if (value instanceof AdGroup.GroupDoneEvent) {
            // Cleared when a bid beat the group's cpm; the group is then finished without counting
            // groups.
            if (!group.continueLoad) {
                AppLogger.log("ad_cache", group.name + ": 不需要继续加载下一组");
                AdGroup.onGroupDone(group);
                return;
            }
            // Counts finished groups; each finished group brings one GroupDoneEvent.
            int completed = group.completedCount.incrementAndGet();
            // Any loaded ad ends the loading after this group, with no further groups started.
            if (group.loadedCount.get() > 0) {
                AppLogger.log("ad_cache", group.name + ": 不再继续加载下一组");
            } else {
                // With groupSize 3, nothing loaded and 2 groups done, it returns and waits. The
                // third empty group ends the loading.
                if (completed != groupSize) {
                    AppLogger.log("ad_cache", group.name + ": 需要继续加载下一组");
                    return;
                }
                AppLogger.log("ad_cache", group.name + ": 这次全部完成了,但没加载出来广告");
            }
            AdGroup.onGroupDone(group);
        }
    }

    @Override
    public void onError(@NonNull Throwable e) {

    }

    @Override
    public void onComplete() {

    }

}
