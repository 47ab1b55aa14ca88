/*
 * Registers two StandInNetwork adapters on the AdEngine singleton and builds one AdConfig with a
 * two-group waterfall and one bidding item. It then runs a bidding splash load and a background
 * feed load over that config in turn, printing each callback to standard output.
 */
package k.j.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import k.j.a.j.cache.AdGroup;
import k.j.a.k.AdUnit;
import k.j.a.l.AdConfig;
import k.j.a.l.AdResult;
import k.j.a.q.LoadCallback;
import k.j.a.stub.StandInNetwork;

/**
 * The app's part, on two stand-in networks: a bidding splash load and a background feed load.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws InterruptedException {
        // With this set, Robolectric also prints each android.util.Log call, so the log lines
        // appear among the printed callbacks.
        ShadowLog.stream = System.out;
        AdEngine.Holder.INSTANCE.platforms.put(1, new StandInNetwork("alpha")
                .price("a-high", 80).delay("a-high", 300).price("a-low", 20).price("a-bid", 60));
        // beta never answers b-high, so that unit gets no callback within timeoutMs.
        AdEngine.Holder.INSTANCE.platforms.put(2, new StandInNetwork("beta").silent("b-high"));
        AdConfig config = new AdConfig();
        // a-high and b-high share the group name high, so they form one group, ahead of the low
        // group that holds a-low.
        config.units.add(new AdUnit("a-high", 1, 80, "high"));
        config.units.add(new AdUnit("b-high", 2, 80, "high"));
        config.units.add(new AdUnit("a-low", 1, 20, "low"));
        config.biddingItems.add(new AdConfig.AdConfigItem("a-bid", 1, 0, null));
        config.timeoutMs = 500;
        config.startCpm = 30;
        // Both loads share this config and the registered networks. The one-second sleep lets each
        // load's network threads answer before the next load starts.
        for (String type : new String[]{"splash", "feed"}) {
            boolean bidding = type.equals("splash");
            new AdGroup(RuntimeEnvironment.getApplication(), type, config, bidding, new LoadCallback() {
                @Override
                public void onFail(int code, String msg) {
                    System.out.println(type + " onFail " + code + ": " + msg);
                }

                @Override
                public void onSuccess(AdResult ad) {
                    System.out.println(type + " ad: sdk " + ad.sdk + ", id " + ad.id + ", group " + ad.group
                            + ", cpm " + ad.cpm + ", status " + ad.status);
                }
            }).load();
            Thread.sleep(1000);
        }
    }
}
