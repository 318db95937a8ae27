package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's load listener (stubs/).
 */
public interface AppLovinAdLoadListener {
    void adReceived(Object ad);

    void failedToReceiveAd(int errorCode);
}
