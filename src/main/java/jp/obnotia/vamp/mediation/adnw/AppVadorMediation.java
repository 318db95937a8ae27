/*
 * Connects a reward-ad SDK, reached only through reflection, to BaseMediationAdapter, so this
 * adapter compiles and loads even when that SDK is absent. load destroys any earlier manager, sets
 * the SDK's static debug flag and builds a new manager from the context, publisherId and a proxy
 * listener. RewardAdListenerHandler turns the SDK's callbacks into numeric dispatchEvent calls,
 * keeping only those whose first argument equals publisherId, so setAdUnitId must run before load.
 * isReady, show and destroy all act on the shared adManager field and treat null as "no ad".
 * Reflection failures are logged and reported as error events with codes 5001 to 5004.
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

public class AppVadorMediation extends BaseMediationAdapter {

  private String publisherId;
  /**
   * Holds the reflectively built manager. It is null before the first load and after a destroy
   * that succeeds.
   */
  private Object adManager;

  @Override
  public final boolean isClassAvailable() {
    // Both SDK classes must resolve; if either is missing the result is false.
    try {
      Class.forName("com.appvador.ads.reward.RewardAdManager");
      Class.forName("com.appvador.ads.reward.RewardAdListener");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  @Override
  public final String getAdapterName() {
    return "AppVador";
  }

  @Override
  public final void setAdUnitId(String adId){
    super.setAdUnitId(adId);
    // Callbacks match against publisherId, so it must be set from adId before load builds the
    // listener.
    this.publisherId = this.adId;
  }

  @Override
  public final boolean checkOSVersion() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public final boolean isReady() {
    if(adManager == null) { return false; }
    try {
      Class<?> cls = adManager.getClass();
      Method isReadyMethod = cls.getMethod("isReady");
      // Reports the manager's own isReady. It is false before load has created a manager and
      // false on any reflection failure.
      return (boolean) isReadyMethod.invoke(adManager);
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      logNotFound();
    } catch (Exception e) {
      Logger.warn(e.getMessage());
    }
    return false;
  }

  @Override
  public final boolean needsInit() {
    // No separate init step is needed, because load builds the manager itself; startInit therefore
    // does nothing.
    return false;
  }

  @Override
  public final void startInit() {
    // noop
  }

  @Override
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public final boolean load() {
    // Releases any earlier manager before it is replaced. If that destroy throws, the old
    // reference stays and is overwritten below.
    destroy();
    try {
      Class<?> listener = Class.forName("com.appvador.ads.reward.RewardAdListener");
      Class<?>[] param_types = {Context.class, String.class, listener};
      // The listener is a runtime proxy built from RewardAdListenerHandler, so the SDK interface
      // is not needed at compile time.
      Object listener_obj = newProxy(listener, new RewardAdListenerHandler());
      // The order must match param_types: Context, String, then listener.
      Object[] param_objs = {context, publisherId, listener_obj};

      Class<?> cls = Class.forName("com.appvador.ads.reward.RewardAdManager");
      Method setDebugModeMethod = cls.getMethod("setDebugMode", boolean.class);
      // setDebugMode is invoked with a null receiver, so it must be static. It takes the
      // debugMode flag and runs before the constructor.
      setDebugModeMethod.invoke(null, debugMode);
      Constructor<?> constructor = cls.getConstructor(param_types);
      // Every call builds a new manager with a new listener proxy and replaces any earlier
      // adManager, destroyed above. isReady, show and destroy then act on this instance.
      this.adManager = constructor.newInstance(param_objs);

      Logger.debug(getAdapterName() + " initialize called.(pubId:" + publisherId + " debugMode:" + debugMode + ")");

      // an ad that is ready right away is reported asynchronously
      if (isReady()) {
        // new Handler() binds to the calling thread's Looper, so load must run on a thread
        // that has one. Posting delivers event 131072 only after load has returned true.
        Handler handler = new Handler();
        handler.post(new Runnable() {
          @Override
          public void run() {
            dispatchEvent(131072, new VAMPAd(getAdapterName()));
          }
        });
      }
      return true;
    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
      logNotFound();
    } catch (Exception e) {
      Logger.warn(e.getMessage());
    }
    // Both catch branches end here: event 262144 with code 5001, and load returns false.
    dispatchEvent(262144, new VAMPAd(getAdapterName(),
      5001, VAMPError.ADNETWORK_ERROR,
      new ParamBuilder().addParam("load process error.")));
    return false;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public final void show() {
    // showReward takes an Activity, so context must be one at run time. Otherwise invoke throws
    // IllegalArgumentException, which the generic catch logs.
    if (adManager != null) {
      try {
        Class<?> cls = adManager.getClass();
        Method showRewardMethod = cls.getMethod("showReward", Activity.class);
        showRewardMethod.invoke(adManager, context);
        return;
      } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        logNotFound();
      } catch (Exception e) {
        Logger.warn(e.getMessage());
      }
    }
    // This is reached when adManager is null or when reflection fails; only a successful invoke
    // returns early.
    dispatchEvent(16, new VAMPAd(getAdapterName(),
      5002, VAMPError.ADNETWORK_ERROR,
      new ParamBuilder().addParam("start process error.")));
  }

  @Override
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public final void destroy() {
    // adManager is cleared only after the SDK's destroy returns, so a failing call leaves the
    // reference set.
    if(adManager == null) { return; }
    try {
      Class<?> cls = adManager.getClass();
      Method destroyMethod = cls.getMethod("destroy");
      destroyMethod.invoke(adManager);
      adManager = null;
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      logNotFound();
    } catch (Exception e) {
      Logger.warn(e.getMessage());
    }
  }

  class RewardAdListenerHandler implements InvocationHandler {
    private AppVadorMediation mediation;
    private RewardAdListenerHandler() {
      mediation = AppVadorMediation.this;
    }
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
      String method_name = method.getName();
      Logger.debug(String.format("%s called.", method_name));

      switch (method_name) {
        case "onAdStockOK": {
          if (args[0] instanceof String) {
            String pubId = (String) args[0];
            if (pubId.equals(publisherId)) {
              // When the SDK reports stock, the manager's own load is called, and the later
              // onReady raises event 131072.
              Class<?> cls = adManager.getClass();
              Method loadMethod = cls.getMethod("load");
              loadMethod.invoke(adManager);
            }
          }
          break;
        }
        case "onReady": {
          if (args[0] instanceof String) {
            String pubId = (String) args[0];
            if (pubId.equals(publisherId)) {
              dispatchEvent(131072, new VAMPAd(getAdapterName()));
            }
          }
          break;
        }
        case "onPlay": {
          if (args[0] instanceof String) {
            String pubId = (String) args[0];
            if (pubId.equals(publisherId)) {
              // Only the first onPlay dispatches event 65536. Repeats return early while
              // startEnabled stays false.
              if (!startEnabled) { return null; }
              startEnabled = false;
              dispatchEvent(65536, new VAMPAd(getAdapterName()));
            }
          }
          break;
        }
        case "onCompleted": {
          if (args[0] instanceof String) {
            String pubId = (String) args[0];
            if (pubId.equals(publisherId)) {
              // Same single-dispatch guard as onPlay, here for completeEnabled and event 4.
              if (!completeEnabled) { return null; }
              completeEnabled = false;
              dispatchEvent(4, new VAMPAd(getAdapterName()));
            }
          }
          break;
        }
        case "onClose": {
          if (args[0] instanceof String) {
            String pubId = (String) args[0];
            // args[1] must be a Boolean. true gives event 24 with USER_CANCEL and code 5003; false
            // gives event 8.
            if (pubId.equals(publisherId) && args[1] instanceof Boolean) {
              boolean isCanceled = (boolean) args[1];
              if (isCanceled) {
                dispatchEvent(24, new VAMPAd(getAdapterName(),
                  5003, VAMPError.USER_CANCEL));
              } else {
                dispatchEvent(8, new VAMPAd(getAdapterName()));
              }
            }
          }
          break;
        }
        case "onFailed": {
          if (args[0] instanceof String) {
            String pubId = (String) args[0];
            if (pubId.equals(publisherId)) {
              Object obj = args[1];
              // The event depends on isEnded(): true gives 16, the code show uses for its
              // failures; false gives 262144, the code load uses.
              int now_state = (isEnded()) ? 16 : 262144;
              dispatchEvent(now_state, new VAMPAd(getAdapterName(),
                5004, VAMPError.ADNETWORK_ERROR,
                new ParamBuilder().addParam("RewardError:" + obj.toString())));
            }
          }
          break;
        }
      }
      return null;
    }
  }

}
