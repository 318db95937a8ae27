package com.unity3d.ads.properties;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for UnityAds' client properties (stubs/): the game id of the first initialize.
 */
public final class ClientProperties {
    private static String gameId;

    private ClientProperties() {
    }

    public static String getGameId() {
        return gameId;
    }

    public static void setGameId(String gameId) {
        ClientProperties.gameId = gameId;
    }

    public static void setActivity(Activity activity) {
    }

    public static void setApplicationContext(Context context) {
    }
}
