/*
 * Holds one ad type's load settings: waterfall units whose group names form AdGroup's ordered
 * groups, bidding items, the per-unit timeout and startCpm.
 */
package k.j.a.l;

import java.util.ArrayList;
import java.util.List;

import k.j.a.k.AdUnit;

/**
 * The load settings of one ad type, filled in by the app.
 */
public class AdConfig {
    /** The waterfall's units, in order. */
    public final List<AdUnit> units = new ArrayList<>();
    /**
     * AdGroup.load builds one bidding request per item, on the item's sdk and id.
     */
    public final List<AdConfigItem> biddingItems = new ArrayList<>();
    /** How long one unit may take, in ms. */
    public long timeoutMs;
    /** A bidding load at or below this group cpm starts the next group at once. */
    public int startCpm;

    public static class AdConfigItem {
        /** The network's unit id. */
        public String id;
        public int sdk;
        public int cpm;
        public String group;

        public AdConfigItem(String id, int sdk, int cpm, String group) {
            this.id = id;
            this.sdk = sdk;
            this.cpm = cpm;
            this.group = group;
        }
    }
}
