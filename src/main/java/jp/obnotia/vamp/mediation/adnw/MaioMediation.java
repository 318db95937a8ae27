/*
 * Connects a reward-ad SDK, whose entry points are static methods on one class reached by
 * reflection, to BaseMediationAdapter. setAdUnitId takes mediaId from adId and zoneId from the
 * JSON settings in adUnitId. isReady asks the SDK whether that zone can show. initSdk, run from
 * startInit or from load when no ad is ready, sets test mode and calls init with a single lazily
 * built proxy listener; load and show register that same listener again before acting.
 * MaioAdsListenerHandler keeps callbacks for zoneId and maps them to dispatchEvent codes, using
 * the rewarded flag to choose how a close is reported.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.mediation.BaseMediationAdapter;
import jp.obnotia.vamp.util.Logger;
import jp.obnotia.vamp.util.ParamBuilder;
import jp.obnotia.vamp.util.RetryCounter;

public class MaioMediation extends BaseMediationAdapter {

  /**
   * This ID is passed to the SDK's init.
   */
  private String mediaId;
  /**
   * The zone key for canShow, show and callback filtering.
   */
  private String zoneId;
  /**
   * One proxy per adapter. getListener creates it lazily, and both init and the static listener
   * setter reuse it.
   */
  private Object listener;
  /**
   * onFinishedAd sets this to true; onClosedAd reads it to choose between event 8 and 24.
   */
  private boolean rewarded = false;

  @Override
  public final boolean isClassAvailable() {
    try {
      Class.forName("jp.maio.sdk.android.MaioAds");
      Class.forName("jp.maio.sdk.android.MaioAdsListenerInterface");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  @Override
  public final String getAdapterName() {
    return "Maio";
  }

  @Override
  public final void setAdUnitId(String adId){
    super.setAdUnitId(adId);
    this.mediaId = this.adId;

    // the zone id is read from the ad unit settings
    this.zoneId = RetryCounter.parseJson(adUnitId).optString("zoneId");
  }

  @Override
  public final boolean checkOSVersion() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public final boolean isReady() {
    try {
      Class<?> cls = Class.forName("jp.maio.sdk.android.MaioAds");
      Method canShowMethod = cls.getMethod("canShow", String.class);
      // canShow is static, hence the null receiver. It is asked about the current zoneId only.
      return (boolean) canShowMethod.invoke(null, zoneId);
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      logNotFound();
    } catch (Exception e) {
      Logger.warn(e.getMessage());
    }
    return false;
  }

  @Override
  public final boolean needsInit() {
    return true;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public final void startInit() {
    try {
      initSdk();
    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      logNotFound();
    } catch (Exception e) {
      Logger.warn(e.getMessage());
    }
  }

  private boolean initSdk() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    Class<?> cls = Class.forName("jp.maio.sdk.android.MaioAds");
    Method setAdTestModeMethod = cls.getMethod("setAdTestMode", boolean.class);
    // Test mode follows testMode and is applied on every initSdk call, before init.
    setAdTestModeMethod.invoke(null, testMode);

    // init runs only while the zone cannot show yet. If canShow is already true, initSdk only sets
    // test mode and returns false.
    if (!isReady()) {
      Class<?> listener = Class.forName("jp.maio.sdk.android.MaioAdsListenerInterface");
      Method initMethod = cls.getMethod("init", Activity.class, String.class, listener);
      // init passes context as its Activity argument and hands the SDK the shared listener.
      initMethod.invoke(null, context, mediaId, getListener());
      Logger.debug(getAdapterName() + " initialize called.(mediaId:" + mediaId + " testmode:" + testMode + ")");
      return true;
    }
    return false;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public final boolean load() {
    try {
      if (isReady()) {
        // The listener is registered before the event is posted, so later callbacks reach this
        // adapter. The Handler needs a Looper on the calling thread, and the event arrives after
        // load returns true.
        registerListener();

        // an ad that can already be shown is reported asynchronously
        Handler handler = new Handler();
        handler.post(new Runnable() {
          @Override
          public void run() {
            dispatchEvent(131072, new VAMPAd(getAdapterName()));
          }
        });
        return true;
      }
      // In the not-ready path, load returns true right after init. Readiness arrives later through
      // onChangedCanShow, which raises event 131072.
      initSdk();
      return true;
    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      logNotFound();
    } catch (Exception e) {
      Logger.warn(e.getMessage());
    }
    // Failure path: event 262144 with code 3001, and load returns false.
    dispatchEvent(262144, new VAMPAd(getAdapterName(),
      3001, VAMPError.ADNETWORK_ERROR,
      new ParamBuilder().addParam("load process error.")));
    return false;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public final void show() {
    try {
      // If isReady is false, no exception occurs, but the code still falls through to event 16
      // with code 3002.
      if (isReady()) {
        // The shared listener is registered again before show, so this adapter receives the
        // playback callbacks.
        registerListener();

        Class<?> cls = Class.forName("jp.maio.sdk.android.MaioAds");
        Method showMethod = cls.getMethod("show", String.class);
        showMethod.invoke(null, zoneId);
        return;
      }
    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      logNotFound();
    } catch (Exception e) {
      Logger.warn(e.getMessage());
    }
    dispatchEvent(16, new VAMPAd(getAdapterName(),
      3002, VAMPError.ADNETWORK_ERROR,
      new ParamBuilder().addParam("start process error.")));
  }

  @Override
  public final void destroy() {
    // noop
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private Object getListener() {
    // If proxy creation fails, listener stays null and null is returned; the next call tries
    // again.
    if (listener == null) {
      try {
        Class<?> cls = Class.forName("jp.maio.sdk.android.MaioAdsListenerInterface");
        listener = newProxy(cls, new MaioAdsListenerHandler());
      } catch (ClassNotFoundException e){
        logNotFound();
      } catch (Exception e) {
        Logger.warn(e.getMessage());
      }
    }
    return listener;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void registerListener() {
    try {
      Class<?> cls = Class.forName("jp.maio.sdk.android.MaioAds");
      Class<?> listener = Class.forName("jp.maio.sdk.android.MaioAdsListenerInterface");
      Method setMaioAdsListenerMethod = cls.getMethod("setMaioAdsListener", listener);
      setMaioAdsListenerMethod.invoke(null, getListener());
    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      logNotFound();
    } catch (Exception e) {
      Logger.warn(e.getMessage());
    }
  }

  class MaioAdsListenerHandler implements InvocationHandler {
    private MaioMediation mediation;
    private MaioAdsListenerHandler() {
      mediation = MaioMediation.this;
    }
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      String method_name = method.getName();
      Logger.debug(String.format("%s called.", method_name));

      switch (method_name) {
        case "onInitialized": {
          // Nothing is dispatched here; readiness is reported by onChangedCanShow.
          break;
        }
        case "onChangedCanShow": {
          if (args[0] instanceof String) {
            String zoneId = (String) args[0];
            if (zoneId.equals(mediation.zoneId)) {
              if (args[1] instanceof Boolean) {
                boolean newValue = (boolean)args[1];
                // true gives event 131072; false gives event 262144 with code 3003.
                if (newValue) {
                  dispatchEvent(131072, new VAMPAd(getAdapterName()));
                } else {
                  // cannot play
                  dispatchEvent(262144, new VAMPAd(getAdapterName(),
                    3003, VAMPError.ADNETWORK_ERROR,
                    new ParamBuilder().addParam("newValue:false")));
                }
              }
            }
          }
          break;
        }
        case "onStartedAd": {
          if (args[0] instanceof String) {
            String zoneId = (String) args[0];
            if (zoneId.equals(mediation.zoneId)) {
              if (!startEnabled) { return null; }
              startEnabled = false;
              dispatchEvent(65536, new VAMPAd(getAdapterName()));
            }
          }
          break;
        }
        case "onFinishedAd": {
          if (args[3] instanceof String) {
            String zoneId = (String) args[3];
            if (zoneId.equals(mediation.zoneId)) {
              // Only the first finish dispatches. Repeats return early while completeEnabled stays
              // false.
              if (!completeEnabled) { return null; }
              completeEnabled = false;

              boolean skipped = false;

              ParamBuilder paramBuilder = new ParamBuilder();
              // Each value is added only if its type matches, in the order playtime, skipped,
              // duration. For example, args (30, false, 30, zoneId) give the params playtime:30,
              // skipped:false and duration:30, followed by event 4.
              if (args[0] instanceof Integer) {
                paramBuilder.addParam("playtime:" + String.valueOf(args[0]));
              }
              if (args[1] instanceof Boolean) {
                skipped = (boolean) args[1];
                paramBuilder.addParam("skipped:" + args[1]);
              }
              if (args[2] instanceof Integer) {
                paramBuilder.addParam("duration:" + String.valueOf(args[2]));
              }

              // This is set even when the ad was skipped, so onClosedAd then reports event 8.
              // Event 24 comes only from a close without a prior finish.
              rewarded = true;

              // A skip dispatches event 16 with USER_CANCEL, code 3004, and the collected params.
              if (skipped) {
                // user cancellation
                dispatchEvent(16, new VAMPAd(getAdapterName(),
                  3004, VAMPError.USER_CANCEL, paramBuilder));
              } else {
                dispatchEvent(4, new VAMPAd(getAdapterName(), paramBuilder));
              }
            }
          }
          break;
        }
        case "onClosedAd": {
          if (args[0] instanceof String) {
            String zoneId = (String) args[0];
            if (zoneId.equals(mediation.zoneId)) {
              if (rewarded) {
                dispatchEvent(8, new VAMPAd(getAdapterName()));
              } else {
                dispatchEvent(24, new VAMPAd(getAdapterName(),
                  3007, VAMPError.USER_CANCEL));
              }
            }
          }
          break;
        }
        case "onFailed": {
          if (args[1] instanceof String) {
            String zoneId = (String) args[1];
            if (zoneId.equals(mediation.zoneId)) {
              String reason = args[0].toString();

              // The same choice as in the other adapter: event 16 when isEnded() is true,
              // otherwise 262144.
              int now_state = (isEnded()) ? 16 : 262144;

              // Only the reason text AD_STOCK_OUT maps to NO_ADSTOCK with code 3005; any other
              // reason gives ADNETWORK_ERROR with code 3006.
              if ("AD_STOCK_OUT".equals(reason)) {
                // no stock
                dispatchEvent(now_state, new VAMPAd(getAdapterName(),
                  3005, VAMPError.NO_ADSTOCK,
                  new ParamBuilder().addParam("FailNotificationReason:" + reason)));
              } else {
                dispatchEvent(now_state, new VAMPAd(getAdapterName(),
                  3006, VAMPError.ADNETWORK_ERROR,
                  new ParamBuilder().addParam("FailNotificationReason:" + reason)));
              }
            }
          }
          break;
        }
      }
      return null;
    }
  }


}
