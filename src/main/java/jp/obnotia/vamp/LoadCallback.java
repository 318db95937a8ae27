/*
 * Handles the outcome of one ad request for an AdController. Four failures reach dispatchEvent as
 * event 16: a failed request (code 1008), a reply marked failed (1005), an empty reply (1006) and
 * any exception while handling the reply (1007). A good reply goes to AdController.initializeAdnw
 * when the request came from initialize, or to startMediation otherwise.
 */
package jp.obnotia.vamp;

import org.json.JSONObject;

import jp.obnotia.vamp.util.Logger;
import jp.obnotia.vamp.util.ParamBuilder;
import jp.obnotia.vamp.util.ResultCallback;
import jp.obnotia.vamp.util.RetryCounter;

final class LoadCallback implements ResultCallback {
    private boolean initOnly;
    private AdController controller;

    LoadCallback(AdController controller, boolean isInitialize) {
        this.controller = controller;
        this.initOnly = isInitialize;
    }

    @Override
    public void onError(Exception exception) {
        Logger.debug("HTTP request failed.");
        exception.printStackTrace();
        controller.dispatchEvent(16, new VAMPAd("VAMP", 1008,
            VAMPError.SERVER_ERROR, (new ParamBuilder()).addParam("HTTP request failed.")));
    }

    @Override
    public void onResult(Object result) {
        Logger.debug("HTTP request succeeded.");
        try {
            // The cast, the JSON parse and both follow-up calls sit inside the try, so an
            // exception thrown by startMediation or initializeAdnw is also reported as 1007.
            JSONObject jsonObject = RetryCounter.parseJson((String)result);
            // The new AdList replaces the controller's earlier one before the checks, even when it
            // turns out failed or empty.
            controller.mediationResponse = new AdList(jsonObject);
            if (controller.mediationResponse.isFailed()) {
                Logger.debug(String.format("Received response is not mediation. [PlacementId:%s]",
                    controller.adConfig.placementId));
                controller.dispatchEvent(16, new VAMPAd("VAMP", 1005,
                    VAMPError.SERVER_ERROR, (new ParamBuilder()).addParam
                    (String.format("Received response is not mediation. [PlacementId:%s]",
                    controller.adConfig.placementId))));
                return;
            }
            if (controller.mediationResponse.isEmpty()) {
                Logger.debug("Received NoAd.");
                controller.dispatchEvent(16, new VAMPAd("VAMP", 1006,
                    VAMPError.NO_ADNETWORK));
                return;
            }
            if (initOnly) {
                AdController.initializeAdnw(controller);
                return;
            }
            AdController.startMediation(controller);
            return;
        } catch (Exception e) {
            controller.dispatchEvent(16, new VAMPAd("VAMP", 1007,
            VAMPError.SERVER_ERROR, (new ParamBuilder()).
            addParam("VAMP response error.")));
        }
    }
}
