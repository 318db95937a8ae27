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
    void load();

    boolean isLoading();

    /**
     * Is ready or not.
     *
     * @return Ready or not.
     */
    boolean isReady();

    boolean isPlaying();

    boolean isPaused();

    void show();

    boolean isShowing();

    void destroy();
}
