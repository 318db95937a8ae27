/*
 * App-facing callbacks, invoked by VAMP on its handler thread. Only onFail receives an error, and
 * onExpired gets no ad name.
 */
package jp.obnotia.vamp;

public interface VAMPListener {
    public abstract void onReceive(String scheduleId, String adName);
    public abstract void onFail(String scheduleId, VAMPError error);
    public abstract void onComplete(String scheduleId, String adName);
    public abstract void onClose(String scheduleId, String adName);
    public abstract void onExpired(String scheduleId);
}
