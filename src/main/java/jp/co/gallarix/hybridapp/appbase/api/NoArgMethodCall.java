/*
 * Callable that runs a spec's no-argument handler with the call name. Returning TRUE signals
 * success to invokeMethod, and a thrown exception reaches it as an ExecutionException.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

public final class NoArgMethodCall implements Callable {
    public final ApiExecutor.MethodSpec spec;
    public final String callName;

    public NoArgMethodCall(ApiExecutor.MethodSpec spec, String callName) {
        this.spec = spec;
        this.callName = callName;
    }

    @Override
    public final Object call() {
        this.spec.noArgMethod.invoke(this.callName);
        return Boolean.TRUE;
    }
}
