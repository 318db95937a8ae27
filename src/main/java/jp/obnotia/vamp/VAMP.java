/*
 * Public entry point of the SDK. Static members hold settings shared by every instance, namely the
 * timeout, test mode and debug mode, plus a one-time network initialization. Each instance wraps
 * an AdController for one ad unit and is obtained through VampCache. The controller reports events
 * as bit flags to VAMPListenerProxy. The proxy reposts them onto the instance's handler thread,
 * tracks consecutive failures, and passes them on to whichever AdvancedListener and VAMPListener
 * the app has set.
 */
package jp.obnotia.vamp;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import jp.obnotia.vamp.util.Logger;
import jp.obnotia.vamp.util.RetryCounter;
import jp.obnotia.vamp.util.UncaughtHandler;

public class VAMP {
	public enum VAMPInitializeState {
		ALL,
		WEIGHT,
		AUTO,
	};

	/**
	 * Measured in seconds. setMediationTimeout clamps it to 5..60, so 3 becomes 5 and 90 becomes
	 * 60.
	 */
	private static int mediationTimeout = 15;
	private static boolean testMode = false;
	private static boolean debugMode = false;
	private static UncaughtHandler debugExceptionHandler = null;
	/**
	 * Guards initializeAdnwSDK so that only its first call does anything, even if a later call
	 * passes a different ad unit.
	 */
	private static boolean initialized = false;

	private AdController mediator;
	private VAMPListener vampListener;
	private AdvancedListener advancedListener;
    private VAMPListenerProxy listenerProxy;
	private Handler handler = new Handler();

	public static VAMP getVampInstance(Activity activity, String adUnitId) {
		return VampCache.getOrCreate(activity, adUnitId);
	}

	public static void initializeAdnwSDK(Activity activity, String adUnitId) {
		initializeAdnwSDK(activity, adUnitId,
			VAMPInitializeState.AUTO, 10);
	}

	/**
	 * duration is clamped to 4..60 before initialization, so 2 becomes 4. The VAMP built here is
	 * not stored in VampCache.
	 */
	public static void initializeAdnwSDK(Activity activity, String adUnitId,
		VAMPInitializeState option, int duration) {
		if (!initialized) {
			initialized = true;
			VAMP vamp = new VAMP(activity);
			vamp.setAdUnitId(adUnitId);

			if (duration < 4) {
				vamp.initMediation(option, 4);
				return;
			}
			if (duration > 60) {
				vamp.initMediation(option, 60);
				return;
			}

			vamp.initMediation(option, duration);
		}
	}

	public static String SDKVersion() {
		return "v1.0.0";
	}

	public static int SupportedOSVersion() {
		return 16;
	}

	public static void setMediationTimeout(int seconds) {
		if (seconds < 5) {
			mediationTimeout = 5;
			return;
		}

		if (seconds > 60) {
			mediationTimeout = 60;
			return;
		}

		mediationTimeout = seconds;
	}

	protected static int getMediationTimeout() {
		return VAMP.mediationTimeout;
	}

	public static void setTestMode(boolean test) {
		testMode = test;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	/**
	 * Turning debug on raises the log level and installs a default uncaught exception handler only
	 * once. Turning it off lowers logging to INFO and clears the default handler only if this
	 * class installed one.
	 */
	public static void setDebugMode(boolean debug) {
		debugMode = debug;

		if (debugMode == true) {
			Logger.setLevel(Log.DEBUG);
			if (debugExceptionHandler == null) {
				debugExceptionHandler = new UncaughtHandler();
				Thread.setDefaultUncaughtExceptionHandler(debugExceptionHandler);
			}
		} else {
			Logger.setLevel(Log.INFO);
			if (debugExceptionHandler != null) {
				Thread.setDefaultUncaughtExceptionHandler(null);
				debugExceptionHandler = null;
			}
		}
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * The handler field is created during construction, so events are delivered on the thread that
	 * built this VAMP, and that thread needs a Looper.
	 */
	protected VAMP(Activity activity) {
		mediator = new AdController(activity);
        listenerProxy = new VAMPListenerProxy();
		mediator.setEventListener(listenerProxy);
	}

	private void initMediation(VAMPInitializeState option, int duration) {
		mediator.initialize(option, duration);
	}

	public void setVAMPListener(VAMPListener listener) {
		vampListener = listener;
	}

	public void setAdvancedListner(AdvancedListener listener) {
		advancedListener = listener;
	}

	protected final void attachActivity(Activity activity) {
		mediator.setActivity(activity);
	}

	/**
	 * Leading and trailing spaces are trimmed. A null id throws.
	 */
	protected final void setAdUnitId(String adUnitId) {
		mediator.setPlacementId(adUnitId.trim());
	}

	public boolean isReady() {
		return mediator.isReady();
	}

	public void load() {
		mediator.load(false);
	}

	public boolean show() {
        return mediator.show();
	}

	public void clearLoaded() {
		mediator.reset();
	}

    /**
     * Receives controller events as bit flags. One event value can carry several flags, so each
     * check below is independent and one event can fire several callbacks.
     */
    class VAMPListenerProxy implements VAMPEventListener {
        private RetryCounter counter;
        /**
         * Number of consecutive failures allowed before an ad's error is rewritten to
         * EXCEED_LIMIT. The default is 5.
         */
        private int failedLimit;

        public VAMPListenerProxy() {
            resetLimit(5);
        }

        public VAMPListenerProxy(int limit) {
            resetLimit(limit);
        }

        private void resetLimit(int limit) {
            failedLimit = limit;
            counter = new RetryCounter(failedLimit);
        }

        public int getFailedLimit() {
            return failedLimit;
        }

        /**
         * A different limit replaces the counter and discards the failures counted so far. Passing
         * the current value keeps the counter.
         */
        public void setFailedLimit(int limit) {
            if (failedLimit == limit) {
                return;
            }

            resetLimit(limit);
        }

		@Override
        public void onEvent(final int event, final String scheduleId, final VAMPAd info) {
			// All work is posted to the handler, so failure counting and listener callbacks run in
			// posting order on one thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Flag 16 counts a failure. Once the counter is exceeded, the ad's error
					// becomes EXCEED_LIMIT with code 1200 before any listener sees it. If flag 16
					// is set, flag 2 in the same event does not reset the count.
					if (RetryCounter.hasFlag(event, 16)) {
						counter.increment();

						if (counter.isExceeded() && info != null) {
							info.updateStatus(1200,
								VAMPError.EXCEED_LIMIT);
						}
					} else if (RetryCounter.hasFlag(event, 2)) {
                        // 一度でも成功したらカウントリセット
                        counter.reset();
                    }

					// getAdName returns "VAMP" when the ad has no name.
					String adName = info.getAdName();
					/* AdvancedListener */
					if (advancedListener != null) {
						if (RetryCounter.hasFlag(event, 1)) {
							Logger.logDetail("onLoadStart", scheduleId, adName, null);
							advancedListener.onLoadStart(scheduleId, adName);
						}
						if (RetryCounter.hasFlag(event, 131072)) {
							Logger.logDetail("onLoadResult", scheduleId, adName, "success");
							advancedListener.onLoadResult(scheduleId, true, adName, "success");
						}
						// A failure result includes the detail message in parentheses when there
						// is one, and otherwise only the error name, for example "failed
						// NO_ADSTOCK".
						if (RetryCounter.hasFlag(event, 262144)) {
							Logger.logDetail("onLoadResult", scheduleId,
								adName, new StringBuilder("failed ")
									.append(info.getError()).append("(")
									.append(info.getStatusCode())
									.append(")").toString());
							String message = info.getDetailMessage();
							if (message != null && message.length() > 0) {
								Logger.logDetail("onLoadResult", scheduleId,
									adName, new StringBuilder(">>>").append(message).toString());
								advancedListener.onLoadResult(scheduleId, false, adName,
									new StringBuilder("failed ").append(info.getError())
										.append("(").append(message)
										.append(")").toString());
							} else {
								advancedListener.onLoadResult(scheduleId, false, adName,
									new StringBuilder("failed ")
										.append(info.getError()).toString());
							}
						}
					}

					/* VAMPListener */
					if (vampListener != null) {
						// When one event carries several flags, the callbacks fire in this fixed
						// order: receive, fail, expired, complete, close.
						if (RetryCounter.hasFlag(event, 2)) {
							Logger.logDetail("onReceive", scheduleId, adName, null);
							vampListener.onReceive(scheduleId, adName);
						}
						if (RetryCounter.hasFlag(event, 16)) {
							Logger.logDetail("onFail", scheduleId,
								adName, info.getError() + "(" + info.getStatusCode() + ")");
							String message = info.getDetailMessage();
							if (message != null && message.length() > 0) {
								Logger.logDetail("onFail", scheduleId,
									adName, new StringBuilder(">>>").append(message).toString());
							}
							vampListener.onFail(scheduleId, info.getError());
						}
						if (RetryCounter.hasFlag(event, 32)) {
							Logger.logDetail("onExpired", scheduleId, adName, null);
							vampListener.onExpired(scheduleId);
						}
						if (RetryCounter.hasFlag(event, 4)) {
                            Logger.logDetail("onComplete", scheduleId, adName, info.getDetailMessage());
                            vampListener.onComplete(scheduleId, adName);
						}
						if (RetryCounter.hasFlag(event, 8)) {
							Logger.logDetail("onClose", scheduleId, adName, null);
							vampListener.onClose(scheduleId, adName);
						}
					}
				}
			});
		}
	}
}
