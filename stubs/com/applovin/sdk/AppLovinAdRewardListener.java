/*
 * Callbacks through which AppLovin reports how a rewarded view ended.
 */
package com.applovin.sdk;

import java.util.Map;

/**
 * Stand-in for the AppLovin SDK's reward listener (stubs/).
 */
public interface AppLovinAdRewardListener {
    void userRewardVerified(Object ad, Map<String, String> response);

    void validationRequestFailed(Object ad, int errorCode);

    void userOverQuota(Object ad, Map<String, String> response);

    void userRewardRejected(Object ad, Map<String, String> response);

    void userDeclinedToViewAd(Object ad);
}
