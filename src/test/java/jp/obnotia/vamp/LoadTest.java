package jp.obnotia.vamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadTest extends Host {
    @Test
    public void loadsTheScheduleAndReceivesTheFirstFillingNetwork() throws Exception {
        schedule(item("AppLovin", "al-load", 3, ",\"placement\":\"home\""));
        VAMP vamp = vamp();
        vamp.load();
        await("onReceive", "onFail");
        assertEquals(Arrays.asList("onLoadStart AppLovin", "onLoadResult AppLovin true",
            "onReceive AppLovin"), events);
        assertTrue(vamp.isReady());
        assertTrue(server.requests.get(0).contains("&id=unit"));
    }
}
