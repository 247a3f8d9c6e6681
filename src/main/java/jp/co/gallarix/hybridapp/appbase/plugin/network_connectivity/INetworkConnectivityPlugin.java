package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Plugin registered as "network_connectivity"; passes connection changes to its listeners.
 */
public interface INetworkConnectivityPlugin extends IPluginBase {
    /**
     * In NetworkConnectivityPlugin, a listener added twice is called twice for each change.
     */
    void addListener(NetworkConnectivityListener listener);
    void removeListener(NetworkConnectivityListener listener);
}
