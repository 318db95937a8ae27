package jp.maio.sdk.android;

/**
 * Stand-in for Maio's failure reasons (stubs/): the one that the stand-in reports.
 */
public enum FailNotificationReason {
    AD_STOCK_OUT
}
