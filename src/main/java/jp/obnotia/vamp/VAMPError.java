/*
 * Error kinds reported with failed ads. VAMP sets EXCEED_LIMIT itself after too many consecutive
 * failures.
 */
package jp.obnotia.vamp;

public enum VAMPError {
    UNKNOWN,
    SERVER_ERROR,
    NO_ADNETWORK,
    AD_EXPIRING,
    NEED_CONNECTION,
    EXCEED_LIMIT,
    MEDIATION_TIMEOUT,
    USER_CANCEL,
    NO_ADSTOCK,
    ADNETWORK_ERROR,
    SETTING_ERROR,
}
