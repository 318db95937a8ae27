package jp.obnotia.vamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.obnotia.vamp.stubs.Device;
import jp.obnotia.vamp.stubs.StandIn;

/**
 * Each network adapter through its SDK stand-in, and the waterfall's branches.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends Host {
    /** One network alone in the schedule: received, shown through, and its three beacons sent. */
    private void assertPlaysThrough(String item, String name, String beaconName) throws Exception {
        schedule(item);
        loadAndShow(vamp());
        assertEquals(Arrays.asList("onLoadStart " + name, "onLoadResult " + name + " true",
            "onReceive " + name, "onComplete " + name, "onClose " + name), events);
        // Beacons are sent asynchronously, so each one gets up to 5 s of looper time to reach the
        // server.
        for (String beacon : new String[] {"/imp?ad=", "/start?ad=", "/complete?ad="}) {
            assertTrue(beacon, Device.runUntil(() -> server.requests.contains(beacon + beaconName), 5000));
        }
    }

    @Test
    public void appLovin() throws Exception {
        assertPlaysThrough(item("AppLovin", "al-key", 1, ",\"placement\":\"home\""), "AppLovin", "al-key");
        // The item's placement param reaches the SDK's placement-taking show.
        assertTrue(StandIn.calls.contains("AppLovin placement home"));
    }

    @Test
    public void appVador() throws Exception {
        assertPlaysThrough(item("AppVador", "av-pub", 1, ""), "AppVador", "av-pub");
    }

    @Test
    public void vast() throws Exception {
        // A VAST item reports its ad name as "RTB".
        assertPlaysThrough(vast("rtb"), "RTB", "rtb");
    }

    @Test
    public void maio() throws Exception {
        assertPlaysThrough(item("Maio", "maio-media", 1, ",\"zoneId\":\"zone-play\""), "Maio", "maio-media");
    }

    @Test
    public void unityAdsAndAnotherGameId() throws Exception {
        // Events are cleared before the second game id so that only that load's sequence is
        // compared.
        assertPlaysThrough(item("UnityAds", "unity-game", 1, ",\"zone\":\"video\""), "UnityAds", "unity-game");
        events.clear();
        schedule(item("UnityAds", "other-game", 1, ",\"zone\":\"video\""));
        vamp().load();
        await("onFail");
        // A load with a different game id ends in NO_ADSTOCK after a failed load result.
        assertEquals(Arrays.asList("onLoadStart UnityAds", "onLoadResult UnityAds false",
            "onFail NO_ADSTOCK"), events);
    }

    @Test
    public void noFillMovesOnToTheNextNetwork() throws Exception {
        System.setProperty("vamp.stub.nofill", "av-empty");
        // Weight 2 is tried before weight 1, so the no-fill AppVador is tried first and AppLovin
        // fills next.
        schedule(item("AppVador", "av-empty", 2, ""), item("AppLovin", "al-next", 1, ""));
        vamp().load();
        await("onReceive", "onFail");
        assertEquals(Arrays.asList("onLoadStart AppVador", "onLoadResult AppVador false",
            "onLoadStart AppLovin", "onLoadResult AppLovin true", "onReceive AppLovin"), events);
    }

    @Test
    public void allNoFillIsNoAdStock() throws Exception {
        // The list holds the AppLovin key and the zone that Maio and UnityAds share. Weights 3, 2,
        // 1 set the order, and when all three fail the load ends in NO_ADSTOCK.
        System.setProperty("vamp.stub.nofill", "al-empty,zone-empty");
        schedule(item("AppLovin", "al-empty", 3, ""), item("Maio", "maio-media", 2, ",\"zoneId\":\"zone-empty\""),
            item("UnityAds", "unity-game", 1, ",\"zone\":\"zone-empty\""));
        vamp().load();
        await("onFail");
        assertEquals(Arrays.asList("onLoadStart AppLovin", "onLoadResult AppLovin false", "onLoadStart Maio",
            "onLoadResult Maio false", "onLoadStart UnityAds", "onLoadResult UnityAds false", "onFail NO_ADSTOCK"), events);
    }

    @Test
    public void silentNetworkTimesOut() throws Exception {
        // The minimum timeout of 5 s keeps the wait for the silent network short.
        VAMP.setMediationTimeout(5);
        System.setProperty("vamp.stub.silent", "al-silent");
        schedule(item("AppLovin", "al-silent", 1, ""));
        vamp().load();
        await("onFail");
        assertEquals(Arrays.asList("onLoadStart AppLovin", "onLoadResult AppLovin false",
            "onFail MEDIATION_TIMEOUT"), events);
    }

    @Test
    public void usersWhoCancelGetUserCancelThenClose() throws Exception {
        // The AppLovin key and the Maio zone are listed as skipped.
        System.setProperty("vamp.stub.skip", "al-cancel,zone-skip");
        String[][] cases = {{item("AppLovin", "al-cancel", 1, ""), "AppLovin"},
            {item("Maio", "maio-media", 1, ",\"zoneId\":\"zone-skip\""), "Maio"}};
        for (String[] skipped : cases) {
            events.clear();
            schedule(skipped[0]);
            loadAndShow(vamp());
            // loadAndShow stops at the onFail that comes before onClose, so the close is awaited
            // separately.
            await("onClose");
            assertEquals(Arrays.asList("onLoadStart " + skipped[1], "onLoadResult " + skipped[1] + " true",
                "onReceive " + skipped[1], "onFail USER_CANCEL", "onClose " + skipped[1]), events);
        }
    }
}
