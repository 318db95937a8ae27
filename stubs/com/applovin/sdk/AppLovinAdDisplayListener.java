package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's display listener (stubs/).
 */
public interface AppLovinAdDisplayListener {
    void adDisplayed(Object ad);

    void adHidden(Object ad);
}
