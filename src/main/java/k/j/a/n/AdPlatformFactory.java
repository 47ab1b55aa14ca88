/*
 * Looks up a network adapter by sdk id; gives null when none is registered.
 */
package k.j.a.n;

import k.j.a.AdEngine;

public class AdPlatformFactory {
    /** The platform registered for sdkId on AdEngine. */
    public AdPlatform platform(int sdkId) {
        return AdEngine.Holder.INSTANCE.platforms.get(sdkId);
    }
}
