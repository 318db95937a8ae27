package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.stubs.StandIn;

/**
 * Stand-in for the AppLovin SDK's entry point (stubs/): one instance per SDK key.
 */
public class AppLovinSdk {
    private static final Map<String, AppLovinSdk> instances = new HashMap<String, AppLovinSdk>();

    private final String sdkKey;

    private AppLovinSdk(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    /**
     * Settings and context are ignored here, unlike in the AppLovin SDK.
     */
    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk(sdkKey);
            instances.put(sdkKey, sdk);
        }
        return sdk;
    }

    /**
     * Only records the call; nothing is initialized.
     */
    public void initializeSdk() {
        StandIn.record("AppLovin initializeSdk", sdkKey);
    }

    public String getSdkKey() {
        return sdkKey;
    }
}
