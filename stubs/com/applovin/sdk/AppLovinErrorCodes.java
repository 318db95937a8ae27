package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's error codes (stubs/): the two that the adapter looks up.
 */
public class AppLovinErrorCodes {
    public static final int NO_FILL = 204;
    public static final int INCENTIVIZED_USER_CLOSED_VIDEO = 499;
}
