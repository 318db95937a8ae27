/*
 * Imitates AppLovin's rewarded interstitial, answering on the main looper through StandIn. Preload
 * sets ready and reports a received ad unless the SDK key is listed as no fill. Show clears ready,
 * then reports display, playback, either reward or skip, and hiding. A key listed as silent gets
 * no answer.
 */
package com.applovin.adview;

import android.app.Activity;

import java.util.HashMap;

import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinSdk;

import jp.obnotia.vamp.stubs.StandIn;

/**
 * Stand-in for AppLovin's rewarded interstitial (stubs/): preload fills unless the SDK key is
 * listed as no fill; show plays the ad through, rewarding it unless the key is listed as skipped.
 */
public class AppLovinIncentivizedInterstitial {
    private final String sdkKey;
    private boolean ready = false;

    private AppLovinIncentivizedInterstitial(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(sdk.getSdkKey());
    }

    public void preload(final AppLovinAdLoadListener listener) {
        StandIn.answer("AppLovin preload", sdkKey, () -> {
            if (StandIn.listed("nofill", sdkKey)) {
                listener.failedToReceiveAd(AppLovinErrorCodes.NO_FILL);
            } else {
                ready = true;
                listener.adReceived(this);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return ready;
    }

    public void show(Activity activity, String placement, AppLovinAdRewardListener reward,
                     AppLovinAdVideoPlaybackListener video, AppLovinAdDisplayListener display,
                     AppLovinAdClickListener click) {
        StandIn.record("AppLovin placement", placement);
        show(activity, reward, video, display, click);
    }

    public void show(Activity activity, final AppLovinAdRewardListener reward,
                     final AppLovinAdVideoPlaybackListener video,
                     final AppLovinAdDisplayListener display, AppLovinAdClickListener click) {
        ready = false;
        StandIn.answer("AppLovin show", sdkKey, () -> {
            display.adDisplayed(this);
            video.videoPlaybackBegan(this);
            if (StandIn.listed("skip", sdkKey)) {
                reward.validationRequestFailed(this, AppLovinErrorCodes.INCENTIVIZED_USER_CLOSED_VIDEO);
                video.videoPlaybackEnded(this, 40, false);
            } else {
                HashMap<String, String> response = new HashMap<String, String>();
                response.put("currency", "coin");
                response.put("amount", "10");
                reward.userRewardVerified(this, response);
                video.videoPlaybackEnded(this, 100, true);
            }
            display.adHidden(this);
        });
    }

    public void dismiss() {
        ready = false;
    }
}
