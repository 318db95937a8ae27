package com.appvador.ads.reward;

/**
 * Stand-in for AppVador's rewarded-ad listener (stubs/). The first argument is the publisher id,
 * or the slot id of a VAST ad.
 */
public interface RewardAdListener {
    void onAdStockOK(String id);

    void onReady(String id);

    void onPlay(String id);

    void onCompleted(String id);

    void onClose(String id, boolean canceled);

    void onFailed(String id, String error);
}
