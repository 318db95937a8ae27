/*
 * Connects a reward ad manager class to the BaseMediationAdapter event model, loading and calling
 * it only through reflection. load destroys any earlier manager and builds a new one from the
 * context, a slot id derived from adId, a dynamic-proxy listener and the ad unit id; show, isReady
 * and destroy then call into that instance. The proxy's callbacks are filtered by slot id: a stock
 * notice makes the manager load its ad, and ready, play, complete, close and failure notices
 * become dispatchEvent calls. There is no separate init step, so needsInit is false and startInit
 * does nothing.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.mediation.BaseMediationAdapter;
import jp.obnotia.vamp.util.Logger;
import jp.obnotia.vamp.util.ParamBuilder;

public class VASTMediation extends BaseMediationAdapter {
    /**
     * The current manager, replaced on every load; show and destroy call nothing on it while it is
     * null.
     */
    private Object rewardAd;
    /**
     * Built in setAdUnitId as "vast" + adId, so adId "42" gives "vast42"; callbacks naming any
     * other slot are ignored.
     */
    private String slotId;
    /**
     * Receives every RewardAdListener call through the proxy made in load and routes it by method
     * name; names with no case return null.
     */
    private class RewardAdListenerHandler implements InvocationHandler {

        private VASTMediation mediation = VASTMediation.this;
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws IllegalAccessException
                , NoSuchMethodException
                , InvocationTargetException {

            final String methodName = method.getName();
            Logger.debug(String.format("%s called.", methodName));

            switch (methodName) {
                case "onReady":
                    // Each callback is ignored when its first argument is not a String.
                    if (args[0] instanceof String) {
                        final String mySlotId = (String) args[0];
                        if (mySlotId.equals(mediation.slotId)) {
                            mediation.dispatchEvent(131072, new VAMPAd(mediation.getAdapterName()));
                        }
                    }
                    break;
                case "onAdStockOK":
                    if (args[0] instanceof String) {
                        final String mySlotId = (String) args[0];
                        if (mySlotId.equals(mediation.slotId)) {
                            // A stock notice for this slot makes the manager load; reflection
                            // errors here are thrown out of invoke.
                            Class rewardAdClass = mediation.rewardAd.getClass();
                            Method load = rewardAdClass.getMethod("load");
                            load.invoke(mediation.rewardAd);
                        }
                    }
                    break;
                case "onPlay":
                    if (args[0] instanceof String) {
                        final String playerSlotId = (String) args[0];
                        if (playerSlotId.equals(mediation.slotId)) {
                            // Only the first play for this slot sends 65536, until startEnabled is
                            // set again.
                            if (!startEnabled) return null;
                            startEnabled = false;
                            mediation.dispatchEvent(65536, new VAMPAd(mediation.getAdapterName()));
                        }
                    }
                    break;
                case "onCompleted":
                    if (args[0] instanceof String) {
                        final String completeSlotId = (String) args[0];
                        if (completeSlotId.equals(mediation.slotId)) {
                            // Only the first completion for this slot sends event 4.
                            if (!completeEnabled) return null;
                            completeEnabled = false;
                            mediation.dispatchEvent(4, new VAMPAd(mediation.getAdapterName()));
                        }
                    }
                    break;
                case "onClose":
                    if (args[0] instanceof String) {
                        final String closeSlotId = (String) args[0];
                        if (closeSlotId.equals(mediation.slotId)) {
                            // args[1] true sends 24 with 6003 USER_CANCEL and false sends 8; a
                            // value that is not a Boolean sends nothing.
                            if (args[1] instanceof Boolean) {
                                final boolean isCancel = (boolean) args[1];
                                if (isCancel) {
                                    mediation.dispatchEvent(24
                                            , new VAMPAd(mediation.getAdapterName()
                                                    , 6003, VAMPError.USER_CANCEL));
                                } else {
                                    mediation.dispatchEvent(8
                                            , new VAMPAd(mediation.getAdapterName()));
                                }
                            }
                        }
                    }
                    break;
                case "onFailed":
                    if (args[0] instanceof String) {
                        final String failedSlotId = (String) args[0];
                        if (failedSlotId.equals(mediation.slotId)) {
                            final Object e = args[1];
                            int type = 262144;
                            // isEnded() selects 16 in place of 262144, and the error value's
                            // toString goes into the parameters.
                            if (isEnded()) {
                                type = 16;
                            }
                            mediation.dispatchEvent(type
                                    , new VAMPAd(mediation.getAdapterName(), 6004
                                            , VAMPError.ADNETWORK_ERROR
                                            , new ParamBuilder().addParam("RewardError:" + e.toString())));
                        }
                    }
                    break;
            }
            return null;
        }
    }

    @Override
    public final boolean isClassAvailable() {
        // Returns true only when both reflected classes can be loaded.
        try {
            Class.forName("com.appvador.ads.reward.RewardAdManager");
            Class.forName("com.appvador.ads.reward.RewardAdListener");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    public final String getAdapterName() {
        return "RTB";
    }

    @Override
    public final void setAdUnitId(String adUnitId) {
        super.setAdUnitId(adUnitId);
        slotId = "vast" + adId;
    }

    @Override
    public final boolean checkOSVersion() {
        // Requires API level 14 or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isReady() {
        // False until load has created rewardAd, and again after destroy succeeds.
        if (rewardAd != null) {
            try {
                final Class rewardAdClass = rewardAd.getClass();
                final Method isReady = rewardAdClass.getMethod("isReady");
                return (boolean) isReady.invoke(rewardAd);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                logNotFound();
            } catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
        return false;
    }

    @Override
    public final boolean needsInit() {
        return false;
    }

    /**
     * Nothing to do here. The ad object is created in load.
     */
    @Override
    public final void startInit() {
        // do nothing
    }

    /**
     * Each call destroys any earlier RewardAdManager and replaces rewardAd with a new one bound to
     * a fresh listener proxy.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean load() {
        // The previous manager is released first; if its destroy fails, rewardAd is simply
        // overwritten below.
        destroy();
        try {
            Class listenerClass = Class.forName("com.appvador.ads.reward.RewardAdListener");
            // Parameter order is Context, slot id, listener, ad unit id. The two arrays must match
            // the constructor, or getConstructor throws and load reports 6001.
            Class[] paramClass = {Context.class, String.class, listenerClass, String.class};
            Object rewardAdListener = newProxy(listenerClass, new RewardAdListenerHandler());
            Object[] params = {context, slotId, rewardAdListener, adUnitId};
            Class rewardAdClass = Class.forName("com.appvador.ads.reward.RewardAdManager");
            Constructor constructor = rewardAdClass.getConstructor(paramClass);
            rewardAd = constructor.newInstance(params);

            // A manager that is already ready when built is announced through a posted Runnable,
            // so 131072 arrives after load returns true; otherwise readiness comes later through
            // onReady.
            if (isReady()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchEvent(131072, new VAMPAd(getAdapterName()));
                    }
                });
            }
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException
                | IllegalAccessException | InstantiationException e) {
            logNotFound();
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }
        // Reached only after a caught exception; it reports 6001 as 262144.
        dispatchEvent(262144, new VAMPAd(getAdapterName(), 6001
                , VAMPError.ADNETWORK_ERROR, new ParamBuilder().addParam("load process error.")));
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void show() {
        if (rewardAd != null) {
            try {
                Class rewardAdClass = rewardAd.getClass();
                // showReward receives the adapter's context as its Activity.
                Method show = rewardAdClass.getMethod("showReward", Activity.class);
                show.invoke(rewardAd, context);
                return;
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                logNotFound();
            } catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
        // Reached when there is no manager or the show call throws; this failure goes out as 16,
        // not 262144.
        dispatchEvent(16, new VAMPAd(getAdapterName(), 6002
                , VAMPError.ADNETWORK_ERROR, new ParamBuilder().addParam("start process error.")));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void destroy() {
        if (rewardAd != null) {
            try {
                final Class rewardAdClass = rewardAd.getClass();
                final Method destroy = rewardAdClass.getMethod("destroy");
                destroy.invoke(rewardAd);
                // Cleared only when destroy succeeds. After that, isReady returns false and show
                // fails with 6002.
                rewardAd = null;
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                logNotFound();
            } catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
    }

}
