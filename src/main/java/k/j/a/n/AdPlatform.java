/*
 * The contract for one ad network's adapter, looked up by sdk id in AdEngine.platforms. init()
 * runs once per id through initSdk, and each load method reports through the callback it is given.
 */
package k.j.a.n;

import k.j.a.k.AdRequest;
import k.j.a.q.LoadCallback;

/**
 * The adapter of one ad network, handed in by the app. Each load answers through its callback.
 */
public interface AdPlatform {
    void init();

    /** A short name for the logs. */
    String name();

    void loadSplash(AdRequest request, LoadCallback callback);

    void loadFeed(AdRequest request, LoadCallback callback);

    void loadInterstitial(AdRequest request, LoadCallback callback);

    void loadRewardVideo(AdRequest request, LoadCallback callback);

    void loadFullVideo(AdRequest request, LoadCallback callback);
}
