package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's click listener (stubs/).
 */
public interface AppLovinAdClickListener {
    void adClicked(Object ad);
}
