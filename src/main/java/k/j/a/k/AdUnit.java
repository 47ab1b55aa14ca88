/*
 * A waterfall unit: a config item read through unitId() and groupName(), which return its id and
 * its group.
 */
package k.j.a.k;

import k.j.a.l.AdConfig;

/**
 * A unit of the waterfall.
 */
public class AdUnit extends AdConfig.AdConfigItem {
    public AdUnit(String id, int sdk, int cpm, String group) {
        super(id, sdk, cpm, group);
    }

    public String unitId() {
        return id;
    }

    public String groupName() {
        return group;
    }
}
