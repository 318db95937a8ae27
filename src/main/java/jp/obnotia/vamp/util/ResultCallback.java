package jp.obnotia.vamp.util;

/**
 * Receives an operation's outcome: onResult with its value, or onError with the failure.
 */
public interface ResultCallback {

    /**
     * The successful processing callback.
     * @param result the result object.
     */
    void onResult(Object result);

    /**
     * The error processing callback.
     */
    void onError(Exception exception);
}
