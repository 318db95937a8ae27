/*
 * Runs the load-and-show cycle for one ad placement on an Activity. load checks the state and
 * waits for the advertising id. It then uses the handler to start an AdRequestTask, whose
 * LoadCallback stores mediationResponse and calls initializeAdnw or startMediation. startMediation
 * builds one VAMPMediation per item and loads them one at a time. Their events come back through
 * MediationListenerImpl into dispatchEvent, which moves the int loadState and arms a 55-minute
 * expiry timer. show posts ShowAdRunnable, which calls showMediation; reset tears down mediations
 * and timers and returns loadState to IDLE.
 */
package jp.obnotia.vamp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import jp.obnotia.vamp.mediation.MediationListener;
import jp.obnotia.vamp.mediation.VAMPMediation;
import jp.obnotia.vamp.util.AdRequestTask;
import jp.obnotia.vamp.util.AdvertisingIdUtils;
import jp.obnotia.vamp.util.Logger;
import jp.obnotia.vamp.util.NetworkType;
import jp.obnotia.vamp.util.ParamBuilder;
import jp.obnotia.vamp.util.RetryCounter;

final class AdController {
    private static Double cachedValueA = null;
    private static Double cachedValueB = null;
    
    RequestParams adConfig;
    Activity activity;
    private VAMPEventListener eventListener;
    /**
     * Only ever assigned Defaults.INITIAL in this class, so the Play services check in
     * loadOnMainThread turns on AdvertisingIdUtils.isAvailable alone.
     */
    private int playServicesState;
    /**
     * Holds one of the LoadState constants. ERROR is set only by the constructor and lasts until
     * reset writes IDLE. load moves IDLE to LOADING, dispatchEvent and startMediation move it on
     * to LOADED or READY, and show moves it to SHOWING.
     */
    int loadState;
    /**
     * Raw list of VAMPMediation for the current cycle, null between cycles; mediationIndex is the
     * position of the next one tryNextMediation will load.
     */
    ArrayList mediations = null;
    int mediationIndex;
    private Handler handler;
    private AdRequestTask loadTask = null;
    /**
     * Parsed server reply, set by LoadCallback before initializeAdnw or startMediation reads it.
     */
    AdList mediationResponse;
    
    Timer initTimer = null;
    /**
     * Period in milliseconds between MediationInitTask runs; initialize overwrites the 10-second
     * default.
     */
    long initInterval = 10 * 1000;
    VAMP.VAMPInitializeState initializeState = VAMP.VAMPInitializeState.AUTO;
    
    /**
     * Per-network timeout in milliseconds handed to each mediation; startMediation recomputes it
     * from VAMP.getMediationTimeout seconds.
     */
    long mediationTimeout = 15 * 1000;
    /**
     * Armed by dispatchEvent on a flag-2 event when none is set, and cancelled by cancelTimers, so
     * it fires only if a cycle stays open 55 minutes after that event.
     */
    private Timer timeoutTimer = null;
    private TimeoutTask timeoutTask = null;
    
    public AdController(Activity activity) {
        playServicesState = Defaults.INITIAL;
        
        loadState = LoadState.IDLE;
        mediationIndex = 0;
        // The no-argument Handler binds to the Looper of the thread running the constructor;
        // loadOnMainThread and the event 2 posted by dispatchEvent run there.
        handler = new Handler();
        
        this.activity = activity;
        adConfig = new RequestParams(this.activity);
        loadState = LoadState.IDLE;
        
        // Either missing permission leaves loadState at ERROR, so every later validateState call
        // fails with code 1000 until a reset writes IDLE.
        boolean hasPermission = activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) ==
            PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            loadState = LoadState.ERROR;
        }
        hasPermission = activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
            PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            loadState = LoadState.ERROR;
        }
        
        // Started here so that load can later test AdvertisingIdUtils.isFinished and either go on
        // at once or wait for it.
        AdvertisingIdUtils.initialize(this.activity);
    }
    
    public final void setEventListener(VAMPEventListener listener) {
        eventListener = listener;
    }
    
    /**
     * Both LOADED and READY count, the same two states show accepts.
     */
    public final boolean isReady() {
        if (loadState == LoadState.READY || loadState == LoadState.LOADED) {
            return true;
        }
        
        return false;
    }
    
    /**
     * A finishing previous activity is torn down before the new one replaces it. adConfig holds
     * its own context field, so it is updated too.
     */
    public final void setActivity(Activity activity) {
        if (this.activity != null && this.activity.isFinishing()) {
            reset();
        }
        this.activity = activity;
        this.adConfig.context = activity;
    }
    
    public final void setPlacementId(String placementId) {
        this.adConfig.placementId = placementId;
    }
    
    /**
     * Each failure is reported as event 16 with its own code, from 1000 to 1003. The activity is
     * checked (1002) before the network (1001), whose check needs it. A finishing activity also
     * tears down the current mediation cycle.
     */
    private boolean validateState() {
        if (loadState == LoadState.ERROR) {
            dispatchEvent(16, new VAMPAd("VAMP", 1000,
                VAMPError.SETTING_ERROR, (new ParamBuilder()).
                    addParam("Permission missing in manifest.")));
            
            return false;
        }
        if (activity == null) {
            Logger.warn("vamp must have activity instance.");
            dispatchEvent(16, new VAMPAd("VAMP", 1002,
                    VAMPError.UNKNOWN, (new ParamBuilder()).
                    addParam("vamp must have activity instance.")));
            return false;
        }
        ConnectivityManager connManager = (ConnectivityManager)activity
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the next line treats
        // as disconnected.
        NetworkInfo info = connManager.getActiveNetworkInfo();
        boolean isConnected = info != null && info.isConnected();
        if (!isConnected) {
            Logger.warn("Need network connect");
            dispatchEvent(16, new VAMPAd("VAMP", 1001,
                    VAMPError.NEED_CONNECTION));
            return false;
        }
        
        if (activity.isFinishing()) {
            Logger.warn("Parent activity of VAMP have finished.");
            dispatchEvent(16, new VAMPAd("VAMP", 1003,
                VAMPError.UNKNOWN, (new ParamBuilder()).
                addParam("Parent activity of VAMP have finished.")));
            // finishMediation resets, so loadState returns to IDLE and a later load can start
            // over.
            finishMediation();
            return false;
        }
        
        return true;
    }
    
    public final void initialize(VAMP.VAMPInitializeState state, int seconds) {
        initializeState = state;
        // The long literal makes the multiplication 64-bit; for example 30 seconds gives 30000 ms.
        initInterval = seconds * 1000L;
        // Passing true makes LoadCallback call initializeAdnw instead of startMediation, and makes
        // loadRequest pass true to buildParams.
        load(true);
    }
    
    public final void load(final boolean isInitialize) {
        if (!validateState()) {
            return;
        } else {
            // Only IDLE starts a request. Setting LOADING before the advertising id wait means a
            // second call during the wait just logs a warning.
            if (loadState == LoadState.IDLE) {
                loadState = LoadState.LOADING;
                if (AdvertisingIdUtils.isFinished()) {
                    loadOnMainThread(isInitialize);
                } else {
                    AdvertisingIdUtils.Callback callback = new AdvertisingIdUtils.Callback() {
                        @Override
                        public void onFinished() {
                            loadOnMainThread(isInitialize);
                        }
                    };
                    // Both branches reach loadRequest through the handler post, so it runs on the
                    // handler's thread either way.
                    AdvertisingIdUtils.waitForInit(callback);
                }
            } else {
                Logger.warn("Loading has already been called.");
            }
        }
    }
    
    private void loadOnMainThread(final boolean isInitialize) {
        handler.post(new Runnable(){
            @Override
            public void run() {
                // Error 1004 goes out as event 16, which dispatchEvent answers by putting
                // loadState back to IDLE, so load can be called again.
                if (!AdvertisingIdUtils.isAvailable() && playServicesState == Defaults.INITIAL) {
                    Logger.warn("Please get the Google Play services SDK to show ads.");
                    dispatchEvent(16, new VAMPAd("VAMP", 1004,
                        VAMPError.SETTING_ERROR, (new ParamBuilder()).
                        addParam("Please get the Google Play services SDK to show ads.")));
                } else {
                    loadRequest(AdController.this, isInitialize);
                }
            }
        });
    }
    
    /**
     * Returns false only when a load is open (LOADING or LOADED) and no mediation remains; any
     * other state returns true, so callers report nothing. With 3 mediations, successive calls
     * load indexes 0, 1 and 2, and the fourth returns false.
     */
    final boolean tryNextMediation() {
        if (loadState == LoadState.LOADING || loadState == LoadState.LOADED) {
            if (mediations != null && mediationIndex < mediations.size()) {
                VAMPMediation mediation = (VAMPMediation) mediations.get(mediationIndex++);
                mediation.load();
                
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
    
    private void finishMediation() {
        reset();
        Logger.debug("VAMP is finish mediation.");
    }
    
    public final boolean show() {
        if (!validateState()) {
            return false;
        }
        // SHOWING is set before the post, so ShowAdRunnable, running later, can tell whether
        // something moved the state in between.
        if (loadState == LoadState.READY || loadState == LoadState.LOADED) {
            loadState = LoadState.SHOWING;
            // Posting to the decor view defers the show to the UI thread's queue, where
            // ShowAdRunnable checks the window token.
            activity.getWindow().getDecorView().post(new ShowAdRunnable(this));
            return true;
        } else {
            Logger.warn("not load ready.");
        }
        
        return false;
    }
    
    /**
     * Only stops each adapter; the list and its objects stay. clearMediations, by contrast,
     * destroys them, empties and nulls the list and cancels the expiry timer.
     */
    private void stopMediations() {
        if (mediations != null) {
            Iterator i = mediations.iterator();

            while(i.hasNext()) {
                VAMPMediation mediation = (VAMPMediation)i.next();
                mediation.stopAdapter();
            }
        }
    }
    
    final void clearMediations() {
        if (mediations != null) {
            Iterator iterator = mediations.iterator();

            while(iterator.hasNext()) {
                VAMPMediation mediation = (VAMPMediation)iterator.next();
                mediation.destroy();
            }

            mediations.clear();
            mediations = null;
        }
        
        cancelTimers();
    }
    
    /**
     * Adapters are stopped before they are destroyed, and cancelling initTimer ends further
     * MediationInitTask runs. With no mediations or timers left, a repeated call only sets IDLE.
     */
    public final void reset() {
        loadState = LoadState.IDLE;
        if (initTimer != null) {
            initTimer.cancel();
            initTimer = null;
        }
        stopMediations();
        Logger.debug("VAMP is clear loaded.");
        clearMediations();
    }
    
    /**
     * The first ready mediation in list order wins. stopMediations runs over all of them, the
     * chosen one included, and the expiry timer is cancelled before its show call. If none is
     * ready, code 1014 goes out as event 16.
     */
    public final void showMediation() {
        if (mediations != null) {

            Iterator i = mediations.iterator();
            while(i.hasNext()) {
                VAMPMediation mediation = (VAMPMediation)i.next();
                if (mediation.isReady()) {
                    stopMediations();
                    cancelTimers();
                    mediation.show();
                    return;
                }
            }
        }
        
        dispatchEvent(16, new VAMPAd("VAMP", 
            1014, VAMPError.UNKNOWN, (new ParamBuilder()).
            addParam("show failed.")));
    }
    
    /**
     * Every event passes here, whether it comes from mediations, the request callback, timers or
     * this class. eventType is tested against several flags with RetryCounter.hasFlag. The state
     * changes come before the listener call, so the listener sees the new loadState.
     */
    public final void dispatchEvent(int eventType, VAMPAd ad) {
        // With the activity finishing, the event is dropped: the cycle is reset and the listener
        // is not called.
        if (activity != null && activity.isFinishing()) {
            reset();
        } else {
            boolean ready = false;
            // Flag 131072 moves LOADING or LOADED to READY. ready records that it came straight
            // from LOADING, in which case an event 2 is posted below so the listener still gets
            // one.
            if (RetryCounter.hasFlag(eventType, 131072)) {
                if (loadState == LoadState.LOADING || loadState == LoadState.LOADED) {
                    ready = loadState == LoadState.LOADING;
                    loadState = LoadState.READY;
                }
            }

            // Flag 16 returns to IDLE from any state; flag 8 below only ends SHOWING.
            if (RetryCounter.hasFlag(eventType, 16)) {
                loadState = LoadState.IDLE;
            }

            if (RetryCounter.hasFlag(eventType, 8)) {
                if (loadState == LoadState.SHOWING) {
                    loadState = LoadState.IDLE;
                }
            }

            if (eventListener != null) {
                eventListener.onEvent(eventType, adConfig.placementId, ad);
            }

            // Flag 2 moves LOADING to LOADED and arms the expiry timer only when none is set, so
            // later flag-2 events do not push the deadline back. 55 * 60 * 1000 is 3,300,000 ms,
            // after which TimeoutTask sends flag 32 with code 1013.
            if (RetryCounter.hasFlag(eventType, 2)) {
                if (loadState == LoadState.LOADING) {
                    loadState = LoadState.LOADED;
                }
                
                if (timeoutTimer == null) {
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                        timeoutTask = null;
                    }
                    
                    timeoutTimer = RetryCounter.resetTimer(timeoutTimer);
                    timeoutTask = new TimeoutTask(AdController.this);
                    timeoutTimer.schedule(timeoutTask, 55 * 60 * 1000);
                }
            }
            
            // The posted event re-enters dispatchEvent later with loadState already READY, so its
            // flag-2 branch leaves the state alone and arms the timer only if none is set.
            if (ready) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchEvent(2, new VAMPAd(ad.getAdName()));
                    }
                });
            }
            
            // Flag 32 or flag 8 ends the cycle through finishMediation; the 262144 branch runs
            // only when neither is present.
            if (RetryCounter.hasFlag(eventType, 32)) {
                finishMediation();
            } else {
                if (RetryCounter.hasFlag(eventType, 8)) {
                    finishMediation();
                } else {
                    // Flag 262144 is acted on only while a load is open.
                    if (RetryCounter.hasFlag(eventType, 262144) &&
                        (loadState == LoadState.LOADING || loadState == LoadState.LOADED)) {
                        // A MEDIATION_TIMEOUT while LOADED stops every adapter and reloads the
                        // first one still ready, then returns at once. If none is ready, it
                        // reports code 1015 under flag 32 and finishes. While LOADING, it reports
                        // 1012 under flag 16.
                        if (ad.getError() == VAMPError.MEDIATION_TIMEOUT) {
                            if (loadState == LoadState.LOADED) {
                                stopMediations();
                                
                                if (mediations != null) {
                                    Iterator iterator = mediations.iterator();

                                    while(iterator.hasNext()) {
                                        VAMPMediation mediation = (VAMPMediation)iterator.next();
                                        if (mediation.isReady()) {
                                            mediation.load();
                                            return;
                                        }
                                    }
                                }

                                dispatchEvent(32, new VAMPAd("VAMP", 
                                    1015, VAMPError.AD_EXPIRING));
                                finishMediation();
                            } else {
                                if (loadState == LoadState.LOADING) {
                                    dispatchEvent(16, new VAMPAd("VAMP", 
                                        1012, VAMPError.MEDIATION_TIMEOUT));
                                    finishMediation();
                                }
                            }
                        } else {
                            // Any other error moves on to the next mediation; once
                            // tryNextMediation returns false, the listener gets code 1009 and the
                            // cycle ends.
                            boolean isLeft = tryNextMediation();
                            if (!isLeft) {
                                dispatchEvent(16, new VAMPAd("VAMP", 
                                    1009, VAMPError.NO_ADSTOCK, (new ParamBuilder()).
                                    addParam("Failed to all adnetwork.")));
                                finishMediation();
                            }
                        }
                    }
                }
            }
        }
    }
    
    private void cancelTimers() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }
    
    /**
     * A task still RUNNING is cancelled with interruption and dropped before the new one is built.
     */
    static void loadRequest(final AdController controller, boolean isInitialize) {
        Logger.debug("Start loadRequest.");
        if (controller.loadTask != null && controller.loadTask.getStatus() == 
            AsyncTask.Status.RUNNING) {
            controller.loadTask.cancel(true);
            controller.loadTask = null;
        }
        
        // Initialization or test mode makes buildParams build its debug form, and the query it
        // returns is appended directly to the server address.
        boolean isDebug = isInitialize || VAMP.isTestMode();
        // The ad server's address; the system property vamp.adserver points it elsewhere.
        String adServer = System.getProperty("vamp.adserver", "https://adserver.example/adsv/v1");
        controller.loadTask = new AdRequestTask(adServer + 
            controller.adConfig.buildParams(isDebug), new LoadCallback(controller, isInitialize));
        RetryCounter.executeTask(controller.loadTask, new String[0]);
        cachedValueA = null;
        cachedValueB = null;
    }
    
    /**
     * The timer runs MediationInitTask at once and then every initInterval ms until the task
     * cancels itself or reset cancels initTimer. The task keeps the mediationResponse in place at
     * scheduling time.
     */
    static void initializeAdnw(final AdController controller) {
        Logger.debug(new StringBuilder("initialize adnw. (state:")
            .append(controller.initializeState.toString())
            .append(", duration:")
            .append(controller.initInterval)
            .append("msec)")
            .toString());
        controller.initTimer = RetryCounter.resetTimer(controller.initTimer);
        controller.initTimer.scheduleAtFixedRate(new MediationInitTask(
            controller.activity, controller.mediationResponse, controller.initializeState),
            0, controller.initInterval);
    }
    
    /**
     * Any earlier cycle's mediations and timers are cleared first, and mediationIndex restarts at
     * 0. Each item becomes a configured VAMPMediation, but only those whose adapter class is
     * available enter mediations, so its indexes can differ from the item list's. The weight and
     * readiness strings are only logged.
     */
    static void startMediation(final AdController controller) {
        String readyAdName = null;
        boolean skipReadyCheck = false;
        
        controller.clearMediations();
        Logger.debug("VAMP is start mediation.");
        ArrayList list = controller.mediationResponse.getItems();
        
        controller.mediationIndex = 0;
        // VAMP.getMediationTimeout is in seconds; for example 15 gives 15000 ms for each
        // mediation.
        controller.mediationTimeout = VAMP.getMediationTimeout() * 1000;
        
        // One listener is shared by every mediation of this cycle, so all their events reach this
        // controller's dispatchEvent.
        final MediationListener listener = controller.new MediationListenerImpl();
        StringBuffer weightBuf = new StringBuffer();
        StringBuffer readyBuf = new StringBuffer();
        weightBuf.append("weight(");
        readyBuf.append("isReadyAd(");
        
        for (int i = 0; i < list.size(); i++) {
            final MediationItem item = (MediationItem) list.get(i);
            
            VAMPMediation mediation = new VAMPMediation();
            mediation.setContext(controller.activity);
            mediation.setClassName(item.getAdnwClass());
            mediation.setImpressionUrl(item.getImageUrl());
            mediation.setStartUrl(item.getStartUrl());
            mediation.setCompleteUrl(item.getCompleteUrl());
            
            if (item.hasVastXml()) {
                mediation.setAdId(item.getLocationId());
                mediation.setAdUnitId(item.getVastXml());
                // skipReadyCheck is decided by the first item alone. When that item carries VAST XML
                // and its class is available, the ready check below is skipped for every item and no
                // early LOADED event is sent.
                if (i == 0) {
                    skipReadyCheck = mediation.isClassAvailable();
                }
            } else {
                mediation.setAdId(item.getAdId());
                mediation.setAdUnitId(item.getParam());
            }
            
            mediation.setTimeout(controller.mediationTimeout);
            mediation.setTestMode(VAMP.isTestMode());
            mediation.setLogEnabled(VAMP.isDebugMode());
            mediation.setListener(listener);
            mediation.initAdapter();
            
            if (controller.mediations == null) {
                controller.mediations = new ArrayList();
            }

            if (i > 0) {
                weightBuf.append(", ");
            }
            
            weightBuf.append(mediation.getAdapterName());
            weightBuf.append(":");
            weightBuf.append(item.getWeight());
            if (mediation.isClassAvailable()) {
                if (!skipReadyCheck) {
                    // Comma placement counts the mediations already added, which holds only
                    // available classes.
                    if (controller.mediations.size() > 0) {
                        readyBuf.append(", ");
                    }

                    readyBuf.append(mediation.getAdapterName());
                    readyBuf.append(":");
                    
                    if (mediation.isReady()) {
                        readyBuf.append("true");
                        // Only the first ready adapter's name is kept.
                        if (readyAdName == null) {
                            readyAdName = mediation.getAdapterName();
                        }
                    } else {
                        readyBuf.append("false");
                    }
                }

                controller.mediations.add(mediation);
            } else {
                Logger.warn(new StringBuilder("not found ").
                append(mediation.getAdapterName()).
                append(" classes.").
                toString());
            }
        }
        
        readyBuf.append(")");
        weightBuf.append(")");
        Logger.debug(weightBuf.toString());
        if (!skipReadyCheck) {
            Logger.debug(readyBuf.toString());
        }
        
        // When some adapter is already ready, loadState jumps to LOADED and event 2 reaches the
        // listener before any load starts; its flag-2 branch also arms the expiry timer.
        if (readyAdName != null) {
            controller.loadState = LoadState.LOADED;
            controller.dispatchEvent(2, new VAMPAd(readyAdName));
        }
        
        // The first mediation is loaded here, and later ones are loaded by dispatchEvent as
        // earlier ones fail. If no adapter class was found, mediations stays null and code 1011 is
        // reported under flag 16.
        boolean isLeft = controller.tryNextMediation();
        if (!isLeft) {
            controller.dispatchEvent(16, new VAMPAd("VAMP", 
                1011, VAMPError.NO_ADSTOCK, (new ParamBuilder()).
                addParam("startMediation failed.")));
        }
        
    }
    
    /**
     * Timer runs this on its own thread, so the work is posted to a Handler made when the task was
     * built. The WeakReference keeps a pending timer from holding the controller alive. The cancel
     * calls inside the Runnable are the enclosing TimerTask's.
     */
    static final class TimeoutTask extends TimerTask {
        private Handler handler = new Handler();
        WeakReference controllerRef;
        
        TimeoutTask(AdController controller) {
            controllerRef = new WeakReference(controller);
        }
        
        @Override
        public final void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AdController controller = (AdController)controllerRef.get();
                    if (controller == null) {
                        cancel();
                    } else {
                        Logger.debug("Expired timeout.");
                        controller.dispatchEvent(32, new VAMPAd("VAMP", 
                            1013, VAMPError.AD_EXPIRING));
                        cancel();
                    }
                }
            });
        }
    }
    
    /**
     * A null window token means the decor view is not attached to a window, which is reported as
     * code 1010 under flag 16. If loadState has left SHOWING before this runs, as after a reset,
     * it only logs.
     */
    static final class ShowAdRunnable implements Runnable {
        private WeakReference controllerRef;
        
        public ShowAdRunnable(AdController controller) {
            controllerRef = new WeakReference(controller);
        }
        
        @Override
        public final void run() {
            AdController controller = (AdController) controllerRef.get();
            if (controller != null) {
                View decorView = controller.activity.getWindow().getDecorView();
                if (decorView.getWindowToken() != null) {
                    if (controller.loadState == LoadState.SHOWING) {
                        controller.showMediation();
                        return;
                    }
                    Logger.debug("Ad is not loaded yet.");
                    return;
                }
                Logger.warn("Failed to open the interstitial window.");
                controller.dispatchEvent(16, new VAMPAd("VAMP", 1010, VAMPError.SERVER_ERROR,
                    (new ParamBuilder()).addParam("Failed to open the interstitial window.")));
            }
        }
    }
    
    /**
     * Plain int codes for loadState; IDLE is the only state load starts a request from.
     */
    static final class LoadState {
        public static final int IDLE = 1;
        public static final int LOADING = 2;
        public static final int LOADED = 3;
        public static final int READY = 4;
        public static final int SHOWING = 5;
        public static final int ERROR = 6;
        
        private static final int[] allStates = new int[] {IDLE, LOADING, LOADED, READY, SHOWING, ERROR};
    }
    
    /**
     * Routes every mediation callback into the creating controller's dispatchEvent, so adapters
     * drive the same state machine as the rest of the class.
     */
    final class MediationListenerImpl implements MediationListener {
        private AdController controller;
        
        private MediationListenerImpl() {
            controller = AdController.this;
        }
        
        @Override
        public void onEvent(int eventType, VAMPAd ad) {
            controller.dispatchEvent(eventType, ad);
        }
    }
    
    /**
     * Initializes ad network adapters for a load(true). On each timer tick it posts to its Handler
     * and rebuilds a VAMPMediation for items from mediationIndex on. It skips those that need no
     * init and starts init on the first that does.
     */
    static final class MediationInitTask extends TimerTask {
        private int mediationIndex;

        private VAMP.VAMPInitializeState initializeState;
        private WeakReference activityRef;
        private AdList mediationResponse;
        private Handler handler = new Handler();
        
        MediationInitTask(Activity activity, AdList adList, VAMP.VAMPInitializeState state) {
            activityRef = new WeakReference(activity);
            mediationResponse = adList;
            initializeState = state;
            // AUTO is resolved once, at construction: Wi-Fi gives ALL, while any other network, or
            // none, gives WEIGHT.
            if (initializeState == VAMP.VAMPInitializeState.AUTO) {
                ConnectivityManager connManager = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connManager.getActiveNetworkInfo();
                int networkType = info != null && info.isConnected()
                    ? (info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.OTHER)
                    : NetworkType.NONE;
                if (networkType == NetworkType.WIFI) {
                    initializeState = VAMP.VAMPInitializeState.ALL;
                } else {
                    initializeState = VAMP.VAMPInitializeState.WEIGHT;
                }
            }
            
            mediationIndex = 0;
        }
        
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = (Activity) activityRef.get();
                    // A collected activity or a missing response stops the task for good.
                    if(mediationResponse == null || activity == null) {
                        cancel();
                    } else {
                        ArrayList items = mediationResponse.getItems();
                        // In WEIGHT mode, the items are sorted highest weight first in place,
                        // which reorders the AdList that startMediation also reads. Since this
                        // mode cancels after the first init, only the heaviest network needing
                        // init is started.
                        if (initializeState == VAMP.VAMPInitializeState.WEIGHT) {
                            Collections.sort(items, new Comparator() {
                                @Override
                                public int compare(Object item, Object anotherItem) {
                                    MediationItem itemA = (MediationItem)item;
                                    MediationItem itemB = (MediationItem)anotherItem;
                                    return itemA.getWeight() > itemB.getWeight() ? -1 : 1;
                                }
                            });
                        }
                        // mediationIndex, not i, selects the item and survives across ticks, so
                        // each tick resumes after the last network handled. With 3 items in ALL
                        // mode where items 0 and 2 need init: tick one inits item 0, tick two
                        // skips item 1 and inits item 2, and tick three finds nothing and cancels.
                        for (int i = mediationIndex; i < items.size(); i++) {
                            MediationItem mdItem = (MediationItem) items.get(mediationIndex);
                            VAMPMediation mediation = new VAMPMediation();
                            mediation.setContext(activity);
                            mediation.setClassName(mdItem.getAdnwClass());
                            if (mdItem.hasVastXml()) {
                                mediation.setAdId(mdItem.getLocationId());
                                mediation.setAdUnitId(mdItem.getVastXml());
                            } else {
                                mediation.setAdId(mdItem.getAdId());
                                mediation.setAdUnitId(mdItem.getParam());
                            }
                            mediation.setTestMode(VAMP.isTestMode());
                            mediation.setLogEnabled(VAMP.isDebugMode());
                            mediation.initAdapter();
                            mediationIndex++;
                            if (mediation.needsInit()) { //初期化未完了->初期化
                                Logger.debug((new StringBuilder()).append("[").append(mediation.getAdapterName()).append("] initialize start.").toString());
                                mediation.startInit();
                                // in ALL mode the task keeps running and initializes one network per tick
                                if (initializeState != VAMP.VAMPInitializeState.ALL) {
                                    cancel();
                                }
                                return;
                            }
                        }
                        // Reached when every remaining item was checked without one needing init.
                        cancel();
                    }
                }
            });
        }
    }
}
