package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class ApiManager {

    /**
     * Maps executor type to class spec; a plain HashMap with no locking, so it must be filled
     * before concurrent lookups.
     */
    public static final HashMap<String, ApiClassSpec> classSpecs = new HashMap<>();
    /**
     * instanceId to a map of executorName to executor; the inner maps are guarded by locking this
     * outer map.
     */
    public final Map executors = Collections.synchronizedMap(new HashMap());
    public WeakReference activeBridge;

    public static ApiManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Shuts every executor's pool for the instance and forgets the instance; unknown ids do
     * nothing.
     */
    public final void destroyExecutors(String instanceId) {
        synchronized (this.executors) {
            Map executors = (Map)this.executors.get(instanceId);
            if (executors != null) {
                Iterator iterator = executors.values().iterator();

                while(iterator.hasNext()) {
                    ApiExecutor executor = (ApiExecutor)iterator.next();
                    executor.shutdown();
                }

                this.executors.remove(instanceId);
            }

        }
    }

    public final void visitExecutors() {
        synchronized (this.executors) {
            Iterator iterator = this.executors.values().iterator();

            while(iterator.hasNext()) {
                Map map = (Map)iterator.next();

                for (ApiExecutor executor : (Collection<ApiExecutor>) map.values()) {
                    // executors are only visited, nothing is called on them
                }
            }

        }
    }

    public final ApiExecutor findExecutor(String instanceId, String executorName) {
        synchronized (this.executors) {
            Map executors = (Map)this.executors.get(instanceId);
            return executors != null ? (ApiExecutor)executors.get(executorName) : null;
        }
    }

    /**
     * Instantiation runs outside the lock, so two racing calls for one name can both create an
     * executor; the later put wins.
     */
    public final ApiExecutor createExecutor(Context context, ApiBridge bridge, String instanceId, String executorType, String executorName, JSONArray constructorArgs) {
        synchronized (this.executors) {
            Map existing = (Map)this.executors.get(instanceId);
            if (existing != null && existing.containsKey(executorName)) {
                return (ApiExecutor)existing.get(executorName);
            }
        }

        ApiClassSpec spec = (ApiClassSpec) classSpecs.get(executorType);
        // Unknown types fall back to DisabledApi rather than failing.
        if (spec == null) {
            spec = (new ApiClassSpec.Builder(executorType, DisabledApi.class)).build();
        }

        ApiCreator apiCreator = new ApiCreator(context, bridge, instanceId, executorName, constructorArgs, spec);
        apiCreator.instantiate();
        ApiExecutor executor = apiCreator.executor;
        if (executor != null) {
            synchronized (this.executors) {
                Map executorsPerInstance = (Map)this.executors.get(instanceId);
                // If the instance was never registered the new executor is returned but not
                // stored, so findExecutor will not see it.
                if (executorsPerInstance != null) {
                    executorsPerInstance.put(executorName, executor);
                }
            }
        }

        return executor;
    }

    /**
     * Must run before createExecutor for the instance, or created executors are not kept.
     */
    public final void registerBridge(String instanceId) {
        synchronized (this.executors) {
            if (!this.executors.containsKey(instanceId)) {
                this.executors.put(instanceId, new HashMap());
            }
        }
    }

    public static final class InstanceHolder {
        public static final ApiManager INSTANCE = new ApiManager();
    }
}
