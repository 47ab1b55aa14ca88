/*
 * Shared state for one bidding round: the configs, the ad type, the callback, a completion counter
 * checked against totalCount, and the subscription handle.
 */
package k.j.a.j.bidding;

import android.content.Context;

import androidx.annotation.NonNull;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import k.j.a.l.AdConfig;

public class BiddingContext {
    /**
     * Not set by the constructor; BiddingObserver increments it on every value, so it and
     * totalCount must be assigned before results arrive.
     */
    public AtomicInteger completedCount;
    public int totalCount;
    public final List<AdConfig.AdConfigItem> configs;
    public final Context context;
    public final String adType;
    public BiddingCallback listener;
    public Disposable disposable;

    public interface BiddingCallback {

    }

    public BiddingContext(@NonNull Context context, @NonNull String adType, @NonNull List<AdConfig.AdConfigItem> items) {
        this.context = context;
        this.adType = adType;
        this.configs = items;
    }
}
