/*
 * Callbacks reported around each ad network load attempt, identified by schedule id and ad name.
 */
package jp.obnotia.vamp;

public interface AdvancedListener {
    public abstract void onLoadStart(String scheduleId, String adName);
    public abstract void onLoadResult(String scheduleId, boolean result, String adName,
        String detailMessage);
}
