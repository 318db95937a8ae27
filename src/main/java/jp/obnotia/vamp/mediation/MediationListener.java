package jp.obnotia.vamp.mediation;

import jp.obnotia.vamp.VAMPAd;

/**
 * Listener for mediation events.
 *
 */
public interface MediationListener {


    /**
     * Event listener.
     *
     * @param event The event flags.
     * @param ad The ad.
     */
    void onEvent(int event, VAMPAd ad);
}
