/*
 * Keeps a process-wide registry of network adapters by sdk id and runs each network's init once.
 * It also gives the ad-type priority set on bidding requests, and a stream-type feed load that
 * goes straight to the adapter.
 */
package k.j.a;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import k.j.a.k.AdRequest;
import k.j.a.n.AdPlatform;
import k.j.a.q.LoadCallback;

/**
 * The library's singleton. The app fills platforms, one per network, before it loads.
 */
public class AdEngine {
    public final Map<Integer, AdPlatform> platforms = new ConcurrentHashMap<>();
    public final DebugLog debugLog = new DebugLog();
    private final Set<Integer> initialized = new HashSet<>();

    public static class Holder {
        public static final AdEngine INSTANCE = new AdEngine();
    }

    /** Initializes the network the first time only. */
    public synchronized void initSdk(int sdkId) {
        // Guarded by this method's lock. Set.add returns false for an id already present, so a
        // repeated call skips init(); sdkId must already be registered in platforms.
        if (initialized.add(sdkId)) {
            platforms.get(sdkId).init();
        }
    }

    /** Splash ranks above every other ad type. */
    public int priorityOf(String adType) {
        return "splash".equals(adType) ? 1 : 0;
    }

    /** The stream type: a feed ad from request.sdkId's platform, without initSdk. */
    public void loadStream(AdRequest request, LoadCallback callback) {
        platforms.get(request.sdkId).loadFeed(request, callback);
    }
}
