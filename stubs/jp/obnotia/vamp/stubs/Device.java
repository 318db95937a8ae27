package jp.obnotia.vamp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Stand-in for the device and the host app (stubs/), on Robolectric: what a device and the app's
 * merged manifest set up, and the main looper that a device runs by itself.
 */
public final class Device {
    private Device() {
    }

    /**
     * Grants the app's permissions, connects Wi-Fi or a mobile network, and sets the Play services
     * version meta-data.
     */
    public static void prepare(Activity activity, boolean wifi) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE);
        connect(activity, wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE);
        ApplicationInfo info = shadowOf(activity.getPackageManager())
            .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putInt("com.google.android.gms.version", 12451000);
    }

    /** A negative type leaves the device without a connection. */
    public static void connect(Context context, int type) {
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until done says so or the time is up; returns done's last answer. */
    public static boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return done.getAsBoolean();
            }
        }
        return true;
    }
}
