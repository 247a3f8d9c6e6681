package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

/**
 * Told when the device's network connection comes and goes; may be called on any thread.
 */
public interface NetworkConnectivityListener {
    /**
     * The network is not passed on, so listeners cannot tell which network came up.
     */
    void onConnectionAvailable();
    void onConnectionLost();
}
