/*
 * Runs one ad load: the constructor turns the config's units into ordered waterfall groups and
 * prepares the bidding round. load() then starts the bidding requests on an io thread and the
 * first group on the caller's thread, and each completed group starts the next through
 * loadNextItem. Held bid and group results meet in emitBest, which compares them once. onGroupDone
 * ends the waterfall and GroupListener.onDone ends the round; the app gets onFail only after both
 * have ended with nothing loaded.
 */
package k.j.a.j.cache;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import k.j.a.AdEngine;
import k.j.a.j.bidding.BiddingContext;
import k.j.a.j.bidding.BiddingLoader;
import k.j.a.j.bidding.BiddingObserver;
import k.j.a.k.AdRequest;
import k.j.a.k.AdUnit;
import k.j.a.l.AdConfig;
import k.j.a.l.AdResult;
import k.j.a.q.LoadCallback;

/**
 * One load of one ad type: the waterfall's groups, loaded one after another, and a bidding round
 * compared against them. A bidding load delivers the best result first; a background load
 * (bidding false) delivers every ad. The app creates one and calls load().
 */
public class AdGroup {
    public static class LoadFailedEvent {
        public LoadFailedEvent(int code, String msg) {

        }
    }

    public static class TimeoutEvent {
    }

    public static class GroupDoneEvent {
    }

    public static class CpmStartEvent {
        public final int cpm;

        public CpmStartEvent(int cpm) {
            this.cpm = cpm;
        }
    }

    /**
     * Called by BiddingObserver when the bidding round has finished or failed.
     */
    public static class GroupListener implements BiddingContext.BiddingCallback {
        public final AdGroup group;

        public GroupListener(AdGroup group) {
            this.group = group;
        }

        /**
         * Marks the round over before the fail check, so whichever of the round and the waterfall
         * ends last is the one that can trigger onFail.
         */
        public void onDone() {
            group.biddingDone = true;
            group.failIfNothingLoaded();
        }
    }

    public final String name;
    public final String tag;
    public final boolean bidding;
    public final int startCpm;
    public final List<AdResult> bidResults = new CopyOnWriteArrayList<>();
    public final List<AdResult> cachedResults = new CopyOnWriteArrayList<>();
    public Disposable disposable;
    /**
     * Cleared only by onGroupDone; while it is set, groups may still start and emitBest may hold
     * back a bid.
     */
    public volatile boolean active = true;
    /**
     * emitBest holds the best bid while its cpm is below this value; at the initial 0, no bid of
     * cpm 0 or more waits.
     */
    public volatile int currentCpm;
    public volatile boolean continueLoad = true;
    public final AtomicInteger loadedCount = new AtomicInteger(0);
    public final AtomicInteger completedCount = new AtomicInteger(0);
    public volatile boolean hasLoaded;
    public volatile boolean bidSucceeded;
    public volatile boolean pricesCompared;

    private final Context context;
    private final LoadCallback callback;
    /**
     * Holds the groups in the order their names first appear; nextLoader is read and advanced only
     * under this object's lock.
     */
    private final List<CacheLoader> loaders = new ArrayList<>();
    private final BiddingContext biddingContext;
    private int nextLoader;
    private volatile boolean biddingDone;
    private boolean failed;

    public AdGroup(Context context, String name, AdConfig config, boolean bidding, LoadCallback callback) {
        this.context = context;
        this.name = name;
        this.bidding = bidding;
        this.startCpm = config.startCpm;
        this.callback = callback;
        // For example, splash with bidding gives splash_bidding, and feed without bidding gives
        // feed_cache.
        this.tag = name + (bidding ? "_bidding" : "_cache");
        // One set is shared by every group; after the loop it holds the sdk of every unit.
        HashSet<Integer> skipIds = new HashSet<>();
        // Keyed by group name in first-seen order, so units in g1, g2, g1 give two groups: g1,
        // numbered 1, with both its units, and g2, numbered 2.
        Map<String, CacheLoader> groups = new LinkedHashMap<>();
        for (AdUnit unit : config.units) {
            skipIds.add(unit.sdk);
            CacheLoader loader = groups.get(unit.groupName());
            if (loader == null) {
                loader = new CacheLoader();
                loader.adType = name;
                loader.timeoutMs = config.timeoutMs;
                loader.context = context;
                loader.tag = tag;
                loader.groupNumber = groups.size() + 1;
                loader.skipIds = skipIds;
                groups.put(unit.groupName(), loader);
            }
            loader.units.add(unit);
        }
        loaders.addAll(groups.values());
        // Only bidding items: one empty group, which completes at once so that the load still ends.
        if (loaders.isEmpty()) {
            loaders.add(new CacheLoader());
        }
        biddingContext = new BiddingContext(context, name, config.biddingItems);
        biddingContext.completedCount = new AtomicInteger(0);
        biddingContext.totalCount = config.biddingItems.size();
        biddingContext.listener = new GroupListener(this);
        // With no bidding items the round counts as over from the start, since failIfNothingLoaded
        // needs biddingDone.
        biddingDone = biddingContext.totalCount == 0;
    }

    public void load() {
        List<BiddingLoader> biddingLoaders = new ArrayList<>();
        // One request is built per bidding item whether or not bidding is set, so a background
        // load also asks every bidding unit.
        for (AdConfig.AdConfigItem item : biddingContext.configs) {
            AdRequest request = new AdRequest(context, null);
            request.sdkId = item.sdk;
            request.unitId = item.id;
            request.adType = name;
            request.priority = AdEngine.Holder.INSTANCE.priorityOf(name);
            request.bidding = true;
            request.tag = tag;
            biddingLoaders.add(new BiddingLoader(request, name, item));
        }
        // merge subscribes to every bidding loader at once, and subscribeOn moves that
        // subscription to an io thread, so load() returns without waiting for any bid.
        Observable.merge(biddingLoaders)
                .subscribeOn(Schedulers.io())
                .subscribe(new BiddingObserver(biddingContext, tag));
        loadNextItem();
    }

    /**
     * Starts the next group, unless none is left or the waterfall has stopped. A group that
     * completes goes on to the next one.
     */
    public void loadNextItem() {
        CacheLoader loader;
        // Taking the index under the lock keeps two completions from starting the same group
        // twice. With three groups, the calls take indexes 0, 1 and 2, and a fourth call returns.
        synchronized (this) {
            if (!active || !continueLoad || nextLoader >= loaders.size()) {
                return;
            }
            loader = loaders.get(nextLoader++);
        }
        Observable.wrap(loader)
                .doOnComplete(this::loadNextItem)
                .subscribe(new ResultObserver(this, loaders.size()));
    }

    /**
     * Compares the held bids and group results: the highest cpm is delivered first, then the
     * others, late bids with status 2. A bid below the loading group's cpm waits for that group.
     */
    public synchronized void emitBest() {
        if (pricesCompared) {
            return;
        }
        List<AdResult> held = new ArrayList<>(bidResults);
        held.addAll(cachedResults);
        if (held.isEmpty()) {
            return;
        }
        // Stable: at equal cpm a bid comes first.
        held.sort(Comparator.comparingInt((AdResult result) -> result.cpm).reversed());
        AdResult best = held.get(0);
        // Waits only while no group result is held and the waterfall still runs: a bid of 60
        // against currentCpm 80 returns here, but any held group result means no wait.
        if (cachedResults.isEmpty() && active && best.cpm < currentCpm) {
            return;
        }
        pricesCompared = true;
        // Every held result is delivered, best first; only losing bids get status 2, and group
        // results keep theirs. With a group result of 80 and a bid of 60, the group result goes
        // out with 0 and the bid with 2.
        for (AdResult result : held) {
            if (result != best && bidResults.contains(result)) {
                result.setStatus(2);
            }
            deliver(result);
        }
    }

    public void deliver(AdResult result) {
        callback.onSuccess(result);
    }

    /**
     * The waterfall is over: no group starts any more and a held bid no longer waits.
     */
    public static void onGroupDone(AdGroup group) {
        // active is cleared first, so emitBest's wait no longer holds and a held lower bid is
        // delivered before the fail check.
        group.active = false;
        group.emitBest();
        group.failIfNothingLoaded();
    }

    private synchronized void failIfNothingLoaded() {
        // The method is synchronized and sets failed, so onFail reaches the app at most once per
        // load, and only when the waterfall and the round are both over with nothing loaded.
        if (!active && biddingDone && !hasLoaded && !bidSucceeded && !failed) {
            failed = true;
            callback.onFail(-1, "no ad loaded");
        }
    }
}
