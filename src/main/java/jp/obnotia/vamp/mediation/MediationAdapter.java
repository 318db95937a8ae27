package jp.obnotia.vamp.mediation;

/**
 * The interface of a mediation adapter.
 *
 */
public interface MediationAdapter {


    /**
     * Returns the name of mediation.
     * @return sdk name.
     */
    String getAdapterName();


    /**
     * BaseMediationAdapter implements none of these lifecycle methods, so every concrete adapter
     * supplies them.
     */
    void startInit();

    boolean needsInit();

    /**
     * Whether the network SDK classes are present.
     *
     * @return Available or not.
     */
    boolean isClassAvailable();

    boolean checkOSVersion();

    boolean isReady();

    void show();

    boolean load();

    void destroy();
}
