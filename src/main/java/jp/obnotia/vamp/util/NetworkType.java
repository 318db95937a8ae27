package jp.obnotia.vamp.util;

/**
 * The kinds of active network that the init task tells apart.
 */
public final class NetworkType {
    public static final int NONE = 0;
    public static final int WIFI = 1;
    public static final int OTHER = 2;
}
