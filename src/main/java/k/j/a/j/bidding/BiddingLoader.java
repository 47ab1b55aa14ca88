/*
 * Runs a single bidding load for one SDK as an ObservableSource and reports the outcome through
 * the LoadCallback methods. Each outcome is pushed to the downstream observer as an onNext value,
 * never through onError. An AdResult, a FailResult or a BiddingException can all arrive this way,
 * so a BiddingObserver counts every outcome as one finished task. Success results are tagged with
 * the bid config's id before they are passed on.
 */
package k.j.a.j.bidding;

import android.text.TextUtils;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;

import java.util.Locale;

import k.j.a.AdEngine;
import k.j.a.j.bidding.error.BiddingException;
import k.j.a.k.AdRequest;
import k.j.a.l.AdConfig;
import k.j.a.l.AdResult;
import k.j.a.n.AdPlatformFactory;
import k.j.a.q.LoadCallback;
import k.j.a.u.AdUtils;

public class BiddingLoader implements ObservableSource<Object>, LoadCallback {
    public final AdRequest request;
    public final AdConfig.AdConfigItem bidConfig;
    public final String adType;

    public BiddingLoader(AdRequest request, String adType, AdConfig.AdConfigItem bidConfig) {
        this.request = request;
        this.adType = adType;
        this.bidConfig = bidConfig;
    }

    public Observer<? super Object> downstream;

    /**
     * Logs a hierarchy entry built from the ad type, the SDK name and the code, then emits a
     * FailResult value rather than an error, so the round's completion count still advances.
     */
    @Override
    public void onFail(int code, String msg) {
        AdEngine.Holder.INSTANCE.debugLog.log("hierarchy", String.format(Locale.getDefault(), "%s_%s_fail_%d_bidding",
                adType, AdUtils.sdkName(request.sdkId), code));
        downstream.onNext(new FailResult(msg, code));
    }

    /**
     * Overwrites any id the platform set with the bid config's id, so downstream code can tell
     * which config won.
     */
    @Override
    public void onSuccess(AdResult result) {
        result.id = bidConfig.id;
        downstream.onNext(result);
    }

    /**
     * The observer is stored before validation because both the parameter error and the platform
     * callbacks emit through it.
     */
    @Override
    public void subscribe(Observer<? super Object> observer) {
        this.downstream = observer;
        // Missing parameters end the load with a BiddingException emitted as a value; no platform
        // is contacted.
        if (request == null || bidConfig == null || TextUtils.isEmpty(adType)) {
            downstream.onNext(new BiddingException(-1, "params is error"));
            return;
        }

        AdEngine.Holder.INSTANCE.debugLog.log("hierarchy",
                String.format(Locale.getDefault(), "%s_%s_try_bidding", adType, AdUtils.sdkName(request.sdkId)));
        switch (adType) {
            case "splash":
                // Each SDK-backed ad type initialises its SDK before asking the platform from
                // AdPlatformFactory to load.
                AdEngine.Holder.INSTANCE.initSdk(request.sdkId);
                new AdPlatformFactory().platform(request.sdkId).loadSplash(request, this);
                break;
            case "feed":
            case "small_feed":
                AdEngine.Holder.INSTANCE.initSdk(request.sdkId);
                new AdPlatformFactory().platform(request.sdkId).loadFeed(request, this);
                break;
            case "interstitial":
            case "full_screen_interstitial":
                AdEngine.Holder.INSTANCE.initSdk(request.sdkId);
                new AdPlatformFactory().platform(request.sdkId).loadInterstitial(request, this);
                break;
            case "reward_video":
                AdEngine.Holder.INSTANCE.initSdk(request.sdkId);
                new AdPlatformFactory().platform(request.sdkId).loadRewardVideo(request, this);
                break;
            case "full_screen_video_ad":
                AdEngine.Holder.INSTANCE.initSdk(request.sdkId);
                new AdPlatformFactory().platform(request.sdkId).loadFullVideo(request, this);
                break;
            case "stream":
                // The stream type goes through AdEngine.loadStream and skips the initSdk call the
                // other types make.
                AdEngine.Holder.INSTANCE.loadStream(request, this);
                break;
            default:
                // Unrecognised types, such as a misspelled one, are reported the same way as bad
                // parameters: a BiddingException carrying code -1.
                downstream.onNext(new BiddingException(-1, "unknown ad type: " + adType));
        }
    }

    /**
     * Only its type matters downstream: BiddingObserver treats any value that is not an AdResult
     * as a finished task.
     */
    public static class FailResult {
        public FailResult(String msg, int code) {

        }
    }
}
