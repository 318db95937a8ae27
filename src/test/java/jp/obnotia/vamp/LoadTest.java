package jp.obnotia.vamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.obnotia.vamp.stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class LoadTest extends Host {
    /**
     * The events are cleared first, so the returned event belongs to this load only; await ends on
     * the first onFail or onReceive.
     */
    private String loadResult(VAMP vamp) {
        events.clear();
        vamp.load();
        await("onFail", "onReceive");
        return events.get(events.size() - 1);
    }

    @Test
    public void loadsTheScheduleAndReceivesTheFirstFillingNetwork() throws Exception {
        schedule(item("AppLovin", "al-load", 3, ",\"placement\":\"home\""));
        VAMP vamp = vamp();
        vamp.load();
        await("onReceive", "onFail");
        assertEquals(Arrays.asList("onLoadStart AppLovin", "onLoadResult AppLovin true",
            "onReceive AppLovin"), events);
        assertTrue(vamp.isReady());
        // The request carries the unit id; Host names units "unit" plus a counter.
        assertTrue(server.requests.get(0).contains("&id=unit"));
    }

    @Test
    public void failuresReachOnFailWithTheirError() throws Exception {
        VAMP vamp = vamp();
        // An empty results list gives NO_ADNETWORK.
        schedule();
        assertEquals("onFail NO_ADNETWORK", loadResult(vamp));
        // A reply without locationid gives SERVER_ERROR.
        Files.write(scheduleFile, "{\"error\":\"unknown unit\"}".getBytes());
        assertEquals("onFail SERVER_ERROR", loadResult(vamp));
        // -1 stands for no active network here, which gives NEED_CONNECTION.
        Device.connect(activity, -1);
        assertEquals("onFail NEED_CONNECTION", loadResult(vamp));
        Device.connect(activity, ConnectivityManager.TYPE_WIFI);
        // Wifi is restored before stopping the server, so the failure comes from the request and
        // not from the connectivity check.
        server.stop();
        assertEquals("onFail SERVER_ERROR", loadResult(vamp));
        // These five failures stay under the sixth that would give EXCEED_LIMIT in this run.
        vamp.attachActivity(null);
        assertEquals("onFail UNKNOWN", loadResult(vamp));
    }

    @Test
    public void missingPermissionIsSettingError() throws Exception {
        // Without ACCESS_NETWORK_STATE the load fails with SETTING_ERROR.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertEquals("onFail SETTING_ERROR", loadResult(vamp()));
    }

    @Test
    public void secondLoadWhileLoadingIsRefused() throws Exception {
        schedule(item("AppVador", "av-twice", 1, ""));
        VAMP vamp = vamp();
        vamp.load();
        // Issued before the first load completes; the expected single request and single event
        // sequence show that it was ignored.
        vamp.load();
        await("onReceive", "onFail");
        assertEquals(Arrays.asList("onLoadStart AppVador", "onLoadResult AppVador true",
            "onReceive AppVador"), events);
        assertEquals(1, server.requests.size());
    }

    @Test
    public void theSixthFailureInARowIsExceedLimit() throws Exception {
        schedule();
        VAMP vamp = vamp();
        // Five NO_ADNETWORK failures in a row on the same instance.
        for (int i = 0; i < 5; i++) {
            assertEquals("onFail NO_ADNETWORK", loadResult(vamp));
        }
        assertEquals("onFail EXCEED_LIMIT", loadResult(vamp));
    }
}
