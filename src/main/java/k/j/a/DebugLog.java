/*
 * Passes hierarchy log lines straight to AppLogger under the caller's tag.
 */
package k.j.a;

import k.j.c.p.q.AppLogger;

/**
 * Writes the hierarchy events: the first try and the failures of each network.
 */
public class DebugLog {
    public void log(String tag, String msg) {
        AppLogger.log(tag, msg);
    }
}
