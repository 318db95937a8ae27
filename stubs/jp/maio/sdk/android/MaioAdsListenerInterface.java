/*
 * Unlike Maio's interface, this one has no onClickedAd callback.
 */
package jp.maio.sdk.android;

/**
 * Stand-in for Maio's listener (stubs/).
 */
public interface MaioAdsListenerInterface {
    void onInitialized();

    void onChangedCanShow(String zoneId, boolean newValue);

    void onStartedAd(String zoneId);

    void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId);

    void onClosedAd(String zoneId);

    void onFailed(FailNotificationReason reason, String zoneId);
}
