package jp.obnotia.vamp;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import jp.obnotia.vamp.stubs.Device;
import jp.obnotia.vamp.stubs.StubAdServer;

/**
 * The app's side of the tests: an activity on a prepared device, the stand-in ad server serving a
 * schedule file, and listeners recording every callback.
 */
public abstract class Host {
    private static int units = 0;

    protected Activity activity;
    protected StubAdServer server;
    protected Path scheduleFile;
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startHost() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Device.prepare(activity, true);
        scheduleFile = Files.createTempFile("schedule", ".json");
        server = new StubAdServer(scheduleFile);
        System.setProperty("vamp.adserver", server.scheduleUrl());
    }

    @After
    public void stopHost() throws Exception {
        server.stop();
        Files.deleteIfExists(scheduleFile);
        for (String list : new String[] {"nofill", "silent", "skip"}) {
            System.clearProperty("vamp.stub." + list);
        }
        VAMP.setTestMode(false);
        VAMP.setDebugMode(false);
        VAMP.setMediationTimeout(15);
    }

    /** Writes the schedule that the server answers with, holding these items. */
    protected void schedule(String... items) throws Exception {
        Files.write(scheduleFile, ("{\"locationid\":\"loc1\",\"results\":[" + String.join(",", items)
            + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** A mediation item of the given adapter, with beacons on the server named after its ad id. */
    protected static String item(String adapter, String adId, int weight, String param) {
        return "{\"weight\":" + weight + beacons(adId) + ",\"creative_params\":{\"mediation\":{\"adid\":\""
            + adId + "\",\"class\":\"jp.obnotia.vamp.mediation.VAMPMediation\",\"type\":1,\"param\":{"
            + "\"className\":\"jp.obnotia.vamp.mediation.adnw." + adapter + "Mediation\"" + param + "}}}}";
    }

    protected static String vast(String name) {
        return "{\"weight\":1" + beacons(name) + ",\"vastxml\":\"<VAST version=\\\"3.0\\\"/>\"}";
    }

    private static String beacons(String name) {
        return ",\"beacon\":\"{server}/imp?ad=" + name + "\",\"start\":\"{server}/start?ad=" + name
            + "\",\"complete\":\"{server}/complete?ad=" + name + "\"";
    }

    /** A VAMP for a new ad unit, whose callbacks go to events. */
    protected VAMP vamp() {
        VAMP vamp = VAMP.getVampInstance(activity, "unit" + (++units));
        vamp.setVAMPListener(new VAMPListener() {
            public void onReceive(String scheduleId, String adName) {
                events.add("onReceive " + adName);
            }

            public void onFail(String scheduleId, VAMPError error) {
                events.add("onFail " + error);
            }

            public void onComplete(String scheduleId, String adName) {
                events.add("onComplete " + adName);
            }

            public void onClose(String scheduleId, String adName) {
                events.add("onClose " + adName);
            }

            public void onExpired(String scheduleId) {
                events.add("onExpired");
            }
        });
        vamp.setAdvancedListner(new AdvancedListener() {
            public void onLoadStart(String scheduleId, String adName) {
                events.add("onLoadStart " + adName);
            }

            public void onLoadResult(String scheduleId, boolean result, String adName, String message) {
                events.add("onLoadResult " + adName + " " + result);
            }
        });
        return vamp;
    }

    /** Loads, shows once received, and runs the main looper until the ad is closed or fails. */
    protected void loadAndShow(VAMP vamp) {
        vamp.load();
        await("onReceive", "onFail");
        if (vamp.show()) {
            await("onClose", "onFail");
        }
    }

    /** Runs the main looper until an event starting with one of these arrives, for 20 s at most. */
    protected void await(String... prefixes) {
        Device.runUntil(() -> {
            synchronized (events) {
                for (String event : events) {
                    for (String prefix : prefixes) {
                        if (event.startsWith(prefix)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }, 20000);
    }
}
