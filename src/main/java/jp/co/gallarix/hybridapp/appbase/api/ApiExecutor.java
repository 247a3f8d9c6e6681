/*
 * Base for native APIs that a WebView page can call. A subclass registers named handlers in
 * methodSpecs, and attach then binds the instance to a bridge, which it holds weakly. invokeMethod
 * looks up a handler by name and runs it on the instance's cached thread pool, waiting for it to
 * finish. It reports an ApiError to the bridge when no handler fits or the run fails. Handlers
 * answer the page through invokeCallbackWithResult, invokeSuccessCallback or sendError, and each
 * of these sends nothing once the bridge is gone.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import androidx.core.content.ContextCompat;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApiExecutor {

    /**
     * Holds one registered handler. The register methods fill exactly one of the two method fields
     * and leave the other null, and permissions stays null unless the handler was registered with
     * permissions.
     */
    public static class MethodSpec {
        public final NoArgMethod noArgMethod;
        public final ObjectArgsMethod objectArgsMethod;
        public final String[] permissions;

        public MethodSpec(NoArgMethod noArgMethod, ObjectArgsMethod objectArgsMethod,
                             String[] permissions) {
            this.noArgMethod = noArgMethod;
            this.objectArgsMethod = objectArgsMethod;
            this.permissions = permissions;
        }
    }

    @FunctionalInterface
    public interface NoArgMethod {
        void invoke(String callName);
    }

    @FunctionalInterface
    public interface ObjectArgsMethod {
        void invoke(String callName, JSONObject args);
    }

    @FunctionalInterface
    public interface ArrayArgsMethod {
        void invoke(String callName, JSONArray args);
    }

    public interface CallbackResult<T> extends ApiBridge.CallbackResult<T> {
    }


    public final Context context;
    public String instanceId;
    /**
     * Weak, so the executor does not keep the bridge alive; it is null until attach runs, and
     * get() yields null once the bridge is collected.
     */
    public WeakReference bridgeRef;
    /**
     * Cached pool: threads are made on demand and reused, and after shutdown any further submit is
     * rejected.
     */
    public final ExecutorService executor;
    /**
     * Maps a method name to its MethodSpec; registration and invokeMethod may touch it from
     * different threads.
     */
    public final Map methodSpecs = Collections.synchronizedMap(new HashMap());

    public ApiExecutor(Context context) {
        this.context = context;
        this.executor = Executors.newCachedThreadPool();
    }

    public final void attach(ApiBridge bridge, String instanceId) {
        this.bridgeRef = new WeakReference(bridge);
        this.instanceId = instanceId;
    }

    public void shutdown() {
        this.executor.shutdown();
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Returns null both for an unknown method and for one registered without permissions.
     */
    public final String[] getRequiredPermissions(String method) {
        MethodSpec spec = (MethodSpec) this.methodSpecs.get(method);
        return spec != null ? spec.permissions : null;
    }

    /**
     * Requires attach to have run, since bridgeRef is used here without a null check; returns null
     * once the bridge has been collected.
     */
    public final WebView getWebView() {
        ApiBridge bridge = (ApiBridge) this.bridgeRef.get();
        return bridge != null ? bridge.webView : null;
    }

    /**
     * Checks the permissions the app's manifest requests, not whether they were granted. An exact
     * string match on one entry is enough, and a missing package or an empty list gives false.
     */
    public final boolean hasRequestedPermission(String permission) {
        try {
            PackageManager packageManager = this.context.getPackageManager();
            PackageInfo packageInfo =
                packageManager.getPackageInfo(this.context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo != null ? packageInfo.requestedPermissions : null;
            if (permissions != null) {
                for (String requested : permissions) {
                    if (requested.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return false;
    }

    public final boolean hasPermissions(String[] permissions) {
        Activity activity = (Activity) this.context;
        boolean result = false;
        for (String permission : permissions) {
            result |= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * Registering a name again replaces its earlier spec, whatever kind that spec was.
     */
    public final void registerNoArgMethod(String method, NoArgMethod noArgMethod) {
        synchronized (this.methodSpecs) {
            this.methodSpecs.put(method, new MethodSpec(noArgMethod, null, null));
        }
    }

    public final void registerObjectArgsMethod(String method, ObjectArgsMethod objectArgsMethod) {
        synchronized (this.methodSpecs) {
            this.methodSpecs.put(method, new MethodSpec(null, objectArgsMethod, null));
        }
    }

    public final void registerObjectArgsMethodWithPermissions(String method, ObjectArgsMethod objectArgsMethod, String[] permissions) {
        synchronized (this.methodSpecs) {
            this.methodSpecs.put(method,
                new MethodSpec(null, objectArgsMethod, permissions));
        }
    }

    /**
     * Blocks the calling thread until the handler finishes on the pool. A JSONObject args needs an
     * object handler, any other args except a JSONArray needs a no-arg handler, and a JSONArray
     * never matches. For example, a no-arg method called with {} builds no call and reports status
     * 4.
     */
    public final void invokeMethod(String method, String callName, Object args) {
        ApiBridge bridge;
        int status;
        Callable call = null;
        MethodSpec spec = (MethodSpec) this.methodSpecs.get(method);
        if (spec != null) {
            if (args instanceof JSONObject) {
                if (spec.objectArgsMethod != null) {
                    call = new ObjectArgsMethodCall(spec, callName, args);
                }
            } else if (!(args instanceof JSONArray) && spec.noArgMethod != null) {
                call = new NoArgMethodCall(spec, callName);
            }
        }

        String message = null;
        if (call != null) {
            try {
                // The call wrappers always return TRUE after the handler returns, so returning
                // here is the normal success path.
                boolean result = (Boolean) this.executor.submit(call).get();
                if (result) {
                    return;
                }

                status = 4;
            } catch (CancellationException | InterruptedException | ExecutionException
                | RejectedExecutionException e) {
                message = e.toString();
                status = 7;
            }
        } else {
            status = 4;
        }

        // The error is dropped when attach never ran or the bridge has been collected.
        bridge = this.bridgeRef != null ? (ApiBridge) this.bridgeRef.get() : null;
        if (bridge != null) {
            bridge.reportError(this, callName, new ApiError(status, message));
        }

    }

    public final void sendError(String callName, ApiError apiError) {
        ApiBridge bridge = this.bridgeRef != null ? (ApiBridge) this.bridgeRef.get() : null;
        if (bridge != null) {
            bridge.reportError(this, callName, apiError);
        }

    }

    /**
     * Sends an error that carries only the status, with a null message.
     */
    public final void rejectWithCode(int status, String callName) {
        this.sendError(callName, new ApiError(status, null));
    }

    /**
     * Calls the page's success function as window[name](sessionId, instanceId, callName,
     * ...results); the guard skips the call if the page has not defined that function. Each result
     * is appended stringified, e.g. results 1 and "a" add `, 1, "a"`.
     */
    public final void invokeCallbackWithResult(String callName, Object... result) {
        ApiBridge bridge = this.bridgeRef != null ? (ApiBridge) this.bridgeRef.get() : null;
        // Nothing is sent until the bridge has a session and function names are stored for that
        // session.
        if (bridge != null && bridge.sessionId != null) {
            ApiBridge.FunctionNames functionNames = (ApiBridge.FunctionNames) bridge.functionNamesBySession.get(bridge.sessionId);
            if (functionNames != null) {
                String prefix =
                    String.format("window[%1$s] && window[%1$s](%2$s, %3$s, %4$s",
                        JSONObject.quote(functionNames.successFunction), JSONObject.quote(bridge.sessionId),
                        JSONObject.quote(this.instanceId), JSONObject.quote(callName));
                StringBuilder sb = new StringBuilder(prefix);
                for (Object arg : result) {
                    sb.append(", " + JSONUtilities.toJsonString(arg));
                }

                sb.append(");");
                // ScriptResultCallback receives the script's value here, while
                // invokeSuccessCallback passes null instead.
                bridge.evaluateScript(sb.toString(), new ScriptResultCallback());
            }
        }

    }

    /**
     * Same script shape as invokeCallbackWithResult but calls the page function registered as
     * createFunction, with the transaction id in place of the callback name, and passes no result
     * callback.
     */
    public final void invokeSuccessCallback(String callName, Object... result) {
        ApiBridge bridge = this.bridgeRef != null ? (ApiBridge) this.bridgeRef.get() : null;
        // Same gating as invokeCallbackWithResult: no session or no stored names means no script
        // is run.
        if (bridge != null && bridge.sessionId != null) {
            ApiBridge.FunctionNames functionNames = (ApiBridge.FunctionNames) bridge.functionNamesBySession.get(bridge.sessionId);
            if (functionNames != null) {
                String prefix =
                    String.format("window[%1$s] && window[%1$s](%2$s, %3$s, %4$s",
                        JSONObject.quote(functionNames.createFunction), JSONObject.quote(bridge.sessionId),
                        JSONObject.quote(this.instanceId), JSONObject.quote(callName));
                StringBuilder sb = new StringBuilder(prefix);
                for (Object arg : result) {
                    sb.append(", " + JSONUtilities.toJsonString(arg));
                }

                sb.append(");");
                bridge.evaluateScript(sb.toString(), null);
            }
        }

    }

    /**
     * DispatchTask calls onStart right after it asks the bridge to start the activity for result.
     */
    public interface ActivityResultCallback {
        void onStart();

        void onResult(Intent intent);

        void onEnd();
    }

    public interface RequestPermissionResultCallback {
        void onResult(Map permissions);
    }
}
