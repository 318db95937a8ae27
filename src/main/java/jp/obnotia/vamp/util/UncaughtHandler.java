package jp.obnotia.vamp.util;

import java.io.PrintWriter;
import java.io.StringWriter;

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
        // Obtain StackTrace in string
        final StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        stackTrace.toString();

        // Call the default handler
        defaultHandler.uncaughtException(thread, throwable);
    }
}
