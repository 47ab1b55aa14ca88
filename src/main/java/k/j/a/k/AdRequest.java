/*
 * Holds the fields a network adapter reads for one load. Context and activity are fixed at
 * construction; the caller sets the rest afterwards.
 */
package k.j.a.k;

import android.app.Activity;
import android.content.Context;

/**
 * One load request. A preload has no activity.
 */
public class AdRequest {
    public final Context context;
    public final Activity activity;
    public int sdkId;
    public String unitId;
    public int priority;
    public String adType;
    public boolean bidding;
    public String tag;

    public AdRequest(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }
}
