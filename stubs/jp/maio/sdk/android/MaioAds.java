package jp.maio.sdk.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.obnotia.vamp.stubs.StandIn;

/**
 * Stand-in for the Maio SDK (stubs/). Its zones are those the app has asked canShow about; init
 * fills each of them, but for zones listed as no fill (AD_STOCK_OUT) or silent, and show plays the
 * ad through, or skipped when the zone is listed as skipped. Each init answers through the listener
 * passed to it; show answers through the one that setMaioAdsListener registered.
 */
public final class MaioAds {
    private static final Set<String> zones = new LinkedHashSet<String>();
    private static final Set<String> filled = new HashSet<String>();
    private static MaioAdsListenerInterface listener;

    private MaioAds() {
    }

    public static void setAdTestMode(boolean test) {
    }

    public static boolean canShow(String zoneId) {
        zones.add(zoneId);
        return filled.contains(zoneId);
    }

    public static void init(Activity activity, String mediaId, MaioAdsListenerInterface listener) {
        StandIn.answer("Maio init", mediaId, () -> {
            listener.onInitialized();
            for (String zone : new ArrayList<String>(zones)) {
                if (StandIn.listed("nofill", zone)) {
                    listener.onFailed(FailNotificationReason.AD_STOCK_OUT, zone);
                } else if (!StandIn.listed("silent", zone)) {
                    filled.add(zone);
                    listener.onChangedCanShow(zone, true);
                }
            }
        });
    }

    public static void setMaioAdsListener(MaioAdsListenerInterface listener) {
        MaioAds.listener = listener;
    }

    public static void show(final String zoneId) {
        StandIn.answer("Maio show", zoneId, () -> {
            boolean skipped = StandIn.listed("skip", zoneId);
            listener.onStartedAd(zoneId);
            listener.onFinishedAd(skipped ? 5 : 30, skipped, 30, zoneId);
            listener.onClosedAd(zoneId);
        });
    }
}
