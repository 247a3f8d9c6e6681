/*
 * Tracks network connectivity for the app and forwards changes to registered
 * NetworkConnectivityListener objects. onCreate obtains the ConnectivityManager and registers one
 * shared NetworkCallback, and onDestroy unregisters it and clears the manager, so onCreate must
 * run first for any callback to arrive. The callback runs on the connectivity thread and walks the
 * synchronized listener list while holding its monitor. addListener and removeListener from other
 * threads therefore wait until a notification pass finishes.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

/**
 * Follows the default network through the platform ConnectivityManager callbacks and tells the
 * listeners when a connection becomes available or is lost.
 */
public class NetworkConnectivityPlugin implements INetworkConnectivityPlugin {
    public NetworkConnectivityPlugin() {
    }

    /**
     * Synchronized list; iterating it holds the list's own monitor.
     */
    public final List listeners = Collections.synchronizedList(new ArrayList());

    public ConnectivityManager connectivityManager;

    /**
     * Called on the connectivity thread.
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // A synchronized list must be locked by hand while it is iterated; without this a
            // concurrent add or remove could make the iterator throw
            // ConcurrentModificationException.
            synchronized (listeners) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((NetworkConnectivityListener)it.next()).onConnectionAvailable();
                }
            }
        }

        @Override
        public void onLost(Network network) {
            synchronized (listeners) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((NetworkConnectivityListener)it.next()).onConnectionLost();
                }
            }
        }
    };

    @Override
    public final void onCreate(BaseApplication application) {
        this.connectivityManager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 24 the callback follows only the default network the system uses. Earlier
        // versions register for any network with internet capability, so onAvailable and onLost
        // may fire once for each such network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.connectivityManager.registerDefaultNetworkCallback(this.networkCallback);
        } else {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            this.connectivityManager.registerNetworkCallback(request, this.networkCallback);
        }
    }

    @Override
    public final void onDestroy(BaseApplication application) {
        // Skips unregistering when onCreate never ran or onDestroy already ran; clearing the field
        // below makes a repeated call do nothing.
        if (this.connectivityManager != null) {
            this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
            this.connectivityManager = null;
        }
    }

    @Override
    public final void onApplicationTrimMemory(BaseApplication application, int level) {
    }

    @Override
    public final void addListener(NetworkConnectivityListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public final void removeListener(NetworkConnectivityListener listener) {
        this.listeners.remove(listener);
    }
}
