/*
 * Wraps one ad network adapter that is found by class name and created by reflection, and drives
 * its load, show and teardown. The setters must run before the first call that reaches
 * initAdapter, since their values are copied into the adapter only when it is created. Adapter
 * events pass through an internal listener, which ends the load attempt on terminal flags and then
 * forwards each event to the outer listener. load can arm a Timer whose TimeoutTask reports a
 * timeout through that same internal listener while loading is still true.
 */
package jp.obnotia.vamp.mediation;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.util.Logger;
import jp.obnotia.vamp.util.ParamBuilder;
import jp.obnotia.vamp.util.RetryCounter;

/**
 * Adapter actor's wrapper.
 */
public class VAMPMediation
    implements MediationAdapter
{
    /**
     * Context and the ad, URL, test and log settings below are copied into the adapter only when
     * initAdapter creates it, so setting them afterwards does not reach an existing adapter.
     */
    private Context context;

    private String adId;

    private String adUnitId;

    private String impressionUrl;

    private String startUrl;

    private String completeUrl;

    private boolean testMode = false;

    private boolean logEnabled = false;

    /**
     * Timeout in milliseconds for one load; any value of zero or less means load arms no timer.
     */
    private long timeoutMillis = -1;

    /**
     * Null until initAdapter instantiates className, and set back to null when load hits
     * NoClassDefFoundError, so the next call tries reflection again.
     */
    private BaseMediationAdapter adapter;

    private String className;

    /**
     * Taken from the adapter's getAdapterName when it is created; used as the network name in
     * events.
     */
    private String networkName;

    /**
     * Outer listener; the internal listener reads this field at each event, so replacing it
     * affects later events only.
     */
    MediationListener listener;

    /**
     * Created once by initAdapter and handed to the adapter; destroy clears it, so a later
     * initAdapter builds a new one.
     */
    private MediationListener internalListener;

    /**
     * Set from adapter.load. It is cleared by terminal events, and the timeout reports only
     * while it is true.
     */
    boolean loading = false;

    /**
     * Set by the first show and never reset here, so show reaches the adapter at most once per
     * instance.
     */
    private boolean started = false;

    private Timer timer = null;

    private TimeoutTask timeoutTask = null;

    public final void setListener(MediationListener listener) {
        this.listener = listener;
    }

    public final void setClassName(String className) {
        this.className = className;
    }

    public final boolean isLoading() {
        return this.loading;
    }

    /**
     * False both when the class can't be created and when the adapter says it is unavailable.
     */
    @Override
    public final boolean isClassAvailable() {
        initAdapter();

        if (this.adapter != null) {
            return this.adapter.isClassAvailable();
        }
        return false;
    }

    /**
     * Falls back to VAMP when no adapter could be created or the adapter reported an empty name.
     */
    @Override
    public final String getAdapterName() {
        initAdapter();

        if ((this.networkName != null) && (this.networkName.length() > 0)) {
            return this.networkName;
        } else {
            return "VAMP";
        }
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final void setAdId(String adId) {
        this.adId = adId;
    }

    public final void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public final void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public final void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }

    public final void setCompleteUrl(String completeUrl) {
        this.completeUrl = completeUrl;
    }

    public final void setTestMode(Boolean testMode) {
        this.testMode = testMode;
    }

    public final void setLogEnabled(Boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /**
     * Without an adapter only the SDK level is compared with VAMP's supported minimum, so this can
     * return true even when the adapter class is missing.
     */
    @Override
    public final boolean checkOSVersion() {
        initAdapter();

        if (this.adapter != null) {
            return this.adapter.checkOSVersion();
        } else if (Build.VERSION.SDK_INT >= VAMP.SupportedOSVersion()) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isReady() {
        initAdapter();

        if (this.adapter != null) {
            return this.adapter.isReady();
        } else {
            return false;
        }
    }

    /**
     * Unlike most methods here, needsInit and startInit don't call initAdapter: before the adapter
     * exists they return false or do nothing.
     */
    @Override
    public final boolean needsInit() {
        if (this.adapter != null) {
            return this.adapter.needsInit();
        } else {
            return false;
        }
    }

    @Override
    public final void startInit() {
        if (this.adapter != null) {
            this.adapter.startInit();
        }
    }

    /**
     * Returns whether the adapter accepted the load. Failures before the adapter's own load are
     * sent as event 262144, which the internal listener treats as terminal: code 1102 when the
     * class can't be created, 1103 when the adapter rejects the OS, and 1104 when load throws
     * NoClassDefFoundError.
     */
    @Override
    public final boolean load() {
        initAdapter();

        if (this.adapter == null) {
            if (this.internalListener != null) {
                this.internalListener.onEvent(262144, new VAMPAd(this.networkName,
                    1102, VAMPError.ADNETWORK_ERROR,
                    new ParamBuilder().addParam("Class init failed.")));
            }
            return false;
        }

        // Event 1 goes out before the OS check, so a 1103 failure follows it.
        if (this.internalListener != null) {
            this.internalListener.onEvent(1, new VAMPAd(this.networkName));
        }

        if (!adapter.checkOSVersion()) {
            this.internalListener.onEvent(262144, new VAMPAd(this.networkName,
                1103,
                VAMPError.ADNETWORK_ERROR,
                new ParamBuilder().addParam("Not supported OS.")));
            return false;
        }

        try {
            // A timer is armed only when none exists, so a repeat load during an armed timeout
            // keeps the first deadline. For example, timeoutMillis 5000 schedules one TimeoutTask
            // 5000 ms after this load.
            if (this.timer == null) {
                cancelTimers();
                if (this.timeoutMillis > 0) {
                    this.timer = RetryCounter.resetTimer(this.timer);
                    this.timeoutTask = new TimeoutTask(this, this.internalListener);
                    this.timer.schedule(this.timeoutTask, this.timeoutMillis);
                }
            }
            this.adapter.setPending(true);
            // loading mirrors the adapter's return value; a terminal event from the adapter or the
            // timeout clears it again.
            this.loading = this.adapter.load();
            return this.loading;
        } catch (NoClassDefFoundError ex) {
            // Dropping the adapter makes the next initAdapter try reflection again.
            this.adapter = null;
            this.internalListener.onEvent(262144, new VAMPAd(this.networkName,
                1104, VAMPError.ADNETWORK_ERROR,
                new ParamBuilder()
                .addParam(
                new StringBuilder().append("Mediation Error:").append(ex.getMessage()).toString())));
        }
        return false;
    }

    /**
     * The impression is sent and the adapter marked ended before its show runs.
     */
    @Override
    public final void show() {
        initAdapter();

        if ((this.adapter != null) && (!this.started)) {
            this.started = true;
            this.adapter.sendImpression();
            this.adapter.setEnded(true);
            this.adapter.show();
        }
    }

    /**
     * Cancels the timeout and resets the adapter's pending and ended flags before destroying it,
     * then detaches the listener so adapter events no longer reach either listener.
     */
    @Override
    public final void destroy() {
        cancelTimers();
        if (this.adapter != null) {
            this.adapter.setPending(false);
            this.adapter.setEnded(false);
            this.adapter.destroy();
            this.adapter.setListener(null);
        }
        this.internalListener = null;
        this.listener = null;
    }

    /**
     * Cancels the timeout and clears the adapter's pending state, but keeps the adapter and both
     * listeners, unlike destroy.
     */
    public final void stopAdapter() {
        cancelTimers();
        if (this.adapter != null) {
            this.adapter.clearPending();
        }
    }

    /**
     * Creates the adapter and copies the stored settings into it; if creation fails, adapter stays
     * null and each later call tries again. Whenever an adapter exists, the internal listener is
     * attached to it on every call.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void initAdapter() {
        if (this.adapter == null) {
            try {
                Class clazz = Class.forName(this.className);
                this.adapter = ((BaseMediationAdapter) clazz.newInstance());
                this.adapter.setContext(this.context);
                this.adapter.setAdId(this.adId);
                this.adapter.setAdUnitId(this.adUnitId);
                this.adapter.setImpressionUrl(this.impressionUrl);
                this.adapter.setStartUrl(this.startUrl);
                this.adapter.setCompleteUrl(this.completeUrl);
                this.adapter.setTestMode(this.testMode);
                this.adapter.setDebugMode(this.logEnabled);
                this.networkName = this.adapter.getAdapterName();
            } catch (InstantiationException ex) {
                // On a first failed creation networkName is still unset, so the warning names
                // VAMP.
                Logger.warn(new StringBuilder().append("not found ").append(
                        (this.networkName != null && this.networkName.length() > 0) ? this.networkName : "VAMP").append(
                        " classes.").toString());
            } catch (ClassNotFoundException ex) {
                Logger.warn(new StringBuilder().append("not found ").append(
                        (this.networkName != null && this.networkName.length() > 0) ? this.networkName : "VAMP").append(
                        " classes.").toString());
            } catch (IllegalAccessException ex) {
                Logger.warn(new StringBuilder().append("not found ").append(
                        (this.networkName != null && this.networkName.length() > 0) ? this.networkName : "VAMP").append(
                        " classes.").toString());
            } catch (ClassCastException ex) {
                Logger.warn(new StringBuilder().append("not found ").append(
                        (this.networkName != null && this.networkName.length() > 0) ? this.networkName : "VAMP").append(
                        " classes.").toString());
            } catch (NoClassDefFoundError ex) {
                Logger.warn(new StringBuilder().append("not found ").append(
                        (this.networkName != null && this.networkName.length() > 0) ? this.networkName : "VAMP").append(
                        " classes.").toString());
            } catch (Exception ex) {
                // Any other exception is only printed; if it was thrown after adapter was
                // assigned, that adapter is kept.
                ex.printStackTrace();
            }

        }

        if (this.adapter != null) {
            if (this.internalListener == null) {
                // The anonymous class reads the outer loading, listener and cancelTimers at event
                // time, not when it is created.
                this.internalListener = new MediationListener() {
                        @Override
                        public final void onEvent(int event, VAMPAd ad) {
                            // Events are bit flags. Any of these bits ends the current attempt:
                            // loading is cleared and the timeout cancelled before the event is
                            // forwarded.
                            if ((RetryCounter.hasFlag(event, 65536))
                                    || (RetryCounter.hasFlag(event, 16))
                                    || (RetryCounter.hasFlag(event, 262144))
                                    || (RetryCounter.hasFlag(event, 2))
                                    || (RetryCounter.hasFlag(event, 131072))) {
                                loading = false;
                                cancelTimers();
                            }

                            // With no outer listener set, events still update loading and the
                            // timers but go nowhere else.
                            if (listener != null) {
                                listener.onEvent(event, ad);
                            }
                        }
                    };
            }
            this.adapter.setListener(this.internalListener);
        }
    }

    /**
     * Takes effect at the next load that arms a timer.
     */
    public final void setTimeout(long pTimeout) {
        this.timeoutMillis = pTimeout;
    }

    /**
     * Called from terminal events, the timeout, destroy and stopAdapter. Timer.cancel stops the
     * timer's thread, so each armed load builds a new Timer.
     */
    final void cancelTimers() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
            this.timeoutTask = null;
        }
    }

    /**
     * Weak references let the mediation and listener be collected while the task waits on the
     * Timer thread.
     */
    static final class TimeoutTask extends TimerTask {
        WeakReference mediationRef;

        WeakReference listenerRef;
        /**
         * Built inside load, so it binds to the Looper of the thread that called load and the
         * timeout check runs there, not on the Timer thread.
         */
        private Handler handler = new Handler();

        TimeoutTask(VAMPMediation mediation, MediationListener listener) {
            this.mediationRef = new WeakReference(mediation);
            this.listenerRef = new WeakReference(listener);
        }

        @Override
        public final void run() {
            // The Timer thread only posts; loading and the listener are read on the handler's
            // thread.
            this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        VAMPMediation mediation = (VAMPMediation) mediationRef.get();
                        if (mediation == null) {
                            cancel();
                            return;
                        }

                        MediationListener listener = (MediationListener) listenerRef.get();

                        // Timeout is reported only while still marked loading. If the listener was
                        // collected, only the timers are cancelled.
                        if (mediation.isLoading()) {
                            Logger.debug(new StringBuilder().append("Mediation Error:")
                                        .append(mediation.getAdapterName()).append(
                                        " timeout.").toString());
                            if (listener != null) {
                                listener.onEvent(262144, new VAMPAd(mediation
                                        .getAdapterName(), 1100,
                                        VAMPError.MEDIATION_TIMEOUT));
                            }
                            // The event is 262144, so the internal listener has already cleared
                            // loading and the timers; this call also covers a collected listener.
                            mediation.cancelTimers();
                        }
                        // Cancels the task whether or not a timeout was reported.
                        TimeoutTask.this.cancel();
                    }
                });
        }
    }
}
