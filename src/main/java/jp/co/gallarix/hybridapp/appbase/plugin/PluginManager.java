/*
 * Keeps a fixed table that maps plugin names to classes, plus a cache of created plugin instances,
 * handed out through the process-wide instance. getPlugin first checks the cache. On a miss it
 * looks the name up in the static table, builds the class through its public no-argument
 * constructor, caches it, and then calls onCreate with the application held by applicationRef. The
 * static initializer fills the table once with four entries, so only those names ever produce a
 * plugin.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import android.util.ArrayMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase.FirebasePlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.VibratorPlugin;

public class PluginManager {
    public static PluginManager getInstance() {
        return InstanceHolder.instance;
    }

    public static final class InstanceHolder {
        public static final PluginManager instance = new PluginManager();
    }

    /**
     * Must be set before the first cache miss, since getPlugin calls get() on it without a null
     * check. If the application has been collected, the plugin is still cached but onCreate is
     * skipped.
     */
    public WeakReference applicationRef;

    public final Map<String, IPluginBase> pluginInstances = Collections.synchronizedMap(new ArrayMap<String, IPluginBase>());

    public static final HashMap<String, PluginClassSpec> pluginSpecs;

    /**
     * Reflection failures of the listed kinds come back as null, including a class with no public
     * no-argument constructor. getPlugin treats that null like an unknown name and does not cache
     * it.
     */
    public static IPluginBase createPlugin(Class pluginClass) {
        try {
            return (IPluginBase)pluginClass.getConstructor().newInstance();
        }
        catch (NoSuchMethodException | SecurityException | IllegalAccessException | InstantiationException | InvocationTargetException ignored) {
            return null;
        }
    }

    /**
     * Creates a plugin lazily on first request and caches it. Unknown names or failed construction
     * return null. Two threads missing the cache together can each build an instance; the first
     * put wins, and the other instance is dropped before its onCreate.
     */
    public final IPluginBase getPlugin(String pluginName) {
        // A cache hit returns at once, and onCreate is never run again for a cached plugin.
        IPluginBase plugin = this.pluginInstances.get(pluginName);
        if (plugin == null) {
            PluginClassSpec spec = pluginSpecs.get(pluginName);
            if (spec != null) {
                plugin = createPlugin(spec.pluginClass);
                if (plugin != null) {
                    synchronized (this.pluginInstances) {
                        IPluginBase cached = this.pluginInstances.putIfAbsent(pluginName, plugin);
                        if (cached != null) {
                            return cached;
                        }
                    }
                    // onCreate runs outside the lock, after the instance is already in the cache.
                    BaseApplication application = (BaseApplication)this.applicationRef.get();
                    if (application != null) {
                        plugin.onCreate(application);
                    }
                }
            }
        }

        return plugin;
    }

    static {
        // Names missing from the spec table (e.g. screenshot_detector) are looked up as null.
        HashMap<String, PluginClassSpec> specs = new HashMap<>();
        PluginClassSpec firebaseSpec = new PluginClassSpec.Builder("firebase", FirebasePlugin.class).build();
        specs.put(firebaseSpec.name, firebaseSpec);
        PluginClassSpec firebaseMessagingSpec = new PluginClassSpec.Builder("firebase_messaging", FirebaseMessagingPlugin.class).build();
        specs.put(firebaseMessagingSpec.name, firebaseMessagingSpec);
        PluginClassSpec networkConnectivitySpec = new PluginClassSpec.Builder("network_connectivity", NetworkConnectivityPlugin.class).build();
        specs.put(networkConnectivitySpec.name, networkConnectivitySpec);
        PluginClassSpec vibratorSpec = new PluginClassSpec.Builder("vibrator", VibratorPlugin.class).build();
        specs.put(vibratorSpec.name, vibratorSpec);
        pluginSpecs = specs;
    }
}
