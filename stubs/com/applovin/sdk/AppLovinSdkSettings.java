package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's settings (stubs/). The stand-in serves the same ads whatever
 * they say.
 */
public class AppLovinSdkSettings {
    public void setTestAdsEnabled(boolean enabled) {
    }

    public void setVerboseLogging(boolean enabled) {
    }

    public void setAutoPreloadSizes(String sizes) {
    }

    public void setAutoPreloadTypes(String types) {
    }
}
