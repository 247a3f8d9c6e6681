/*
 * Builds an ApiExecutor by reflection from an ApiClassSpec's type and attaches it to the bridge
 * under an instance id; run does the same work as instantiate.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;

class ApiCreator implements Runnable {
    public ApiExecutor executor;
    public final Context context;
    public final ApiBridge bridge;
    public final String instanceId;
    public final ApiClassSpec spec;

    public ApiCreator(Context context, ApiBridge bridge, String sessionId, String instanceId, JSONArray args, ApiClassSpec spec) {
        this.context = context;
        this.bridge = bridge;
        this.instanceId = instanceId;
        this.spec = spec;
    }

    /**
     * The type needs a public constructor taking a single Context. Reflection failures are
     * swallowed, which leaves executor null and skips attach, so callers must check executor.
     */
    public final void instantiate() {
        Class type = spec.type;
        try {
            executor = (ApiExecutor) type.getConstructor(Context.class).newInstance(context);
            executor.attach(bridge, instanceId);
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException ignored) {
        }
    }

    @Override
    public final void run() {
        instantiate();
    }
}
