package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Receives the result of the script that installs the page's bridge functions and, on success,
 * binds the new session to the bridge.
 */
public final class FunctionRegistrationCallback implements ValueCallback {
    public final ApiBridge bridge;
    public final String callbackFunction;
    public final String errorFunction;
    public final String successFunction;
    public final String completeFunction;
    public final String sessionId;

    /**
     * extraName, extraValue and extraFlags are accepted but not stored.
     */
    public FunctionRegistrationCallback(ApiBridge bridge, String extraName, String callbackFunction, String errorFunction, String successFunction, String completeFunction, String sessionId, String extraValue, int extraFlags) {
        this.bridge = bridge;
        this.callbackFunction = callbackFunction;
        this.errorFunction = errorFunction;
        this.successFunction = successFunction;
        this.completeFunction = completeFunction;
        this.sessionId = sessionId;
    }

    @Override
    public final void onReceiveValue(Object value) {
        ApiBridge bridge = this.bridge;
        String result = (String) value;
        // Anything other than the script text "true" (case-insensitive) leaves the bridge disabled
        // and unregistered.
        if (Boolean.parseBoolean(result)) {
            ApiBridge.FunctionNames functionNames = new ApiBridge.FunctionNames(this.callbackFunction, this.errorFunction, this.successFunction, this.completeFunction);
            synchronized (bridge.executorsBySession) {
                bridge.executorsBySession.put(this.sessionId, functionNames);
            }
            // The session and its function names are in place before enabling, so callbacks fired
            // by the pending call can already find them.
            bridge.sessionId = this.sessionId;
            ApiManager.InstanceHolder.INSTANCE.registerBridge(this.sessionId);
            bridge.flushQueued(true);
            // Only one held call is kept; it is dispatched after enabling so it is not held back
            // again.
            if (bridge.pendingClose) {
                bridge.notifyWebViewClosed(bridge.pendingCloseUrl);
                bridge.pendingClose = false;
                bridge.pendingCloseUrl = null;
            }
            synchronized (bridge.urlByInstance) {
                // sessions previously bound to this bridge lose their executors
                ArrayList staleSessions = new ArrayList();
                for (Map.Entry entry : (Set<Map.Entry>) bridge.urlByInstance.entrySet()) {
                    if (bridge.currentUrl.equals(entry.getValue())) {
                        staleSessions.add((String) entry.getKey());
                    }
                }
                for (String staleSession : (ArrayList<String>) staleSessions) {
                    ApiManager.InstanceHolder.INSTANCE.destroyExecutors(staleSession);
                    bridge.urlByInstance.remove(staleSession);
                }
                // Done after removal so the new session is not itself treated as stale.
                bridge.urlByInstance.put(this.sessionId, bridge.currentUrl);
            }
        }
    }
}
