/*
 * Loads one ad unit as an Observable source. It dispatches by ad type to a platform, or to the
 * stream loader, and turns the platform callback into exactly one emitted value followed by
 * completion. Successes are stamped with the unit's id, group name and cpm. Failures become
 * LoadFailedEvent values rather than errors, so merged group streams keep running and each unit
 * counts once.
 */
package k.j.a.j.cache;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

import java.util.Locale;

import k.j.a.AdEngine;
import k.j.a.k.AdRequest;
import k.j.a.k.AdUnit;
import k.j.a.l.AdResult;
import k.j.a.n.AdPlatformFactory;
import k.j.a.q.LoadCallback;
import k.j.a.u.AdUtils;
import k.j.c.p.q.AppLogger;

public class SdkLoader implements ObservableOnSubscribe<Object>, LoadCallback {
    public final AdRequest request;
    public final String adType;
    public final AdUnit unit;
    /**
     * Assigned in subscribe; the callbacks emit through it, so they must not fire before subscribe
     * runs.
     */
    public ObservableEmitter<Object> emitter;
    public String tag;

    public SdkLoader(AdRequest request, AdUnit unit, String tag) {
        this.request = request;
        // Taken from the request at construction, so the request's adType must already be set.
        this.adType = request.adType;
        this.unit = unit;
        this.tag = tag;
    }

    /**
     * Every failure is logged to the cache log and emitted as a value, whatever its code.
     */
    @Override
    public void onFail(int code, String msg) {
        // these failure codes are not reported to the hierarchy log
        if (code != 20001 && code != 40003 && code != 6000) {
            AdEngine.Holder.INSTANCE.debugLog.log("hierarchy", String.format(Locale.getDefault(), "%s_%s_fail_%d",
                    adType, AdUtils.sdkName(unit.sdk), code));
        }
        AppLogger.log("ad_cache", tag + ": group:" + unit.groupName() + " sdk:" + unit.sdk + " id:" + unit.unitId() + "加载失败了");
        // Emitted as a value, not an error, so GroupObserver counts this unit as done.
        emitter.onNext(new AdGroup.LoadFailedEvent(code, msg));
        emitter.onComplete();
    }

    @Override
    public void onSuccess(AdResult result) {
        // The configured unit values override whatever the platform filled in. ResultObserver and
        // AdGroup then compare prices by the unit's configured cpm.
        result.id = unit.unitId();
        result.group = unit.groupName();
        result.cpm = unit.cpm;
        AppLogger.log("ad_cache", tag + ": group:" + unit.groupName() + " sdk:" + unit.sdk + " id:" + unit.unitId() + "加载成功");
        emitter.onNext(result);
        emitter.onComplete();
    }

    @Override
    public void subscribe(@NonNull ObservableEmitter<Object> emitter) {
        // Stored first because a platform may invoke the callback synchronously inside the load
        // call.
        this.emitter = emitter;
        AppLogger.log("ad_cache", tag + ": " + this.adType + " 开始请求广告 group:" + unit.groupName() + " sdk:" + request.sdkId
                + " id:" + request.unitId);
        switch (this.adType) {
            case "splash": {
                AdPlatformFactory factory = new AdPlatformFactory();
                // The SDK is initialised before its platform object is asked to load.
                AdEngine.Holder.INSTANCE.initSdk(request.sdkId);
                factory.platform(request.sdkId).loadSplash(request, this);
                break;
            }
            case "feed":
            case "small_feed": {
                AdPlatformFactory factory = new AdPlatformFactory();
                AdEngine.Holder.INSTANCE.initSdk(request.sdkId);
                factory.platform(request.sdkId).loadFeed(request, this);
                break;
            }
            case "interstitial":
            case "full_screen_interstitial": {
                AdPlatformFactory factory = new AdPlatformFactory();
                AdEngine.Holder.INSTANCE.initSdk(request.sdkId);
                factory.platform(request.sdkId).loadInterstitial(request, this);
                break;
            }
            case "reward_video": {
                AdPlatformFactory factory = new AdPlatformFactory();
                AdEngine.Holder.INSTANCE.initSdk(request.sdkId);
                factory.platform(request.sdkId).loadRewardVideo(request, this);
                break;
            }
            case "full_screen_video_ad": {
                AdPlatformFactory factory = new AdPlatformFactory();
                AdEngine.Holder.INSTANCE.initSdk(request.sdkId);
                factory.platform(request.sdkId).loadFullVideo(request, this);
                break;
            }
            // The stream type bypasses initSdk and the platform factory.
            case "stream":
                AdEngine.Holder.INSTANCE.loadStream(request, this);
                break;
            default:
                // An unknown type fails synchronously with code -1; the emitter is already set, so
                // the failure is still emitted.
                onFail(-1, "unknow ad type: " + adType);
                break;
        }
    }
}
