/*
 * Handles the value returned by a script evaluated in the WebView and, when that value is true,
 * binds the named session to the bridge. It stores the page's function names, makes the session
 * current, registers it with ApiManager and flushes queued work. It then delivers any pending
 * close and drops the executors of older sessions recorded for the same URL.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class FunctionRegistrationCallback implements ValueCallback {
    public final ApiBridge bridge;
    public final String createFunction;
    public final String errorFunction;
    public final String successFunction;
    public final String eventFunction;
    public final String sessionId;

    /**
     * startFunction, extraValue and extraFlags are accepted but not stored.
     */
    public FunctionRegistrationCallback(ApiBridge bridge, String startFunction, String createFunction, String errorFunction, String successFunction, String eventFunction, String sessionId, String extraValue, int extraFlags) {
        this.bridge = bridge;
        this.createFunction = createFunction;
        this.errorFunction = errorFunction;
        this.successFunction = successFunction;
        this.eventFunction = eventFunction;
        this.sessionId = sessionId;
    }

    @Override
    public final void onReceiveValue(Object value) {
        ApiBridge bridge = this.bridge;
        String result = (String) value;
        // Only a string equal to true, ignoring case, counts; null or any other value leaves the
        // bridge unchanged.
        if (Boolean.parseBoolean(result)) {
            ApiBridge.FunctionNames functionNames = new ApiBridge.FunctionNames(this.createFunction, this.errorFunction, this.successFunction, this.eventFunction);
            synchronized (bridge.functionNamesBySession) {
                bridge.functionNamesBySession.put(this.sessionId, functionNames);
            }
            // The session's names are stored before sessionId points to it. registerBridge runs
            // before flushQueued because executors created for an unregistered session are not
            // kept.
            bridge.sessionId = this.sessionId;
            ApiManager.InstanceHolder.INSTANCE.registerBridge(this.sessionId);
            bridge.flushQueued(true);
            // A pending close recorded on the bridge is delivered after the flush, then its flag
            // and URL are cleared.
            if (bridge.pendingClose) {
                bridge.notifyWebViewClosed(bridge.pendingCloseUrl);
                bridge.pendingClose = false;
                bridge.pendingCloseUrl = null;
            }
            synchronized (bridge.urlBySession) {
                // sessions previously bound to this bridge lose their executors
                ArrayList staleSessions = new ArrayList();
                for (Map.Entry entry : (Set<Map.Entry>) bridge.urlBySession.entrySet()) {
                    if (bridge.currentUrl.equals(entry.getValue())) {
                        staleSessions.add((String) entry.getKey());
                    }
                }
                // Removal happens in this second loop because changing urlBySession while
                // iterating its entry set would throw.
                for (String staleSession : (ArrayList<String>) staleSessions) {
                    ApiManager.InstanceHolder.INSTANCE.destroyExecutors(staleSession);
                    bridge.urlBySession.remove(staleSession);
                }
                // Recorded after the sweep, so this entry is not removed by it.
                bridge.urlBySession.put(this.sessionId, bridge.currentUrl);
            }
        }
    }
}
