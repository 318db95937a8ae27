/*
 * Reads the Google Play Services advertising ID and its limit-ad-tracking flag once, on a
 * background thread, into static fields that callers read later. initialize sets finished on every
 * path: at once when the client class is missing, the SDK is below Honeycomb or Play Services
 * isn't usable, and otherwise when the background lookup ends. waitForInit lets a caller wait
 * briefly for that flag before a callback runs.
 */
package jp.obnotia.vamp.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.EventListener;

/**
 * Google Play Advertising Library is used to help you get AdvertisingId.
 */
public final class AdvertisingIdUtils {
    /**
     * Called once by waitForInit whether or not the lookup finished.
     */
    public interface Callback extends EventListener {
        void onFinished();
    }

    /**
     * Stays empty unless a lookup returns a non-empty ID; volatile because the background thread
     * writes it.
     */
    private static volatile String advertisingId = "";

    /**
     * Defaults to true, so a failed or skipped lookup reports tracking as limited.
     */
    private static volatile boolean limitAdTracking = true;

    private static volatile boolean finished = false;

    /**
     * False only when the AdvertisingIdClient class isn't on the classpath; the other early exits
     * leave it true.
     */
    private static boolean available = true;

    /**
     * Created when the class loads, so waitForInit posts to the Looper of that thread.
     */
    private static Handler handler = new Handler();

    public static void initialize(final Context context) {
        try {
            // Probing by name checks for the Play Services ads library before any direct use of
            // its classes.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException ex) {
            finished = true;
            available = false;
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            finished = true;
            return;
        }

        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (code != ConnectionResult.SUCCESS) {
            // google play services is not available
            finished = true;
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient
                        .getAdvertisingIdInfo(context);

                    // An empty ID leaves the previous value in place, but the tracking flag is
                    // still taken.
                    if (adInfo.getId().length() > 0) {
                        advertisingId = adInfo.getId();
                    }
                    limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                } catch (NoClassDefFoundError ex) {
                    logError(ex);
                } catch (IOException ex) {
                    logError(ex);
                } catch (GooglePlayServicesRepairableException ex) {
                    logError(ex);
                } catch (GooglePlayServicesNotAvailableException ex) {
                    logError(ex);
                } catch (SecurityException ex) {
                    logError(ex);
                } catch (NullPointerException ex) {
                    // AdvertisingIdClient.getAdvertisingIdInfo(context)
                    logError(ex);
                } finally {
                    // finished is set even when the lookup throws, so waiters don't use up their
                    // retries after a failure.
                    finished = true;
                }
            }
        });
        thread.start();
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * wait for getting advertisingId until the limited 10 times of retry.
     */
    public static void waitForInit(final Callback callback) {
        // The wait runs on the handler's thread and blocks it for up to 10 checks 10 ms apart,
        // about 100 ms.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    int count = 0;
                    while (count++ < 10) {
                        if (finished) {
                            // Returning here still runs the finally block, so onFinished is called
                            // on every path: finished, out of retries or interrupted.
                            return;
                        }
                        Thread.sleep(10);
                    }
                } catch (InterruptedException ex) {
                    logError(ex);
                } finally {
                    callback.onFinished();
                }
            }
        });
    }

    public static void logError(Throwable e) {
        Log.d("ADGAdIDUtils", Log.getStackTraceString(e));
    }

    public static boolean isFinished() {
        return finished;
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static boolean isLimitAdTracking() {
        return limitAdTracking;
    }
}
