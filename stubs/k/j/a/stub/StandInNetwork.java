package k.j.a.stub;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import k.j.a.k.AdRequest;
import k.j.a.l.AdResult;
import k.j.a.n.AdPlatform;
import k.j.a.q.LoadCallback;

/**
 * A plain stand-in for one ad network, which is an outside service: not a real network. It fills
 * the units that it is given a price for, answers any other unit with onFail(20001, "no fill") (or
 * the code it is given for that unit), and never answers a silent unit. It answers from a thread of
 * its own after the unit's delay. calls records init() and each load method that was called.
 */
public class StandInNetwork implements AdPlatform {
    private final String name;
    private final Map<String, Integer> prices = new ConcurrentHashMap<>();
    private final Map<String, Long> delays = new ConcurrentHashMap<>();
    private final Map<String, Integer> failCodes = new ConcurrentHashMap<>();
    private final Set<String> silent = ConcurrentHashMap.newKeySet();
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public StandInNetwork(String name) {
        this.name = name;
    }

    public StandInNetwork price(String unitId, int cpm) {
        prices.put(unitId, cpm);
        return this;
    }

    public StandInNetwork delay(String unitId, long delayMs) {
        delays.put(unitId, delayMs);
        return this;
    }

    public StandInNetwork fail(String unitId, int code) {
        failCodes.put(unitId, code);
        return this;
    }

    public StandInNetwork silent(String unitId) {
        silent.add(unitId);
        return this;
    }

    @Override
    public void init() {
        calls.add("init");
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void loadSplash(AdRequest request, LoadCallback callback) {
        answer("splash", request, callback);
    }

    @Override
    public void loadFeed(AdRequest request, LoadCallback callback) {
        answer("feed", request, callback);
    }

    @Override
    public void loadInterstitial(AdRequest request, LoadCallback callback) {
        answer("interstitial", request, callback);
    }

    @Override
    public void loadRewardVideo(AdRequest request, LoadCallback callback) {
        answer("reward_video", request, callback);
    }

    @Override
    public void loadFullVideo(AdRequest request, LoadCallback callback) {
        answer("full_video", request, callback);
    }

    private void answer(String method, AdRequest request, LoadCallback callback) {
        calls.add(method);
        if (silent.contains(request.unitId)) {
            return;
        }
        new Thread(() -> {
            try {
                Thread.sleep(delays.getOrDefault(request.unitId, 0L));
            } catch (InterruptedException e) {
                return;
            }
            Integer cpm = prices.get(request.unitId);
            if (cpm == null) {
                callback.onFail(failCodes.getOrDefault(request.unitId, 20001), "no fill");
                return;
            }
            AdResult result = new AdResult();
            result.sdk = request.sdkId;
            result.cpm = cpm;
            callback.onSuccess(result);
        }).start();
    }
}
