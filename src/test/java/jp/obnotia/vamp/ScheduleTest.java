/*
 * Covers schedule parsing and the request query without an ad server. JSON replies are built
 * inline and passed to AdList or MediationItem, and getters check what each keeps. RequestParams
 * is checked against the query text on wifi and mobile.
 */
package jp.obnotia.vamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.obnotia.vamp.stubs.Device;

/**
 * Schedule parsing (AdList, MediationItem) and the request query (RequestParams).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private static final String ADAPTERS = "jp.obnotia.vamp.mediation.adnw.";

    /**
     * An item with weight 2 and the given mediation type and adapter class name.
     */
    private static String mediation(String adapter, int type) {
        return "{\"weight\":2,\"creative_params\":{\"mediation\":{\"adid\":\"a\",\"class\":"
            + "\"jp.obnotia.vamp.mediation.VAMPMediation\",\"type\":" + type + ",\"param\":{\"className\":\""
            + ADAPTERS + adapter + "\"}}}}";
    }

    @Test
    public void aReplyWithoutLocationIsNoSchedule() throws Exception {
        // A reply without locationid fails, as does one whose results entry is not an object;
        // empty results with a location does not.
        assertTrue(new AdList(new JSONObject("{\"results\":[]}")).isFailed());
        assertTrue(new AdList(new JSONObject("{\"locationid\":\"l\",\"results\":[1]}")).isFailed());
        assertFalse(new AdList(new JSONObject("{\"locationid\":\"l\",\"results\":[]}")).isFailed());
    }

    @Test
    public void nonMediationItemsAndMissingClassesAreDropped() throws Exception {
        // A NoSuchMediation item is dropped, and exactly one of the two Maio items, which differ
        // only in type, remains.
        AdList list = new AdList(new JSONObject("{\"locationid\":\"l\",\"results\":["
            + mediation("MaioMediation", 2) + "," + mediation("NoSuchMediation", 1) + ","
            + mediation("MaioMediation", 3) + "]}"));
        assertEquals(1, list.getItems().size());
        MediationItem item = (MediationItem) list.getItems().get(0);
        assertEquals(ADAPTERS + "MaioMediation", item.getAdnwClass());
        assertEquals(2, item.getWeight());
    }

    @Test
    public void aVastItemUsesTheVastAdapter() throws Exception {
        // A VAST item with no mediation block gets the VAST adapter class and keeps the given
        // location id.
        MediationItem item = new MediationItem("loc", new JSONObject("{\"vastxml\":\"<VAST/>\"}"));
        assertFalse(item.isInvalid());
        assertTrue(item.hasVastXml());
        assertEquals(ADAPTERS + "VASTMediation", item.getAdnwClass());
        assertEquals("loc", item.getLocationId());
    }

    @Test
    public void aBeaconGivenAsMarkupIsReducedToItsImageSource() throws Exception {
        // An img tag beacon is reduced to its src URL, while a plain URL is kept as given.
        MediationItem item = new MediationItem("loc", new JSONObject("{\"vastxml\":\"<VAST/>\",\"beacon\":"
            + "\"<img src=\\\"http://beacon/imp?x=1\\\" width=\\\"1\\\"/>\"}"));
        assertEquals("http://beacon/imp?x=1", item.getImageUrl());
        item = new MediationItem("loc", new JSONObject("{\"vastxml\":\"<VAST/>\",\"beacon\":\"http://b/i\"}"));
        assertEquals("http://b/i", item.getImageUrl());
    }

    @Test
    public void theQueryCarriesThePlacementNetworkAndPreviewFlag() {
        Application app = RuntimeEnvironment.getApplication();
        RequestParams params = new RequestParams(app);
        params.placementId = "unit-7";
        Device.connect(app, ConnectivityManager.TYPE_WIFI);
        // With false, the query carries no nortb flag.
        String query = params.buildParams(false);
        // The query opens with posall=5SSPLOC and the placement id; wifi appears as
        // networktype=wifi and mobile as carrier.
        assertTrue(query, query.startsWith("?posall=5SSPLOC&id=unit-7&"));
        assertTrue(query, query.contains("&networktype=wifi&"));
        assertFalse(query, query.contains("nortb"));
        Device.connect(app, ConnectivityManager.TYPE_MOBILE);
        query = params.buildParams(true);
        assertTrue(query, query.contains("&networktype=carrier&"));
        // With true, nortb=1 follows t=json3 at the end of the query.
        assertTrue(query, query.endsWith("&t=json3&nortb=1"));
    }
}
