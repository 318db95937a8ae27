package com.unity3d.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import com.unity3d.ads.properties.ClientProperties;

import jp.obnotia.vamp.stubs.StandIn;

/**
 * Stand-in for the UnityAds SDK (stubs/). Only the first initialize counts, and its game id stays.
 * Once it has answered, each zone is READY, but for zones listed as no fill (NO_FILL) or silent
 * (WAITING); show plays the ad through, COMPLETED, or SKIPPED for a zone listed as skipped.
 */
public final class UnityAds {
    public enum PlacementState { READY, WAITING, NO_FILL }

    public enum FinishState { COMPLETED, SKIPPED }

    private static final Set<String> zones = new LinkedHashSet<String>();
    private static boolean initialized = false;
    private static IUnityAdsListener listener;

    private UnityAds() {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener,
                                  boolean testMode) {
        UnityAds.listener = listener;
        if (ClientProperties.getGameId() == null) {
            ClientProperties.setGameId(gameId);
        }
        StandIn.answer("UnityAds initialize", gameId, () -> {
            if (!gameId.equals(ClientProperties.getGameId())) {
                return;
            }
            initialized = true;
            for (String zone : new ArrayList<String>(zones)) {
                if (isReady(zone)) {
                    UnityAds.listener.onUnityAdsReady(zone);
                }
            }
        });
    }

    public static PlacementState getPlacementState(String zoneId) {
        zones.add(zoneId);
        if (!initialized || StandIn.listed("silent", zoneId)) {
            return PlacementState.WAITING;
        }
        return StandIn.listed("nofill", zoneId) ? PlacementState.NO_FILL : PlacementState.READY;
    }

    public static boolean isReady(String zoneId) {
        return getPlacementState(zoneId) == PlacementState.READY;
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static void show(Activity activity, final String zoneId) {
        StandIn.answer("UnityAds show", zoneId, () -> {
            listener.onUnityAdsStart(zoneId);
            listener.onUnityAdsFinish(zoneId,
                StandIn.listed("skip", zoneId) ? FinishState.SKIPPED : FinishState.COMPLETED);
        });
    }
}
