package com.appvador.ads.reward;

import android.app.Activity;
import android.content.Context;

import jp.obnotia.vamp.stubs.StandIn;

/**
 * Stand-in for AppVador's rewarded-ad manager (stubs/), which also plays VAST ads: a new manager
 * asks for stock (no stock for an id listed as no fill), load() readies the ad, and showReward
 * plays it through, or the user closes it early when the id is listed as skipped.
 */
public class RewardAdManager {
    private final String id;
    private final RewardAdListener listener;
    private boolean ready = false;

    public RewardAdManager(Context context, String publisherId, RewardAdListener listener) {
        this(context, publisherId, listener, null);
    }

    public RewardAdManager(Context context, String slotId, final RewardAdListener listener, String vastXml) {
        this.id = slotId;
        this.listener = listener;
        StandIn.answer("AppVador stock", id, () -> {
            if (StandIn.listed("nofill", id)) {
                listener.onFailed(id, "NO_AD_STOCK");
            } else {
                listener.onAdStockOK(id);
            }
        });
    }

    public static void setDebugMode(boolean debug) {
    }

    public boolean isReady() {
        return ready;
    }

    public void load() {
        StandIn.answer("AppVador load", id, () -> {
            ready = true;
            listener.onReady(id);
        });
    }

    public void showReward(Activity activity) {
        ready = false;
        StandIn.answer("AppVador show", id, () -> {
            listener.onPlay(id);
            boolean canceled = StandIn.listed("skip", id);
            if (!canceled) {
                listener.onCompleted(id);
            }
            listener.onClose(id, canceled);
        });
    }

    public void destroy() {
        ready = false;
    }
}
