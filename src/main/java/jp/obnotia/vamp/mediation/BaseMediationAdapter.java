package jp.obnotia.vamp.mediation;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.util.AdRequestTask;
import jp.obnotia.vamp.util.Logger;
import jp.obnotia.vamp.util.RetryCounter;

/**
 * The base adapter class for mediation.
 */
public abstract class BaseMediationAdapter implements MediationAdapter {

    /**
     * Reports whether a beacon request succeeded, so a beacon URL is cleared only after a
     * successful send.
     */
    interface ResultCallback {
        void onResult(final boolean result);
    }

    protected boolean testMode      = false;
    protected boolean debugMode     = false;

    protected boolean startEnabled      = true;
    protected boolean completeEnabled   = true;

    /**
     * The mediation event listener.
     */
    private MediationListener listener;

    /**
     * Consumed by dispatchEvent for event bits 131072 and 262144: only the first such event after
     * setPending(true) reaches the listener.
     */
    private boolean pending = false;

    /**
     * @param pending
     */
    public final void setPending(final boolean pending) {
        this.pending = pending;
    }


    /**
     * While false, events carrying bit 8 or bit 4 are not passed to the listener.
     */
    private boolean ended = false;

    /**
     * @param ended
     */
    public final void setEnded(final boolean ended) {
        this.ended = ended;
    }


    protected String adId;

    protected String adUnitId;

    /**
     * The impression beacon URL.
     */
    protected String impressionUrl;

    /**
     * The start beacon URL.
     */
    protected String startUrl;


    /**
     * The complete beacon URL.
     */
    protected String completeUrl;

    protected Context context;


    /**
     * @param adId
     */
    public final void setAdId(final String adId) {
        this.adId = adId;
    }

    /**
     * @param adUnitId
     */
    public void setAdUnitId(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * @param impressionUrl
     */
    public final void setImpressionUrl(final String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }


    /**
     * @param startUrl
     */
    public final void setStartUrl(final String startUrl) {
        this.startUrl = startUrl;
    }


    /**
     * @param completeUrl
     */
    public final void setCompleteUrl(final String completeUrl) {
        this.completeUrl = completeUrl;
    }


    /**
     * @param context
     */
    public final void setContext(final Context context) {
        this.context = context;
    }


    /**
     * @param testMode
     */
    public final void setTestMode(final Boolean testMode) {
        // Auto-unboxing means a null argument throws NullPointerException, here and in
        // setDebugMode.
        this.testMode = testMode;
    }


    /**
     * @param debugMode
     */
    public final void setDebugMode(final Boolean debugMode) {
        this.debugMode = debugMode;
    }

   public void clearPending() {
       pending = false;
   }

    /**
     * Logs that the classes of this adapter were not found.
     */
    protected final void logNotFound() {
        Logger.warn("not found " + getAdapterName() + " classes.");
    }

    /**
     * Static method for proxy creation.
     *
     * @param klass
     * @param handler
     * @return Dynamic Proxy
     */
    protected static Object newProxy(final Class<?> klass,
                                     final InvocationHandler handler) {
        // klass must be an interface, otherwise Proxy throws IllegalArgumentException.
        return Proxy.newProxyInstance(klass.getClassLoader(),
                                      new Class[]{klass},
                                      handler);
    }

    /**
     * Sets the listener.
     * @param listener The listener object.
     */
    public final void setListener(final MediationListener listener) {
        this.listener = listener;
    }


    /**
     * フラグの取得
     * @return ended エンデッドフラグ
     */
    protected final boolean isEnded() {
        return ended;
    }

    /**
     * Send Impression beacon (only one time).
     */
    protected final void sendImpression() {
        sendBeacon(impressionUrl, new ResultCallback() {
            @Override
            public void onResult(final boolean result) {
                // clear trigger (only one time)
                if (result) {
                    // An empty URL makes sendBeacon skip, so later calls send nothing. A failed
                    // send keeps the URL for another try.
                    impressionUrl = "";
                }
            }
        }, "impression");
    }

    private void sendBeacon(final String url,
                            final ResultCallback callback,
                            final String name) {
        // With a null or empty URL no request is made and the callback never runs.
        if (url == null || url.length() <= 0) {
            return;
        }

        final AdRequestTask task = new AdRequestTask(url, new BeaconResponseHandler(name, callback));
        RetryCounter.executeTask(task, new String[0]);
    }

    /**
     * Sends the beacons for an event and passes it on to the listener.
     * Event codes are bit flags.
     *
     * @param event メディエーション系リスナイベント
     * @param ad The ad.
     */
    protected void dispatchEvent(final int event, final VAMPAd ad) {
        // When set, beacons are still sent but the listener is not notified. An event may carry
        // several bits, and any bit that suppresses drops the whole event.
        boolean dropEvent = false;

        if (RetryCounter.hasFlag(event, 8)) {
            if (!ended) {
                dropEvent = true;
            }
        }

        // send start beacon.
        if (RetryCounter.hasFlag(event, 65536)) {
            sendBeacon(startUrl, new ResultCallback() {
                @Override
                public void onResult(final boolean result) {
                    // clear trigger (only one time)
                    if (result) {
                        startUrl = "";
                    }
                }
            }, "start");
        }

        if (RetryCounter.hasFlag(event, 131072)) {
            if (!pending || ended) {
                dropEvent = true;
            }

            // Cleared even when the event is forwarded, so a repeat is dropped until
            // setPending(true) is called again.
            pending = false;
        }

        if (RetryCounter.hasFlag(event, 262144)) {
            if (!pending || ended) {
                dropEvent = true;
            }

            pending = false;
        }

        if (RetryCounter.hasFlag(event, 4)) {
            // send complete beacon.
            final String completeUrl = this.completeUrl;
            sendBeacon(completeUrl, new ResultCallback() {
                @Override
                public void onResult(final boolean result) {
                    // clear trigger (only one time)
                    if (result) {
                        BaseMediationAdapter.this.completeUrl = "";
                    }
                }
            }, "complete");

            // The complete beacon above is sent whether or not the event reaches the listener.
            if (!ended) {
                dropEvent = true;
            }
        }

        if (dropEvent) {
            return;
        }

        if (listener != null) {
            listener.onEvent(event, ad);
        }
    }
}
