package com.unity3d.ads;

/**
 * Stand-in for UnityAds' listener (stubs/).
 */
public interface IUnityAdsListener {
    void onUnityAdsReady(String zoneId);

    void onUnityAdsStart(String zoneId);

    void onUnityAdsFinish(String zoneId, UnityAds.FinishState result);

    /**
     * The error is a String here, not the SDK's UnityAdsError enum.
     */
    void onUnityAdsError(String error, String message);
}
