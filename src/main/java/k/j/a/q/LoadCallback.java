/*
 * The two outcomes of one load: a failure code with a message, or one loaded ad.
 */
package k.j.a.q;

import k.j.a.l.AdResult;

/**
 * The answer to one ad load: from an ad network to a loader, and from an AdGroup to the app.
 */
public interface LoadCallback {
    void onFail(int code, String msg);

    void onSuccess(AdResult result);
}
