/*
 * Connects the Unity Ads SDK to the BaseMediationAdapter event model, reaching every SDK class and
 * method only through reflection. setAdUnitId takes the zone id from the ad unit JSON. startInit
 * or load then calls initializeSdk, which initializes the SDK with a dynamic-proxy listener and
 * starts a one-second Timer that polls the zone's placement state. Ready and failure are reported
 * either by that poll or by the proxy's callbacks, and dispatchEvent passes on only the first
 * event flagged 131072 or 262144 and stops the poll. show hands the SDK the same listener and sets
 * isShowing, which the finish callback requires.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.mediation.BaseMediationAdapter;
import jp.obnotia.vamp.util.Logger;
import jp.obnotia.vamp.util.ParamBuilder;
import jp.obnotia.vamp.util.RetryCounter;

public class UnityAdsMediation extends BaseMediationAdapter {
    /**
     * Turns the zone's placement state into at most one dispatch per task: READY, NO_FILL and
     * DISABLED each end the poll, while NOT_AVAILABLE and WAITING leave it scheduled for the next
     * tick.
     */
    private static class PlacementStateCheckTask extends TimerTask {
        private boolean cancelled;
        /**
         * Weak, so a pending timer does not keep the adapter reachable; once the referent is gone,
         * the task cancels itself on its next check.
         */
        private WeakReference mediationRef;

        /**
         * The no-argument Handler binds to the looper of the thread that builds the task
         * (initializeSdk's caller), so each state check runs on that thread and not on the Timer
         * thread; that thread must have a Looper or construction throws.
         */
        private Handler handler = new Handler();

        PlacementStateCheckTask(UnityAdsMediation mediation) {
            mediationRef = new WeakReference<UnityAdsMediation>(mediation);
        }

        @Override
        public void run() {
            if (cancelled) return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    final UnityAdsMediation mediation
                            = (UnityAdsMediation) mediationRef.get();
                    if (mediation == null) {
                        cancel();
                        return;
                    }
                    // getPlacementState returns an empty string when reflection fails, which
                    // matches no case below, so the poll just runs again on the next tick.
                    final String state = mediation.getPlacementState();
                    switch (state) {
                        case "READY":
                            Logger.debug(("[" + mediation.getAdapterName()
                                    + "] PlacementState:" + state + " catch."));
                            if (!mediation.isReadyNotified) {
                                if (!mediation.isShowing && !mediation.isReadyNotified) {
                                    mediation.isReadyNotified = true;
                                    mediation.dispatchEvent(131072, new VAMPAd(mediation.getAdapterName()));
                                }
                            }
                            // Polling stops here whether or not the ready event was sent above.
                            mediation.cancelPlacementCheck();
                            break;
                        case "NO_FILL":
                            Logger.debug(("[" + mediation.getAdapterName()
                                    + "] PlacementState:" + state + " catch."));
                            // NO_FILL becomes error 4007 NO_ADSTOCK and DISABLED becomes 4009
                            // ADNETWORK_ERROR, both sent as 262144, which dispatchEvent already
                            // treats as final; the cancel call after each one repeats that stop.
                            mediation.dispatchEvent(262144, new VAMPAd(mediation.getAdapterName()
                                    , 4007, VAMPError.NO_ADSTOCK
                                    , new ParamBuilder().addParam("PlacementState:NO_FILL")));
                            mediation.cancelPlacementCheck();
                            break;
                        case "DISABLED":
                            Logger.debug(("[" + mediation.getAdapterName()
                                    + "] PlacementState:" + state + " catch."));
                            mediation.dispatchEvent(262144, new VAMPAd(mediation.getAdapterName()
                                    , 4009, VAMPError.ADNETWORK_ERROR
                                    , new ParamBuilder().addParam("PlacementState:DISABLED")));
                            mediation.cancelPlacementCheck();
                            break;
                        // These states leave the task scheduled, so the next one-second tick
                        // checks again.
                        case "NOT_AVAILABLE":
                            Logger.debug(("[" + mediation.getAdapterName()
                                    + "] PlacementState:" + state + " catch and continue."));
                            break;
                        case "WAITING":
                            Logger.debug(("[" + mediation.getAdapterName()
                                    + "] PlacementState:" + state + " catch and continue."));
                            break;
                    }
                }
            });
        }

        @Override
        public boolean cancel() {
            // The flag is set first so a firing the Timer has already started returns at the top
            // of run without posting; super.cancel then stops future firings.
            cancelled = true;
            return super.cancel();
        }
    }

    /**
     * Set by show once the SDK's show call returns. The finish callback ignores results while it
     * is false, and ready notices are held back while it is true.
     */
    private boolean isShowing = false;
    /**
     * Set before any 131072 dispatch from the poll, the ready callback or load; the poll and the
     * ready callback skip their dispatch once it is true.
     */
    private boolean isReadyNotified = false;
    /**
     * Latched by dispatchEvent on the first ready-or-error event, and nothing in this class clears
     * it, so later such events from this instance are dropped.
     */
    private boolean isResultSent = false;
    /**
     * The Unity placement id from the "zone" key of the ad unit JSON; ready, start and finish
     * callbacks naming any other zone are ignored.
     */
    private String zoneId;

    /**
     * Both are non-null only while a poll runs. cancelPlacementCheck nulls both, and initializeSdk
     * starts a new poll only when timer is null.
     */
    private Timer timer = null;
    private PlacementStateCheckTask placementCheckTask = null;
    /**
     * Receives every IUnityAdsListener call through the proxy built in getListener and routes it
     * by method name; names with no case fall through to return null.
     */
    private class UnityAdsListenerHandler implements InvocationHandler {
        private UnityAdsMediation mediation = UnityAdsMediation.this;
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            final String methodName = method.getName();
            Logger.debug(String.format("%s called.", methodName));

            switch (methodName) {
                case "onUnityAdsReady":
                    final String zoneId = (String) args[0];
                    Logger.debug("[" + mediation.getAdapterName()
                            + "]" + methodName + " called by zone_id:" + zoneId
                            + "(myZone_id:" + mediation.zoneId + ")");
                    // Ready notices for other placements of the same game do nothing here.
                    if (zoneId.equals(mediation.zoneId)) {
                        // A ready callback counts only if UnityAds.isReady(zoneId) also agrees,
                        // checked through isReady.
                        if (mediation.isReady()) {
                            Logger.debug(("[" + mediation.getAdapterName()
                                    + "] PlacementState:READY catch."));
                            // Held back while an ad is showing or after any earlier ready notice
                            // from the poll, this callback or load.
                            if (!mediation.isShowing && !mediation.isReadyNotified) {
                                mediation.isReadyNotified = true;
                                mediation.dispatchEvent(131072, new VAMPAd(mediation.getAdapterName()));
                            }
                        } else {
                            Logger.debug(("[" + mediation.getAdapterName()
                                    + "]" + methodName + " already receiveAd called."));
                        }
                    }
                    break;
                case "onUnityAdsStart":
                    final String startZoneId = (String) args[0];
                    Logger.debug("[" + mediation.getAdapterName()
                            + "]" + methodName + " called by zone_id:" + startZoneId
                            + "(myZone_id:" + mediation.zoneId + ")");
                    if (startZoneId.equals(mediation.zoneId)) {
                        // startEnabled and completeEnabled act as one-shot latches. The first
                        // start or finish clears them, and later repeats return before
                        // dispatching.
                        if (!startEnabled) return null;
                        startEnabled = false;
                        mediation.dispatchEvent(65536, new VAMPAd(mediation.getAdapterName()));
                    }
                    break;
                case "onUnityAdsFinish":
                    final String finishZoneId = (String) args[0];
                    Logger.debug("[" + mediation.getAdapterName()
                            + "]" + methodName + " called by zone_id:" + finishZoneId
                            + "(myZone_id:" + mediation.zoneId + ")");
                    if (finishZoneId.equals(mediation.zoneId)) {
                        // args[1] is the SDK's finish state, and its toString name picks the
                        // event: COMPLETED sends 12, SKIPPED sends 24 with 4004 USER_CANCEL, and
                        // any other name, such as ERROR, sends 24 with 4005 ADNETWORK_ERROR.
                        String result = args[1].toString();
                        // A finish that arrives before show has run sends nothing.
                        if (mediation.isShowing) {
                            Logger.debug(String.format("unity ad finished %s", result));
                            if (!completeEnabled) return null;
                            completeEnabled = false;
                            if ("COMPLETED".equals(result)) {
                                mediation.dispatchEvent(12, new VAMPAd(mediation.getAdapterName()));
                            } else {
                                if ("SKIPPED".equals(result)) {
                                    mediation.dispatchEvent(24
                                            , new VAMPAd(mediation.getAdapterName()
                                                    , 4004, VAMPError.USER_CANCEL
                                                    , new ParamBuilder().addParam("FinishState:" + result)));
                                } else {
                                    mediation.dispatchEvent(24
                                            , new VAMPAd(mediation.getAdapterName()
                                                    , 4005, VAMPError.ADNETWORK_ERROR
                                                    , new ParamBuilder().addParam("FinishState:" + result)));
                                }
                            }
                        }
                    }
                    break;
                case "onUnityAdsError":
                    // args[0] is the SDK's error value and args[1] its message; both go into the
                    // error parameters.
                    String message = (String) args[1];
                    Object e = args[0];
                    int type = 262144;
                    // isEnded() from the base class selects event 16 in place of 262144.
                    if (isEnded()) {
                        type = 16;
                    }
                    mediation.dispatchEvent(type
                            , new VAMPAd(mediation.getAdapterName(), 4006, VAMPError.ADNETWORK_ERROR
                                    , new ParamBuilder().addParam("UnityAdsError:" + e.toString())
                                    .addParam("message:" + message)));
                    break;
            }
            return null;
        }
    }
    private Object listenerProxy;


    @Override
    public final boolean isClassAvailable() {
        // Returns true only when all three SDK classes the adapter reflects on can be loaded; any
        // one missing gives false.
        try {
            Class.forName("com.unity3d.ads.UnityAds");
            Class.forName("com.unity3d.ads.IUnityAdsListener");
            Class.forName("com.unity3d.ads.properties.ClientProperties");

        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    public final String getAdapterName() {
        return "UnityAds";
    }


    @Override
    public final void setAdUnitId(String adUnitId) {
        super.setAdUnitId(adUnitId);
        // RetryCounter.parseJson reads adUnitId as JSON, and optString gives a default instead of
        // throwing when "zone" is absent; for example {"zone":"video"} yields zoneId "video".
        JSONObject jsonAdId = RetryCounter.parseJson(this.adUnitId);
        zoneId = jsonAdId.optString("zone");
    }

    @Override
    public final boolean checkOSVersion() {
        // Requires API level 16 or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isReady() {
        try {
            // A game id mismatch or any reflection failure makes this return false.
            if (isGameIdMatching()) {
                Class unityAdsClass = Class.forName("com.unity3d.ads.UnityAds");
                Method method = unityAdsClass.getMethod("isReady", String.class);
                return (Boolean) method.invoke(null, zoneId);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logNotFound();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final boolean needsInit() {
        // Always true: this adapter initializes the SDK in startInit.
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void startInit() {
        try {
            // Initialization is skipped when the SDK already holds a different game id, and
            // failures are only logged.
            if (isGameIdMatching()) {
                initializeSdk();
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            logNotFound();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void dispatchEvent(int eventType, VAMPAd vampAd) {
        // Ready and error events end the placement polling and are delivered only once
        if (RetryCounter.hasFlag(eventType, 131072) || RetryCounter.hasFlag(eventType, 262144)) {
            cancelPlacementCheck();
            if (isResultSent) return;
            isResultSent = true;
        }
        super.dispatchEvent(eventType, vampAd);
    }

    private boolean initializeSdk()
            throws ClassNotFoundException
            , IllegalAccessException
            , NoSuchMethodException
            , InvocationTargetException {
        Class unityAdsClass = Class.forName("com.unity3d.ads.UnityAds");
        Method methodDebug = unityAdsClass.getMethod("setDebugMode", boolean.class);
        // The SDK's debug and test modes follow debugMode and testMode, as the log below records.
        methodDebug.invoke(null, debugMode);

        // Read before initialize is invoked, so it tells whether an earlier call had already
        // initialized the SDK.
        Method method = unityAdsClass.getMethod("isInitialized");
        boolean isInitialized = (Boolean) method.invoke(null);
        Logger.debug("first load");

        Class listenerClass = Class.forName("com.unity3d.ads.IUnityAdsListener");
        Method methodInitialize = unityAdsClass.getMethod("initialize"
                , Activity.class, String.class, listenerClass, boolean.class);
        // initialize is invoked on every pass, even when the SDK was already initialized, and
        // always with the cached proxy from getListener.
        methodInitialize.invoke(null, context, adId, getListener(), testMode);
        Logger.debug(getAdapterName() + " initialize called.(game_id:" + adId
                + " debugMode:" + debugMode
                + " testmode:" + testMode + ")");

        // Listener and client properties are set here only on first initialization. load and
        // show set them again themselves.
        if (!isInitialized) {
            registerListener();
            setClientProperties();
        }
        // A poll starts only when none is running, so repeated loads do not stack timers; a
        // leftover task is cancelled first.
        if (timer == null) {
            if (placementCheckTask != null) {
                placementCheckTask.cancel();
                placementCheckTask = null;
            }
            timer = RetryCounter.resetTimer(timer);
            placementCheckTask = new PlacementStateCheckTask(this);
            // The first check runs at once and then every 1000 ms, until a settled state or
            // cancelPlacementCheck stops it.
            timer.scheduleAtFixedRate(placementCheckTask, 0, 1000);
        }
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean load() {
        try {
            // A different game id already in the SDK fails the load with 4001 before any
            // initialization.
            if (!isGameIdMatching()) {
                dispatchEvent(262144, new VAMPAd(getAdapterName()
                        , 4001, VAMPError.ADNETWORK_ERROR
                        , new ParamBuilder().addParam("A different GameId has been set.")));
                return false;
            } else {
                // Already ready: the listener and Activity are bound again, isReadyNotified is
                // set, and the event is posted so it arrives after load returns true.
                if (isReady()) {
                    registerListener();
                    setClientProperties();
                    isReadyNotified = true;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchEvent(131072, new VAMPAd(getAdapterName()));
                        }
                    });
                } else {
                    // Not ready yet: initializeSdk starts the poll, and the outcome arrives later
                    // from the poll or the ready callback.
                    initializeSdk();
                }
                return true;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException
                | IllegalAccessException e) {
            logNotFound();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught above; it reports 4002.
        dispatchEvent(262144, new VAMPAd(getAdapterName(), 4002
                , VAMPError.ADNETWORK_ERROR, new ParamBuilder().addParam("load process error.")));
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void show() {
        try {
            Class unityAdsClass = Class.forName("com.unity3d.ads.UnityAds");
            // The ad is shown only when isReady is true; otherwise control falls through to the
            // 4003 error below.
            if (isReady()) {
                // The listener and Activity are set again just before show, so callbacks go to
                // this adapter and the ad uses the current context.
                registerListener();
                setClientProperties();
                Method show = unityAdsClass.getMethod("show", Activity.class, String.class);
                show.invoke(null, context, zoneId);
                // Set only after the SDK call returns; if show throws, isShowing keeps its old
                // value and the 4003 path runs.
                isShowing = true;
                return;
            }
        } catch (ClassNotFoundException | InvocationTargetException
                | NoSuchMethodException | IllegalAccessException e) {
            logNotFound();
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }
        dispatchEvent(262144, new VAMPAd(getAdapterName(), 4003
                , VAMPError.ADNETWORK_ERROR, new ParamBuilder().addParam("start process error.")));
    }

    @Override
    public final void destroy() {
        // Only the placement poll is stopped; nothing is called on the SDK.
        cancelPlacementCheck();
    }

    @Override
    public final void clearPending() {
        super.clearPending();
        cancelPlacementCheck();
    }

    private boolean isGameIdMatching()
            throws ClassNotFoundException
            , IllegalAccessException
            , NoSuchMethodException
            , InvocationTargetException {

        // Reads the game id the SDK holds now. A null or unset id counts as a match so the first
        // initialize can go ahead; otherwise it must equal adId, e.g. adId "1234" against "1234"
        // gives true, and against "5678" it logs and gives false.
        Class clientPropertiesClass = Class.forName("com.unity3d.ads.properties.ClientProperties");

        final Method methodGetGameId = clientPropertiesClass.getMethod("getGameId");
        String setGameId = (String) methodGetGameId.invoke(null);
        if (setGameId != null && setGameId.length() > 0) {
            if (setGameId.equals(adId)) {
                return true;
            }
            Logger.debug("[" + getAdapterName() + "] game_id is different.(mine:"
                    + adId + ", res:" + setGameId + ")");
            return false;
        }
        return true;
    }

    private void setClientProperties()
            throws ClassNotFoundException
            , IllegalAccessException
            , NoSuchMethodException
            , InvocationTargetException {
        final Class clientPropertiesClass
                = Class.forName("com.unity3d.ads.properties.ClientProperties");
        final Method methodSetActivity
                = clientPropertiesClass.getMethod("setActivity", Activity.class);
        // The same context object is passed both as the Activity and as the application Context.
        methodSetActivity.invoke(null, context);

        final Class[] paramClassAC = {Context.class};
        final Method methodSetAppContext = clientPropertiesClass.getMethod("setApplicationContext", paramClassAC);
        methodSetAppContext.invoke(null, context);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Object getListener() {
        // Built lazily and cached, so initialize and setListener receive the same proxy; a failed
        // build leaves it null and is tried again on the next call.
        if (listenerProxy == null) {
            try {
                Class listenerClass = Class.forName("com.unity3d.ads.IUnityAdsListener");
                listenerProxy = newProxy(listenerClass, new UnityAdsListenerHandler());
            } catch (ClassNotFoundException e) {
                logNotFound();
            } catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
        return listenerProxy;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void registerListener() {
        try {
            Class unityAdsClass = Class.forName("com.unity3d.ads.UnityAds");
            Class listenerClass = Class.forName("com.unity3d.ads.IUnityAdsListener");
            Method methodSetListener = unityAdsClass.getMethod("setListener", listenerClass);
            // Hands the SDK this adapter's cached proxy as its listener.
            methodSetListener.invoke(null, getListener());
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            logNotFound();
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }
    }

    private void cancelPlacementCheck() {
        // Each field is checked before use and then nulled, so repeated calls do nothing further.
        if (placementCheckTask != null) {
            placementCheckTask.cancel();
            placementCheckTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getPlacementState() {
        try {
            Class unityAdsClass = Class.forName("com.unity3d.ads.UnityAds");
            Method getPlacementState
                    = unityAdsClass.getMethod("getPlacementState", String.class);
            // toString turns the returned state into the name the poll's switch compares, such as
            // READY.
            return getPlacementState.invoke(null, zoneId).toString();
        } catch (ClassNotFoundException | InvocationTargetException
                | NoSuchMethodException | IllegalAccessException e) {
            logNotFound();
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }
        // Every failure path ends here, and the poll's switch has no case for this value, so
        // polling continues.
        return "";
    }
}
