package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's playback listener (stubs/).
 */
public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(Object ad);

    void videoPlaybackEnded(Object ad, double percentViewed, boolean fullyWatched);
}
