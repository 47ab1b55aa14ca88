/*
 * Gives a registered network's log name; an unregistered sdk id throws a NullPointerException.
 */
package k.j.a.u;

import k.j.a.n.AdPlatformFactory;

public class AdUtils {
    public static String sdkName(int sdk) {
        return new AdPlatformFactory().platform(sdk).name();
    }
}
