/*
 * Turns the outcome of a beacon HTTP request into the adapter's boolean callback: an error logs
 * the message and reports false, while any result logs success and reports true, each log naming
 * the beacon.
 */
package jp.obnotia.vamp.mediation;

import jp.obnotia.vamp.util.Logger;
import jp.obnotia.vamp.util.ResultCallback;

final class BeaconResponseHandler implements ResultCallback {
    private String name;

    private BaseMediationAdapter.ResultCallback callback;

     //~ Constructors ---------------------------------------------------------------------------------------------------

    BeaconResponseHandler(String name, BaseMediationAdapter.ResultCallback callback) {
        this.name     = name;
        this.callback = callback;
    }

     //~ Methods --------------------------------------------------------------------------------------------------------

     @Override
     public final void onError(final Exception ex) {
         Logger.debug("HTTP beacon (" + name + ") failed. >>>" + ex.getMessage());
         // A null callback is allowed; the outcome is then only logged.
         if (null != callback) {
             callback.onResult(false);
         }
     }

     @Override
     public final void onResult(Object result) {
         Logger.debug("HTTP beacon (" + name + ") succeeded.");
         // The result object is ignored, so any completed response counts as success, which lets
         // the adapter clear that beacon's URL so it is not sent again.
         if (null != callback) {
             callback.onResult(true);
         }
     }
}
