/*
 * Drives the AppLovin incentivized interstitial entirely through reflection, so no SDK type is
 * referenced at compile time, and isClassAvailable reports whether every needed SDK class can be
 * found. setAdUnitId extracts an optional placement. startInit builds settings and initializes the
 * SDK, and load does the same before creating an interstitial and preloading it with a cached load
 * listener. show clears the outcome flags, wraps four inner handlers as SDK listeners and calls
 * the SDK's show. The reward handler records verification, cancellation, quota and rejection in
 * shared fields. The playback handler reads them to send the reward event at video end, and the
 * display handler reads them to choose the close event.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.mediation.BaseMediationAdapter;
import jp.obnotia.vamp.util.Logger;
import jp.obnotia.vamp.util.ParamBuilder;
import jp.obnotia.vamp.util.RetryCounter;

/**
 * This mediation adapter class handles interstitial events of AppLovin.
 */
public class AppLovinMediation extends BaseMediationAdapter {
    /**
     * The incentivized interstitial created by startSdk(true); it stays null until a load gets
     * that far, and isReady and destroy check it before using it.
     */
    private Object appLovinAd;
    /**
     * Load listener proxy built on the first getLoadListener call and reused by every later
     * preload.
     */
    private Object adLoadListener;
    /**
     * Reward payload from the last userRewardVerified callback, read again at playback end to
     * report currency and amount.
     */
    private Map rewardData;
    /**
     * Written by the reward handler and read at playback end and at adHidden to pick the event;
     * show resets the first three flags, while rewardVerified is cleared only when playback end
     * consumes it.
     */
    private boolean userCancelled;
    private boolean overQuota;
    private boolean rewardRejected;
    private boolean rewardVerified;

    /**
     * Optional placement from the ad unit JSON; null or empty selects the show overload without a
     * placement argument.
     */
    private String placement;

    public AppLovinMediation() {
        super();

        userCancelled = false;
        overQuota = false;
        rewardRejected = false;
    }

    /**
     * Checks that the AppLovin SDK classes used by this adapter are available.
     *
     * @return true if all required classes are present, false otherwise
     */
    @Override
    public final boolean isClassAvailable() {
        // Each lookup throws ClassNotFoundException if its class is absent, so one missing class
        // makes the whole check false.
        try {
            Class.forName("com.applovin.sdk.AppLovinSdk");
            Class.forName("com.applovin.adview.AppLovinIncentivizedInterstitial");
            Class.forName("com.applovin.sdk.AppLovinSdkSettings");
            Class.forName("com.applovin.sdk.AppLovinAdLoadListener");
            Class.forName("com.applovin.sdk.AppLovinAdRewardListener");
            Class.forName("com.applovin.sdk.AppLovinAdVideoPlaybackListener");
            Class.forName("com.applovin.sdk.AppLovinAdDisplayListener");
            Class.forName("com.applovin.sdk.AppLovinAdClickListener");
            Class.forName("com.applovin.sdk.AppLovinErrorCodes");

            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public final String getAdapterName() {
        return "AppLovin";
    }

    @Override
    public final void setAdUnitId(String id) {
        super.setAdUnitId(id);

        // Runs after super.setAdUnitId(id) so that adUnitId is read only after the base class has
        // handled the new id.
        placement = RetryCounter.parseJson(adUnitId).optString("placement");
    }

    @Override
    public final boolean checkOSVersion() {
        // Requires API 15 or newer; older devices are refused before any SDK call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public final boolean isReady() {
        // No interstitial exists before load() has run startSdk(true), so there is nothing to
        // ask.
        if (appLovinAd == null) {
            return false;
        }
        try {
            Class<?> clsAppLovinIncentivizedInterstitial = appLovinAd.getClass();
            // Looked up on the runtime class of the stored object, since the SDK type is only
            // known by reflection.
            Method mtdIsAdReadyToDisplay = clsAppLovinIncentivizedInterstitial.getMethod("isAdReadyToDisplay");

            // The result is turned into text and parsed, so only a Boolean true gives true; a null
            // result throws NullPointerException, which the generic catch below turns into false.
            return Boolean.valueOf(mtdIsAdReadyToDisplay.invoke(appLovinAd).toString());
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            logNotFound();
            return false;
        } catch (Exception e) {
            Logger.warn(e.getMessage());
            return false;
        }
    }

    @Override
    public final boolean needsInit() {
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public final void startInit() {
        try {
            // false initializes the SDK only, without creating or preloading an interstitial.
            startSdk(false);
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
            logNotFound();
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public final boolean load() {
        try {
            // true also creates the interstitial and starts preloading; the outcome arrives later
            // through the load listener, so returning true here only means the request was sent.
            startSdk(true);
            return true;
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
            logNotFound();
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }
        // Reached only when startSdk threw; reports 2001 as event 262144, the same event the load
        // listener sends for a failed preload.
        dispatchEvent(262144, new VAMPAd(getAdapterName(), 2001, VAMPError.ADNETWORK_ERROR, new ParamBuilder().addParam("load process error.")));
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public final void show() {
        // isReady also returns false while appLovinAd is null, so the reflective calls below never
        // run before a load.
        if (isReady()) {
            try {
                Class<?> clsAppLovinIncentivizedInterstitial = appLovinAd.getClass();

                // create the listener proxies
                Class<?> clsRewardListener = Class.forName("com.applovin.sdk.AppLovinAdRewardListener");
                Class<?> clsVideoListener = Class.forName("com.applovin.sdk.AppLovinAdVideoPlaybackListener");
                Class<?> clsDisplayListener = Class.forName("com.applovin.sdk.AppLovinAdDisplayListener");
                Class<?> clsClickListener = Class.forName("com.applovin.sdk.AppLovinAdClickListener");
                // Fresh handler proxies are built for every show call. They all share this
                // adapter's reward and cancel flags, which each show starts clear.
                userCancelled = false;
                overQuota = false;
                rewardRejected = false;
                // Each handler is an inner-class instance, so all four read and write this
                // adapter's fields directly.
                Object objAppLovinAdRewardHandler = newProxy(clsRewardListener, new AppLovinAdRewardHandler());
                Object objAppLovinAdVideoPlaybackHandler = newProxy(clsVideoListener, new AppLovinAdVideoPlaybackHandler());
                Object objAppLovinAdDisplayHandler = newProxy(clsDisplayListener, new AppLovinAdDisplayHandler());
                Object objAppLovinAdClickHandler = newProxy(clsClickListener, new AppLovinAdClickHandler());

                // A non-empty placement selects the overload taking a placement string between the
                // context and the listeners.
                if (placement != null && placement.length() > 0) {
                    Method mtdShow = clsAppLovinIncentivizedInterstitial.getMethod("show", Activity.class, String.class, clsRewardListener, clsVideoListener, clsDisplayListener, clsClickListener);
                    mtdShow.invoke(appLovinAd, this.context, placement, objAppLovinAdRewardHandler, objAppLovinAdVideoPlaybackHandler, objAppLovinAdDisplayHandler, objAppLovinAdClickHandler);
                } else {
                    Method mtdShow = clsAppLovinIncentivizedInterstitial.getMethod("show", Activity.class, clsRewardListener, clsVideoListener, clsDisplayListener, clsClickListener);
                    mtdShow.invoke(appLovinAd, this.context, objAppLovinAdRewardHandler, objAppLovinAdVideoPlaybackHandler, objAppLovinAdDisplayHandler, objAppLovinAdClickHandler);
                }

                Logger.debug("[" + getAdapterName() + "] show call.(placement:" + placement + ")");
                // Returns early so the error event below is sent only when the ad was not ready or
                // a reflective step failed.
                return;
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                logNotFound();
            } catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
        // Reports start failure 2002 as event 16.
        dispatchEvent(16, new VAMPAd(getAdapterName(), 2002, VAMPError.ADNETWORK_ERROR, new ParamBuilder().addParam("start process error.")));
    }

    /**
     * quit AppLovin interstitial video
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public final void destroy() {
        if (appLovinAd != null) {
            try {
                Class<?> clsAppLovinIncentivizedInterstitial = appLovinAd.getClass();

                // appLovinAd is kept after dismiss, so isReady() can still query it.
                Method mtdDismiss = clsAppLovinIncentivizedInterstitial.getMethod("dismiss");
                // Any failure to dismiss is only logged, so destroy never throws for these errors.
                mtdDismiss.invoke(appLovinAd);
            } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                logNotFound();
            } catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isErrorCode(int errcode, String errkey) {
        try {
            Class<?> clsAppLovinErrorCodes = Class.forName("com.applovin.sdk.AppLovinErrorCodes");
            Field fldErrorCode = clsAppLovinErrorCodes.getField(errkey);

            // The constant is static, so getInt ignores its argument and the key string passed
            // there plays no part in the value read.
            return errcode == fldErrorCode.getInt(errkey);
        } catch (ClassNotFoundException | IllegalAccessException e) {
            logNotFound();
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getErrorCodeName(int errcode) {
        try {
            Class<?> clsAppLovinErrorCodes = Class.forName("com.applovin.sdk.AppLovinErrorCodes");
            for (Field field : clsAppLovinErrorCodes.getFields()) {
                String name = "";
                try {
                    name = field.getName();
                    // A field that cannot be read as an int throws IllegalArgumentException, which
                    // this inner catch does not take, so the outer catch ends the search and the
                    // number is returned.
                    if (errcode == field.getInt(name)) {
                        return name;
                    }
                } catch (IllegalAccessException e) {
                }
            }
        } catch (ClassNotFoundException e) {
            logNotFound();
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }
        return String.valueOf(errcode);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Object getLoadListener() {
        // If building the proxy fails, the field stays null, so the next call tries again.
        if (adLoadListener == null) {
            try {
                // make AppLovinAdLoadListener
                Class<?> clsLoadListener = Class.forName("com.applovin.sdk.AppLovinAdLoadListener");
                adLoadListener = newProxy(clsLoadListener, new AppLovinAdLoadHandler());
            } catch (ClassNotFoundException e) {
                logNotFound();
            } catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
        return adLoadListener;
    }

    private boolean startSdk(boolean isStart) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // make AppLovin Settings
        Class<?> clsSettings = Class.forName("com.applovin.sdk.AppLovinSdkSettings");
        // A new settings object is built on every call, so changes to testMode or debugMode take
        // effect on the next startInit or load.
        Object objSettings = clsSettings.newInstance();

        // A missing setter throws NoSuchMethodException out of startSdk, which startInit and load
        // both catch.
        Method mtdSetTestAdsEnabled = clsSettings.getMethod("setTestAdsEnabled", boolean.class);
        Method mtdSetVerboseLogging = clsSettings.getMethod("setVerboseLogging", boolean.class);
        Method mtdSetAutoPreloadSizes = clsSettings.getMethod("setAutoPreloadSizes", String.class);
        Method mtdSetAutoPreloadTypes = clsSettings.getMethod("setAutoPreloadTypes", String.class);

        mtdSetTestAdsEnabled.invoke(objSettings, testMode);
        mtdSetVerboseLogging.invoke(objSettings, debugMode);
        // Preloading is set to the interstitial size and the incentivized type, the same kind of
        // ad created below.
        mtdSetAutoPreloadSizes.invoke(objSettings, "INTERSTITIAL");
        mtdSetAutoPreloadTypes.invoke(objSettings, "INCENTIVIZED");

        // make AppLovin SDK
        Class<?> clsAppLovinSdk = Class.forName("com.applovin.sdk.AppLovinSdk");
        Method mtdGetInstance = clsAppLovinSdk.getMethod("getInstance", String.class, Class.forName("com.applovin.sdk.AppLovinSdkSettings"), Context.class);
        // Static factory, so it is invoked with a null target; it receives adId, the settings
        // built above and this.context.
        Object objSdk = mtdGetInstance.invoke(null, adId, objSettings, this.context);

        // SDK Initialize
        Method mtdInitializeSdk = clsAppLovinSdk.getMethod("initializeSdk");
        // Runs on every startSdk call, so a load after startInit initializes again with fresh
        // settings.
        mtdInitializeSdk.invoke(objSdk);
        Logger.debug("[" + getAdapterName() + "] initialize called.(debugMode:" + debugMode + " testMode:" + testMode + ")");

        if (isStart) {
            Class<?> clsAppLovinIncentivizedInterstitial = Class.forName("com.applovin.adview.AppLovinIncentivizedInterstitial");

            Method mtdCreate = clsAppLovinIncentivizedInterstitial.getMethod("create", clsAppLovinSdk);
            // Each load replaces any earlier interstitial, so isReady, show and destroy work on
            // the most recent one.
            appLovinAd = mtdCreate.invoke(null, objSdk);

            // preload
            Class<?> clsLoadListener = Class.forName("com.applovin.sdk.AppLovinAdLoadListener");
            Method mtdPreload = clsAppLovinIncentivizedInterstitial.getMethod("preload", clsLoadListener);
            // Results come back through the cached listener's handler, which sends 131072 on
            // adReceived and 262144 on failedToReceiveAd.
            mtdPreload.invoke(appLovinAd, getLoadListener());
        }
        // Always true; failures surface only as exceptions to the caller.
        return true;
    }

    /**
     * Handles playback callbacks for a show call; method names other than the two below fall
     * through and return null.
     */
    class AppLovinAdVideoPlaybackHandler implements InvocationHandler {
        /**
         * The enclosing adapter, used for its name; the same field serves every handler below.
         */
        private AppLovinMediation mediation;

        private AppLovinAdVideoPlaybackHandler() {
            mediation = AppLovinMediation.this;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            Logger.debug(String.format("%s called.", methodName));

            switch (methodName) {
                // startEnabled makes only the first playback start report event 65536. Repeats
                // are ignored until the flag is set again.
                case "videoPlaybackBegan":
                    if (!startEnabled) {
                        break;
                    }
                    startEnabled = false;
                    dispatchEvent(65536, new VAMPAd(mediation.getAdapterName()));
                    Logger.debug("[" + mediation.getAdapterName() + "] video starts playing.");
                    break;

                // completeEnabled likewise limits this branch to one run.
                case "videoPlaybackEnded":
                    if (!completeEnabled) {
                        break;
                    }
                    completeEnabled = false;

                    // Reward event 4 needs a verified reward, no cancel, quota or rejection flag,
                    // and a full view. For example, a verified, fully watched video with
                    // userOverQuota seen gives only a log line here, and adHidden later reports
                    // 2006.
                    if (rewardVerified) {
                        rewardVerified = false;
                        if (userCancelled || overQuota || rewardRejected) {
                            Logger.debug("[" + mediation.getAdapterName() + "] video userCancel or userOverQuota or userRewardRejected error.");
                        } else {
                            // The third callback argument is taken as the fully-watched flag, as
                            // the log text below names it; a non-Boolean value is only logged.
                            if (args[2] instanceof Boolean) {
                                boolean finishFlag = (Boolean) args[2];
                                if (finishFlag) {
                                    // rewardData is set here, because rewardVerified becomes true
                                    // only right after rewardData is assigned.
                                    String currencyName = (String) rewardData.get("currency");
                                    String amountGivenString = (String) rewardData.get("amount");
                                    ParamBuilder param = new ParamBuilder();
                                    param.addParam("currency:" + currencyName);
                                    param.addParam("amount:" + amountGivenString);
                                    dispatchEvent(4, new VAMPAd(mediation.getAdapterName(), param));
                                } else {
                                    Logger.debug("[" + mediation.getAdapterName() + "] video fullyWatched : false.");
                                }
                            } else {
                                Logger.debug("[" + mediation.getAdapterName() + "] videoPlaybackEnded parameter invalid.");
                            }
                        }
                    }
                    Logger.debug("[" + mediation.getAdapterName() + "] video stop.");
                    break;
            }
            return null;
        }
    }

    /**
     * Reports how the ad closed, using the flags the reward handler set during this show.
     */
    class AppLovinAdDisplayHandler implements InvocationHandler {
        private AppLovinMediation mediation;

        private AppLovinAdDisplayHandler() {
            mediation = AppLovinMediation.this;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            Logger.debug(String.format("%s called.", methodName));

            switch (methodName) {
                case "adDisplayed":
                    Logger.debug("[" + mediation.getAdapterName() + "] player launch.");
                    break;

                case "adHidden":
                    // Cancellation wins: with userCancelled and overQuota both set, only 2005
                    // USER_CANCEL is sent as event 24. With no flag set, event 8 is sent whether
                    // or not a reward was granted.
                    if (userCancelled) {
                        dispatchEvent(24, new VAMPAd(mediation.getAdapterName(), 2005, VAMPError.USER_CANCEL));
                    } else {
                        if (overQuota || rewardRejected) {
                            ParamBuilder param = new ParamBuilder();
                            // Both flags can be set, giving two params in a single 2006 event.
                            if (overQuota) param.addParam("userOverQuota");
                            if (rewardRejected) param.addParam("userRewardRejected");
                            dispatchEvent(24, new VAMPAd(mediation.getAdapterName(), 2006, VAMPError.ADNETWORK_ERROR, param));
                        } else {
                            dispatchEvent(8, new VAMPAd(mediation.getAdapterName()));
                        }
                    }
                    Logger.debug("[" + mediation.getAdapterName() + "] player close.");
                    break;
            }
            return null;
        }
    }

    // AppLovin Click Handler
    class AppLovinAdClickHandler implements InvocationHandler {
        private AppLovinMediation mediation;

        private AppLovinAdClickHandler() {
            mediation = AppLovinMediation.this;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            Logger.debug(String.format("%s called.", methodName));

            if ("adClicked".equals(methodName)) {
                Logger.debug("[" + mediation.getAdapterName() + "] clicked.");
            }
            return null;
        }
    }

    // AppLovin Reward Handler
    class AppLovinAdRewardHandler implements InvocationHandler {
        private AppLovinMediation mediation;

        private AppLovinAdRewardHandler() {
            mediation = AppLovinMediation.this;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            Logger.debug(String.format("%s called.", methodName));

            switch (methodName) {
                case "userRewardVerified":
                    // The payload is the second argument and must be a HashMap; otherwise
                    // rewardVerified keeps its previous value and no reward event follows from
                    // this callback.
                    if (args[1] instanceof HashMap) {
                        rewardData = (Map) args[1];
                        String currencyName = (String) rewardData.get("currency");
                        String amountGivenString = (String) rewardData.get("amount");
                        rewardVerified = true;
                        Logger.debug("[" + mediation.getAdapterName() + "] userRewardVerified (currencyName:" + currencyName + ", amountGivenString:" + amountGivenString + ")");
                    } else {
                        Logger.debug("[" + mediation.getAdapterName() + "] userRewardVerified (response invalid)");
                    }
                    break;
                case "validationRequestFailed":
                    String keyName = "";
                    // The error code is the second argument; the closed-video code counts as
                    // cancellation, and any other code is only logged by name. If the argument is
                    // not an Integer, an empty name is logged.
                    if (args[1] instanceof Integer) {
                        int errCode = (Integer) args[1];

                        if (mediation.isErrorCode(errCode, "INCENTIVIZED_USER_CLOSED_VIDEO")) {
                            userCancelled = true;
                        }
                        keyName = mediation.getErrorCodeName(errCode);
                    }
                    Logger.debug("AppLovinErrorCodes:" + keyName);
                    break;
                case "userOverQuota":
                    overQuota = true;
                    Logger.debug("[" + mediation.getAdapterName() + "] user over quota error.");
                    break;
                case "userRewardRejected":
                    rewardRejected = true;
                    Logger.debug("[" + mediation.getAdapterName() + "] user rejected error.");
                    break;
                case "userDeclinedToViewAd":
                    // Declining is treated like closing the video, so adHidden then reports 2005.
                    userCancelled = true;
                    Logger.debug("[" + mediation.getAdapterName() + "] user declined error.");
                    break;
            }
            return null;
        }
    }

    // AppLovin Load Handler
    class AppLovinAdLoadHandler implements InvocationHandler {
        private AppLovinMediation mediation;

        private AppLovinAdLoadHandler() {
            mediation = AppLovinMediation.this;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            String keyName;
            Logger.debug(String.format("%s called.", methodName));

            switch (methodName) {
                case "adReceived":
                    dispatchEvent(131072, new VAMPAd(mediation.getAdapterName()));
                    break;
                case "failedToReceiveAd":
                    keyName = "";
                    // Here the code is the first argument. NO_FILL gives 2003 NO_ADSTOCK and
                    // breaks early, skipping the log line; any other code, or a non-Integer
                    // argument, gives 2004 ADNETWORK_ERROR carrying the code's name.
                    if (args[0] instanceof Integer) {
                        int errCode = (Integer) args[0];
                        keyName = mediation.getErrorCodeName(errCode);
                        if (mediation.isErrorCode(errCode, "NO_FILL")) {
                            dispatchEvent(262144, new VAMPAd(mediation.getAdapterName(), 2003, VAMPError.NO_ADSTOCK, new ParamBuilder().addParam("AppLovinErrorCodes:" + keyName)));
                            break;
                        }
                    }
                    dispatchEvent(262144, new VAMPAd(mediation.getAdapterName(), 2004, VAMPError.ADNETWORK_ERROR, new ParamBuilder().addParam("AppLovinErrorCodes:" + keyName)));
                    Logger.debug("[" + mediation.getAdapterName() + "] failedToReceiveAd called.(AppLovinErrorCodes:" + keyName + ")");
                    break;
            }
            return null;
        }
    }
}
