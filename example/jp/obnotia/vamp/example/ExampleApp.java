/*
 * Runs one ad through VAMP end to end on Robolectric: a StubAdServer serves the schedule file, and
 * the vamp.adserver property points the SDK at it. The SDK is then configured, initialized and
 * asked to load. The run polls three flags that the listener callbacks set, first waiting for a
 * receive or a failure, then for a close or a failure after show(). It ends with a one-second
 * pause before the server stops.
 */
package jp.obnotia.vamp.example;

import android.app.Activity;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.obnotia.vamp.AdvancedListener;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPListener;
import jp.obnotia.vamp.stubs.Device;
import jp.obnotia.vamp.stubs.StubAdServer;

/**
 * An app that initializes, loads and shows one ad through VAMP, on Robolectric, against the
 * stand-in ad server and SDKs in stubs/. Run it with the README's command; its options are
 * system properties:
 * example.schedule (file, default example/schedule.json), example.unit (ad unit id),
 * example.network (wifi or mobile), example.test and example.debug (true or false),
 * example.timeout (mediation timeout in seconds), and the stand-ins' vamp.stub.nofill,
 * vamp.stub.silent and vamp.stub.skip.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    public static class ExampleActivity extends Activity {
    }

    /**
     * Set from listener callbacks on the main looper and polled by the Device.runUntil conditions
     * below; they are never reset, because a run makes only one load.
     */
    private boolean received;
    private boolean failed;
    private boolean closed;

    /**
     * Logging only, apart from the received, failed and closed flags; onComplete and onExpired
     * change no state.
     */
    private final VAMPListener listener = new VAMPListener() {
        @Override
        public void onReceive(String scheduleId, String adName) {
            received = true;
            print("onReceive(" + scheduleId + ", " + adName + ")");
        }

        @Override
        public void onFail(String scheduleId, VAMPError error) {
            failed = true;
            print("onFail(" + scheduleId + ", " + error + ")");
        }

        @Override
        public void onComplete(String scheduleId, String adName) {
            print("onComplete(" + scheduleId + ", " + adName + ")");
        }

        @Override
        public void onClose(String scheduleId, String adName) {
            closed = true;
            print("onClose(" + scheduleId + ", " + adName + ")");
        }

        @Override
        public void onExpired(String scheduleId) {
            print("onExpired(" + scheduleId + ")");
        }
    };

    private final AdvancedListener advancedListener = new AdvancedListener() {
        @Override
        public void onLoadStart(String scheduleId, String adName) {
            print("onLoadStart(" + scheduleId + ", " + adName + ")");
        }

        @Override
        public void onLoadResult(String scheduleId, boolean result, String adName, String message) {
            print("onLoadResult(" + scheduleId + ", " + result + ", " + adName + ", " + message + ")");
        }
    };

    private static void print(String line) {
        System.out.println("[app] " + line);
    }

    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer(
            Paths.get(System.getProperty("example.schedule", "example/schedule.json")));
        // Must be set before initializeAdnwSDK and load, since the SDK takes its schedule address
        // from this property.
        System.setProperty("vamp.adserver", server.scheduleUrl());
        print("ad server stand-in at " + server.address());

        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Any value other than "mobile", including an unset property, prepares the device on wifi.
        Device.prepare(activity, !"mobile".equals(System.getProperty("example.network")));
        if (Boolean.getBoolean("example.debug")) {
            ShadowLog.stream = System.out;
        }
        String unit = System.getProperty("example.unit", "example-unit");
        int timeout = Integer.getInteger("example.timeout", 15);

        // Test mode, debug mode and the timeout are global settings, so they are applied before
        // initialization and before the unit's instance exists.
        VAMP.setTestMode(Boolean.getBoolean("example.test"));
        VAMP.setDebugMode(Boolean.getBoolean("example.debug"));
        VAMP.setMediationTimeout(timeout);
        VAMP.initializeAdnwSDK(activity, unit);
        VAMP vamp = VAMP.getVampInstance(activity, unit);
        vamp.setVAMPListener(listener);
        vamp.setAdvancedListner(advancedListener);
        vamp.load();
        // Long arithmetic; with the default timeout of 15 this waits at most (6 × 15 + 10) × 1000
        // = 100000 ms, enough for several networks to time out in turn.
        Device.runUntil(() -> received || failed, (6L * timeout + 10) * 1000);
        print("isReady() = " + vamp.isReady());
        // Called even if the load failed, in which case show() prints false and the next wait ends
        // at once on the failed flag.
        print("show() = " + vamp.show());
        // With the default timeout: (15 + 10) × 1000 = 25000 ms for the ad to play and close.
        Device.runUntil(() -> closed || failed, (timeout + 10) * 1000L);
        print("isReady() = " + vamp.isReady());
        // A second for the last beacons to reach the server before it stops.
        Device.runUntil(() -> false, 1000);
        server.stop();
    }
}
