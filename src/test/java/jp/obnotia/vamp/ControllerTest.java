package jp.obnotia.vamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.obnotia.vamp.stubs.Device;
import jp.obnotia.vamp.stubs.StandIn;
import jp.obnotia.vamp.util.UncaughtHandler;

/**
 * Initialization, show, clear, expiry, instances and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest extends Host {
    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * would throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The controller is held in VAMP's private field "mediator".
     */
    private static AdController controllerOf(VAMP vamp) throws Exception {
        return (AdController) field(vamp, "mediator");
    }

    /** A VAMP that has received an AppVador ad under this publisher id. */
    private VAMP received(String publisherId) throws Exception {
        // Weight 1 and an empty extra param, so AppVador is the only network in the schedule.
        schedule(item("AppVador", publisherId, 1, ""));
        VAMP vamp = vamp();
        vamp.load();
        await("onReceive");
        return vamp;
    }

    /** A schedule for initialization; Maio fills its zone once initialized, so each call names another. */
    private void scheduleForInit(String zone) throws Exception {
        // Five items, weighted AppLovin 1, AppVador 9, Maio 5, VAST 1 and UnityAds 3; only
        // AppLovin, Maio and UnityAds record init calls in these tests.
        schedule(item("AppLovin", "al-init", 1, ""), item("AppVador", "av-init", 9, ""),
            item("Maio", "maio-init", 5, ",\"zoneId\":\"" + zone + "\""), vast("rtb-init"),
            item("UnityAds", "unity-game", 3, ",\"zone\":\"" + zone + "\""));
        // Cleared after writing the schedule, so that only calls made during initialization are
        // counted.
        StandIn.calls.clear();
    }

    @Test
    public void initializeAllTakesOneNetworkNeedingItPerTickAndRunsOnce() throws Exception {
        scheduleForInit("zone-all");
        // ALL with 2: the waits below expect one init call within 5 s, none more in the next 3 s,
        // then three in all within 8 s, in schedule order.
        VAMP.initializeAdnwSDK(activity, "init-unit", VAMP.VAMPInitializeState.ALL, 2);
        assertTrue(Device.runUntil(() -> StandIn.calls.size() == 1, 5000));
        assertFalse(Device.runUntil(() -> StandIn.calls.size() > 1, 3000));
        assertTrue(Device.runUntil(() -> StandIn.calls.size() == 3, 8000));
        assertEquals(Arrays.asList("AppLovin initializeSdk al-init", "Maio init maio-init",
            "UnityAds initialize unity-game"), StandIn.calls);
        // The initialization request asks for no RTB items.
        assertTrue(server.requests.get(0).endsWith("&nortb=1"));
        // A second call, even for another unit, sends no new schedule request, because
        // initialization has already run.
        VAMP.initializeAdnwSDK(activity, "init-unit-2");
        assertFalse(Device.runUntil(() -> server.requests.size() > 1, 1000));
    }

    @Test
    public void weightTakesTheHeaviestAndAutoFollowsTheNetwork() throws Exception {
        // WEIGHT on wifi and AUTO on mobile both start with Maio (weight 5), the heaviest network
        // that records an init call. AUTO on wifi starts with AppLovin, the first in schedule
        // order, as ALL does above.
        Object[][] cases = {{VAMP.VAMPInitializeState.WEIGHT, ConnectivityManager.TYPE_WIFI, "Maio init maio-init"},
            {VAMP.VAMPInitializeState.AUTO, ConnectivityManager.TYPE_MOBILE, "Maio init maio-init"},
            {VAMP.VAMPInitializeState.AUTO, ConnectivityManager.TYPE_WIFI, "AppLovin initializeSdk al-init"}};
        for (Object[] mode : cases) {
            scheduleForInit("zone-" + mode[0] + mode[1]);
            Device.connect(activity, (Integer) mode[1]);
            // A fresh controller for each case, since VAMP.initializeAdnwSDK would not run again
            // after the first case.
            AdController controller = new AdController(activity);
            controller.initialize((VAMP.VAMPInitializeState) mode[0], 4);
            assertTrue(Device.runUntil(() -> !StandIn.calls.isEmpty(), 5000));
            // Stops later ticks so that they add no calls to the next case's list.
            controller.initTimer.cancel();
            assertEquals(mode[2], StandIn.calls.get(0));
        }
    }

    @Test
    public void showNeedsALoadedAdAndRunsOnce() throws Exception {
        schedule(item("AppVador", "av-show", 1, ""));
        VAMP vamp = vamp();
        // Refused before any load.
        assertFalse(vamp.show());
        vamp.load();
        await("onReceive");
        assertTrue(vamp.show());
        // A second show of the same ad is refused.
        assertFalse(vamp.show());
        await("onClose");
        // After closing, the ad is used up.
        assertFalse(vamp.isReady());
    }

    @Test
    public void clearLoadedDropsTheAdAndTheNetworks() throws Exception {
        VAMP vamp = received("av-clear");
        vamp.clearLoaded();
        assertFalse(vamp.isReady());
        // Besides the ready flag, clearLoaded drops the controller's network list.
        assertNull(controllerOf(vamp).mediations);
        assertFalse(vamp.show());
    }

    @Test
    public void theExpiryTaskEndsInOnExpired() throws Exception {
        VAMP vamp = received("av-expire");
        // The expiry task is run at once instead of waiting for its timer.
        TimerTask expiry = (TimerTask) field(controllerOf(vamp), "timeoutTask");
        assertNotNull(expiry);
        expiry.run();
        await("onExpired");
        // onExpired must be the last event, with nothing after it.
        assertEquals("onExpired", events.get(events.size() - 1));
        assertFalse(vamp.isReady());
    }

    @Test
    public void oneInstancePerUnitBoundToTheNewestActivity() throws Exception {
        VAMP vamp = VAMP.getVampInstance(activity, "shared-unit");
        Activity newer = Robolectric.buildActivity(Activity.class).setup().get();
        // The same unit id gives the same instance, and the instance's controller moves to the
        // newer activity.
        assertSame(vamp, VAMP.getVampInstance(newer, "shared-unit"));
        assertSame(newer, controllerOf(vamp).activity);
    }

    @Test
    public void settingsReachTheRequestAndTheNetworks() throws Exception {
        // The timeout is clamped to 5..60 s: 3 reads back as 5 and 90 as 60.
        VAMP.setMediationTimeout(3);
        assertEquals(5, VAMP.getMediationTimeout());
        VAMP.setMediationTimeout(90);
        assertEquals(60, VAMP.getMediationTimeout());
        VAMP.setMediationTimeout(30);
        VAMP.setTestMode(true);
        VAMP vamp = received("av-settings");
        // Test mode adds nortb=1 to the schedule request.
        assertTrue(server.requests.get(0).endsWith("&nortb=1"));
        // Seconds are stored in milliseconds: 30 × 1000 = 30000.
        assertEquals(30000, controllerOf(vamp).mediationTimeout);

        VAMP.setDebugMode(true);
        // Debug mode installs UncaughtHandler as the default handler, and turning it off sets the
        // default back to null.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtHandler);
        VAMP.setDebugMode(false);
        assertNull(Thread.getDefaultUncaughtExceptionHandler());
    }
}
