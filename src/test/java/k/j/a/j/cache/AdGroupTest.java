package k.j.a.j.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.observers.TestObserver;

import k.j.a.AdEngine;
import k.j.a.k.AdUnit;
import k.j.a.l.AdConfig;
import k.j.a.l.AdResult;
import k.j.a.q.LoadCallback;
import k.j.a.stub.StandInNetwork;

/**
 * Loads through AdGroup as the app does, on stand-in networks. AdEngine is one per process, so
 * each test registers networks under sdk ids of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AdGroupTest {
    private final List<AdResult> ads = new CopyOnWriteArrayList<>();
    private final List<Integer> fails = new CopyOnWriteArrayList<>();

    private StandInNetwork network(int sdk, String name) {
        StandInNetwork network = new StandInNetwork(name);
        AdEngine.Holder.INSTANCE.platforms.put(sdk, network);
        return network;
    }

    private static AdConfig config(int startCpm, AdUnit... units) {
        AdConfig config = new AdConfig();
        config.units.addAll(Arrays.asList(units));
        config.timeoutMs = 500;
        config.startCpm = startCpm;
        return config;
    }

    private void load(String type, AdConfig config, boolean bidding, long waitMs) throws InterruptedException {
        new AdGroup(RuntimeEnvironment.getApplication(), type, config, bidding, new LoadCallback() {
            @Override
            public void onFail(int code, String msg) {
                fails.add(code);
            }

            @Override
            public void onSuccess(AdResult result) {
                ads.add(result);
            }
        }).load();
        Thread.sleep(waitMs);
    }

    private List<String> delivered() {
        List<String> out = new ArrayList<>();
        for (AdResult ad : ads) {
            // A bid has a null group, which string concatenation prints as null, as in
            // 30:bid:null:60:0.
            out.add(ad.sdk + ":" + ad.id + ":" + ad.group + ":" + ad.cpm + ":" + ad.status);
        }
        return out;
    }

    @Test
    public void backgroundLoadStartsEveryGroupAndDeliversEachAd() throws InterruptedException {
        network(10, "ten").price("late", 999).delay("late", 200).price("early", 999);
        load("feed", config(0, new AdUnit("late", 10, 80, "g1"), new AdUnit("early", 10, 20, "g2")), false, 800);
        // early is expected first although g1 starts first, so g2 must start without waiting for
        // late's 200 ms answer. Each cpm is the unit's configured 20 or 80, not the network's 999.
        assertEquals(Arrays.asList("10:early:g2:20:0", "10:late:g1:80:0"), delivered());
        assertEquals(Collections.emptyList(), fails);
    }

    @Test
    public void silentUnitTimesOutAndLoadWithoutAdFailsOnce() throws InterruptedException {
        network(20, "twenty").silent("quiet");
        load("feed", config(0, new AdUnit("quiet", 20, 80, "g1"), new AdUnit("empty", 20, 20, "g2")), false, 800);
        assertEquals(Collections.emptyList(), ads);
        // quiet never answers and empty has no price, so neither fills; the single code expected
        // is the AdGroup's -1, not the network's 20001.
        assertEquals(Collections.singletonList(-1), fails);
        // The timeout line is looked for under the ad_cache tag, and its message must end with the
        // quiet unit's id followed by the fixed suffix.
        assertTrue(ShadowLog.getLogsForTag("ad_cache").stream().anyMatch(log -> log.msg.endsWith("id:quiet超时了")));
        // The fallback keeps the stream contract: onSubscribe, then one TimeoutEvent, then onComplete.
        TestObserver<Object> fallback = new TimeoutSource(new CacheLoader(), new AdUnit("quiet", 20, 80, "g1")).test();
        fallback.assertSubscribed().assertNoErrors().assertValueCount(1).assertComplete();
    }

    @Test
    public void biddingAgainstTheWaterfall() throws InterruptedException {
        // A bid above the loading group wins at once; the empty group above startCpm is followed
        // by the next group, and the waterfall stops at that group's start: g3 never loads.
        network(30, "thirty").silent("g1-unit").price("g2-unit", 30).price("g3-unit", 10)
                .price("bid", 60).delay("bid", 50);
        AdConfig config = config(0, new AdUnit("g1-unit", 30, 40, "g1"), new AdUnit("g2-unit", 30, 30, "g2"),
                new AdUnit("g3-unit", 30, 10, "g3"));
        config.biddingItems.add(new AdConfig.AdConfigItem("bid", 30, 0, null));
        load("splash", config, true, 1000);
        // The bid carries the network's price of 60, since its item cpm is 0. g1-unit is silent,
        // so nothing from g1 appears.
        assertEquals(Arrays.asList("30:bid:null:60:0", "30:g2-unit:g2:30:0"), delivered());

        // A lower bid waits for the group, loses and is cached with status 2, as is a late bid.
        ads.clear();
        network(31, "thirty-one").price("top", 80).delay("top", 250).price("low-bid", 60).delay("low-bid", 50)
                .price("late-bid", 90).delay("late-bid", 500);
        config = config(0, new AdUnit("top", 31, 80, "g1"));
        config.biddingItems.add(new AdConfig.AdConfigItem("low-bid", 31, 0, null));
        config.biddingItems.add(new AdConfig.AdConfigItem("late-bid", 31, 0, null));
        load("splash", config, true, 1000);
        // late-bid's 90 beats top's 80, but it answers at 500 ms, after top's 250 ms answer has
        // settled the comparison, so it is expected with status 2.
        assertEquals(Arrays.asList("31:top:g1:80:0", "31:low-bid:null:60:2", "31:late-bid:null:90:2"), delivered());

        // A lower bid that waits is delivered once the waterfall ends without an ad.
        ads.clear();
        network(32, "thirty-two").delay("empty", 250).price("bid", 60).delay("bid", 50);
        config = config(0, new AdUnit("empty", 32, 80, "g1"));
        config.biddingItems.add(new AdConfig.AdConfigItem("bid", 32, 0, null));
        load("splash", config, true, 600);
        // empty fails at 250 ms, and the bid of 60, held since 50 ms, is then delivered as the
        // best with status 0.
        assertEquals(Collections.singletonList("32:bid:null:60:0"), delivered());
        // fails has not been cleared in this test, so this also checks that the first two loads
        // ended without onFail.
        assertEquals(Collections.emptyList(), fails);
    }

    @Test
    public void loadOfFailingBidsOnlyEndsInOneFail() throws InterruptedException {
        // Its empty group completes at once; each failing bid still counts, so the round ends.
        network(40, "forty").fail("bid-a", 40001).delay("bid-a", 200).delay("bid-b", 300);
        AdConfig config = config(0);
        config.biddingItems.add(new AdConfig.AdConfigItem("bid-a", 40, 0, null));
        config.biddingItems.add(new AdConfig.AdConfigItem("bid-b", 40, 0, null));
        load("splash", config, true, 600);
        assertEquals(Collections.emptyList(), ads);
        // bid-a fails with 40001 at 200 ms and bid-b with the default 20001 at 300 ms. The 600 ms
        // wait covers both, after which the single -1 is expected.
        assertEquals(Collections.singletonList(-1), fails);
        // Hierarchy lines read type_network_fail_code, with _bidding appended for a bidding
        // request.
        assertTrue(ShadowLog.getLogsForTag("hierarchy").stream().anyMatch(log -> log.msg.equals("splash_forty_fail_40001_bidding")));
    }

    @Test
    public void eachAdTypeReachesItsPlatformMethod() throws InterruptedException {
        StandInNetwork network = network(50, "fifty");
        for (String type : new String[]{"splash", "feed", "small_feed", "interstitial", "full_screen_interstitial",
                "reward_video", "full_screen_video_ad"}) {
            AdConfig config = config(0, new AdUnit("unit", 50, 10, "g1"));
            config.biddingItems.add(new AdConfig.AdConfigItem("bid", 50, 0, null));
            // These loads run with bidding false, yet the bidding item is still requested, so each
            // type appears twice in calls after the single init.
            load(type, config, false, 150);
        }
        // feed and small_feed reach loadFeed, both interstitial types reach loadInterstitial, and
        // full_screen_video_ad reaches loadFullVideo: 7 types times 2 calls, plus init, make 15.
        assertEquals(Arrays.asList("init", "splash", "splash", "feed", "feed", "feed", "feed", "interstitial",
                "interstitial", "interstitial", "interstitial", "reward_video", "reward_video", "full_video",
                "full_video"), network.calls);

        StandInNetwork stream = network(51, "fifty-one").price("unit", 5);
        load("stream", config(0, new AdUnit("unit", 51, 10, "g1")), false, 150);
        // A stream load reaches loadFeed without init, and its ad shows the unit's cpm of 10
        // rather than the network's 5. ads is still empty here because network 50 has no prices.
        assertEquals(Arrays.asList("feed"), stream.calls);
        assertEquals(Collections.singletonList("51:unit:g1:10:0"), delivered());

        fails.clear();
        AdConfig unknown = config(0, new AdUnit("unit", 51, 10, "g1"));
        unknown.biddingItems.add(new AdConfig.AdConfigItem("bid", 51, 0, null));
        load("banner", unknown, false, 150);
        assertEquals(Collections.singletonList(-1), fails);
    }

    @Test
    public void hierarchyLogTriesEachNetworkOnceAndSkipsQuietCodes() throws InterruptedException {
        network(60, "sixty").fail("a1", 40001);
        network(61, "sixty-one").fail("b1", 40003).fail("b2", 6000);
        load("feed", config(0, new AdUnit("a1", 60, 50, "g1"), new AdUnit("a2", 60, 40, "g2"),
                new AdUnit("b1", 61, 40, "g2"), new AdUnit("b2", 61, 30, "g3")), false, 400);
        List<String> logs = new ArrayList<>();
        ShadowLog.getLogsForTag("hierarchy").forEach(log -> logs.add(log.msg));
        // Networks answer on their own threads, so the lines are sorted first; '-' sorts before
        // '_', which puts sixty-one first.
        Collections.sort(logs);
        // Each network is logged as tried once, though sixty has two units. Only sixty's 40001
        // appears as a fail; a2's 20001, b1's 40003 and b2's 6000 are left out.
        assertEquals(Arrays.asList("feed_sixty-one_try", "feed_sixty_fail_40001", "feed_sixty_try"), logs);
    }
}
