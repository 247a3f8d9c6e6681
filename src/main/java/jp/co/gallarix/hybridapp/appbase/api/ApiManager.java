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
     * Maps API class name to class spec; a plain HashMap with no locking, so it must be filled
     * before concurrent lookups.
     */
    public static final HashMap<String, ApiClassSpec> classSpecs = new HashMap<>();
    /**
     * Session id to a map of instance id to executor; the inner maps are guarded by locking this
     * outer map.
     */
    public final Map executors = Collections.synchronizedMap(new HashMap());
    public WeakReference applicationRef;

    public static ApiManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Shuts every executor's pool for the session and forgets the session; unknown ids do
     * nothing.
     */
    public final void destroyExecutors(String sessionId) {
        synchronized (this.executors) {
            Map executors = (Map)this.executors.get(sessionId);
            if (executors != null) {
                Iterator iterator = executors.values().iterator();

                while(iterator.hasNext()) {
                    ApiExecutor executor = (ApiExecutor)iterator.next();
                    executor.shutdown();
                }

                this.executors.remove(sessionId);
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

    public final ApiExecutor findExecutor(String sessionId, String instanceId) {
        synchronized (this.executors) {
            Map executors = (Map)this.executors.get(sessionId);
            return executors != null ? (ApiExecutor)executors.get(instanceId) : null;
        }
    }

    /**
     * Instantiation runs outside the lock, so two racing calls for one instance id can both create
     * an executor; the later put wins.
     */
    public final ApiExecutor createExecutor(Context context, ApiBridge bridge, String sessionId, String className, String instanceId, JSONArray args) {
        synchronized (this.executors) {
            Map existing = (Map)this.executors.get(sessionId);
            if (existing != null && existing.containsKey(instanceId)) {
                return (ApiExecutor)existing.get(instanceId);
            }
        }

        ApiClassSpec spec = classSpecs.get(className);
        // Unknown class names fall back to DisabledApi rather than failing.
        if (spec == null) {
            spec = (new ApiClassSpec.Builder(className, DisabledApi.class)).build();
        }

        ApiCreator apiCreator = new ApiCreator(context, bridge, sessionId, instanceId, args, spec);
        apiCreator.instantiate();
        ApiExecutor executor = apiCreator.executor;
        if (executor != null) {
            synchronized (this.executors) {
                Map executorsPerSession = (Map)this.executors.get(sessionId);
                // If the session was never registered the new executor is returned but not
                // stored, so findExecutor will not see it.
                if (executorsPerSession != null) {
                    executorsPerSession.put(instanceId, executor);
                }
            }
        }

        return executor;
    }

    /**
     * Must run before createExecutor for the session, or created executors are not kept.
     */
    public final void registerBridge(String sessionId) {
        synchronized (this.executors) {
            if (!this.executors.containsKey(sessionId)) {
                this.executors.put(sessionId, new HashMap());
            }
        }
    }

    public static final class InstanceHolder {
        public static final ApiManager INSTANCE = new ApiManager();
    }
}
