package jp.obnotia.vamp;

/**
 * Initial values shared by the controller's state fields.
 */
final class Defaults {
    static final int INITIAL = 0;
}
