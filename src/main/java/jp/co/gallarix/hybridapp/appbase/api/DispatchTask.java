/*
 * Runnable carrying one deferred bridge action, chosen by kind. Kind 0 evaluates a script string
 * in the bridge's WebView, and any other kind starts an activity for result on behalf of an
 * executor.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Intent;
import android.webkit.ValueCallback;

import handlers.ActivityResultHandler;

public final class DispatchTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object callback;

    public DispatchTask(Object target, Object payload, Object callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Kind 0 expects an ApiBridge target, a String payload and a ValueCallback; other kinds
        // expect an ApiExecutor, an Intent and an ActivityResultCallback, or the casts throw.
        switch (this.kind) {
            case 0:
                ApiBridge bridge = (ApiBridge) this.target;
                // A disabled bridge drops the script, and its callback is never invoked.
                if (bridge.enabled) {
                    String script = (String) this.payload;
                    ValueCallback callback = (ValueCallback) this.callback;
                    bridge.webView.evaluateJavascript(script, callback);
                }

                return;
            default:
                ApiExecutor apiExecutor = (ApiExecutor) this.target;
                ApiBridge executorBridge = (ApiBridge) apiExecutor.bridgeRef.get();
                if (executorBridge != null) {
                    ApiExecutor.ActivityResultCallback activityCallback = (ApiExecutor.ActivityResultCallback) this.callback;
                    executorBridge.startActivityForResult((Intent) this.payload,
                        new ActivityResultHandler(4, activityCallback));
                    // onStart runs only after the launch request, and not at all if the executor's
                    // bridge is gone.
                    activityCallback.onStart();
                }

                return;
        }
    }
}
