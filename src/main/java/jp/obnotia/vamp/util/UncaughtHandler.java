package jp.obnotia.vamp.util;

/**
 * Set this handler to capture uncaught exceptions.
 */
public final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * The default handler is captured here, so it must already be set and non-null.
     * uncaughtException delegates to it without a check.
     */
    public UncaughtHandler() {
        super();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // Call the default handler
        defaultHandler.uncaughtException(thread, throwable);
    }
}
