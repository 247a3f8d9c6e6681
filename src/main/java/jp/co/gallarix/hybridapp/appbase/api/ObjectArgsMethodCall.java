/*
 * Callable that runs a spec's object-argument handler with the call name and args, then returns
 * TRUE for invokeMethod's success path.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class ObjectArgsMethodCall implements Callable {
    public final ApiExecutor.MethodSpec spec;
    public final String callName;
    public final Object args;

    public ObjectArgsMethodCall(ApiExecutor.MethodSpec spec, String callName, Object args) {
        this.spec = spec;
        this.callName = callName;
        this.args = args;
    }

    @Override
    public final Object call() {
        // The cast holds because invokeMethod builds this call only when args is a JSONObject.
        this.spec.objectArgsMethod.invoke(this.callName, (JSONObject) this.args);
        return Boolean.TRUE;
    }
}
