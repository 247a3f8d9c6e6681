/*
 * Connects page JavaScript to native API executors. The page calls startSession, which sends
 * device and app info to a page function and passes the page's callback names and a new session id
 * to FunctionRegistrationCallback. Then initApi creates executors through ApiManager and invokeApi
 * calls their methods. Work is queued in pendingInstances and pendingInvocations while no session
 * is active, no executor exists yet or permissions are missing, and flushQueued drains those
 * queues later. Results, errors and events go back to the page by evaluating `window['name'](...)`
 * scripts on the WebView, using the names stored per session in functionNamesBySession.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.ArraySet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.webkit.WebViewCompat;

import handlers.PermissionsCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.ApplicationPreferences;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.PermissionRequestRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiBridge {
    public final MutableLiveData pageTitle;
    public final ContentsFragment fragment;
    /**
     * InstanceInfo entries queued by initApi. flushQueued retries creating their executors and
     * removes each one that succeeds.
     */
    public final List pendingInstances;
    /**
     * InvokeInfo entries queued by invokeApi. They stay here until an executor for their instance
     * exists and, when checked, the needed permissions are granted.
     */
    public final List pendingInvocations;
    /**
     * Session id to FunctionNames, the JavaScript callback names of that session.
     */
    public final Map functionNamesBySession;
    /**
     * Session id to relative page URL; sessions whose URL leaves the back/forward history have
     * their executors destroyed in updateHistory.
     */
    public final Map urlBySession;
    public final MutableLiveData pageUrl;
    public final WebView webView;
    /**
     * When false, evaluateScript drops every script, so no result, error or event reaches the
     * page.
     */
    public boolean enabled;
    /**
     * The active session. It is null before the first session and right after startSession begins
     * a new one. While null, initApi and invokeApi queue their work, and dispatchEvent and
     * reportError send nothing.
     */
    public String sessionId;
    /**
     * Set by onWebViewClosed when a close arrives with no session; pendingCloseUrl keeps its URL,
     * which may be null.
     */
    public boolean pendingClose = false;
    public String pendingCloseUrl = null;
    /**
     * Relative URL last passed to updateHistory; startSession uses it to look up the status bar
     * and navigation bar rules.
     */
    public String currentUrl;

    public interface CallbackResult<T> extends ValueCallback<T> {
    }

    /**
     * Names of global functions defined by the page. Each is called as `window['name'] &&
     * window['name'](...)`, so a function the page lacks makes the call a no-op.
     */
    public static class FunctionNames {
        public final String createFunction;
        public final String errorFunction;
        public final String eventFunction;
        public final String successFunction;

        public FunctionNames(String createFunction, String errorFunction, String successFunction, String eventFunction) {
            this.createFunction = createFunction;
            this.errorFunction = errorFunction;
            this.successFunction = successFunction;
            this.eventFunction = eventFunction;
        }
    }

    /**
     * Arguments of a deferred initApi call, replayed by flushQueued through createExecutor.
     */
    public static class InstanceInfo {
        public final JSONArray args;
        public final String className;
        public final String instanceId;
        public final String sessionId;

        public InstanceInfo(String sessionId, String className, String instanceId, JSONArray args) {
            this.sessionId = sessionId;
            this.className = className;
            this.instanceId = instanceId;
            this.args = args;
        }
    }

    /**
     * Arguments of a deferred method call. args is whatever JSONObject.opt returned, so it may be
     * null.
     */
    public static class InvokeInfo {
        public final Object args;
        public final String instanceId;
        public final String methodName;
        public final String sessionId;
        public final String transactionId;

        public InvokeInfo(String sessionId, String instanceId, String methodName, String transactionId, Object args) {
            this.sessionId = sessionId;
            this.instanceId = instanceId;
            this.methodName = methodName;
            this.transactionId = transactionId;
            this.args = args;
        }
    }

    /**
     * The maps and lists are synchronized wrappers because JavascriptInterface methods are called
     * on a WebView background thread rather than the main thread.
     */
    public ApiBridge(ContentsFragment fragment, WebView webView) {
        this.pageTitle = new MutableLiveData();
        this.pageUrl = new MutableLiveData();
        this.functionNamesBySession = Collections.synchronizedMap(new HashMap());
        this.urlBySession = Collections.synchronizedMap(new HashMap());
        this.pendingInstances = Collections.synchronizedList(new ArrayList());
        this.pendingInvocations = Collections.synchronizedList(new ArrayList());
        this.fragment = fragment;
        this.webView = webView;
        this.enabled = true;
    }

    /**
     * Returns false without a context. An empty array yields true. Stops at the first permission
     * not granted.
     */
    public final boolean hasPermissions(String[] permissions) {
        Context context = this.fragment.getContext();
        if (null == context) {
            return false;
        }
        boolean granted = true;
        for (String permission : permissions) {
            granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                break;
            }
        }
        return granted;
    }

    /**
     * Empties both queues, taking each list's own lock in turn. Dropped calls get no error
     * callback.
     */
    public final void clearPending() {
        synchronized (this.pendingInstances) {
            this.pendingInstances.clear();
        }
        synchronized (this.pendingInvocations) {
            this.pendingInvocations.clear();
        }
    }

    /**
     * Expects JSON with v (string), p (int) and f (an array of function names: start, create,
     * error, success, event). A missing key or malformed JSON throws JSONException, which is
     * swallowed, so nothing happens.
     */
    @JavascriptInterface
    public void startSession(String json) {
        if (null == json) {
            return;
        }
        Context context = this.fragment.getContext();
        if (null == context) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            String v = object.getString("v");
            int p = object.getInt("p");
            JSONArray functions = object.getJSONArray("f");
            // With fewer than five function names the request is ignored silently.
            if (5 > functions.length()) {
                return;
            }
            String startFunction = functions.getString(0);
            String createFunction = functions.getString(1);
            String errorFunction = functions.getString(2);
            String successFunction = functions.getString(3);
            String eventFunction = functions.getString(4);
            // A random UUID with its hyphens removed and lowercased gives a 32-character hex
            // session id.
            String newSessionId = UUID.randomUUID().toString().replace("-", "").toLowerCase();
            HashMap info = new HashMap();
            info.put("platformName", "Android");
            info.put("platformVersion", Build.VERSION.RELEASE);
            info.put("deviceName", Build.MODEL);
            info.put("uuid", ApplicationPreferences.getUuid(context));
            info.put("baseVersion", "0.24.3");
            info.put("contentsVersion", ContentsManager.getInstance().currentVersion);
            // If the package lookup fails, only appVersionString and appVersionCode are left out;
            // appIdentifier is already set and the session still starts.
            try {
                Context applicationContext = context.getApplicationContext();
                String packageName = applicationContext.getPackageName();
                info.put("appIdentifier", packageName);
                PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(packageName, 0);
                info.put("appVersionString", packageInfo.versionName);
                // getLongVersionCode exists from API 28 (P); older systems report the int
                // versionCode instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.put("appVersionCode", Long.valueOf(packageInfo.getLongVersionCode()));
                } else {
                    info.put("appVersionCode", Integer.valueOf(packageInfo.versionCode));
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            PackageInfo currentWebViewPackage = WebViewCompat.getCurrentWebViewPackage(context);
            if (currentWebViewPackage != null) {
                info.put("webViewVersion", currentWebViewPackage.versionName);
            }
            ContentsManager contentsManager = ContentsManager.getInstance();
            ContentsConfig.StatusBarRule statusBarRule = contentsManager.findStatusBarRule(this.currentUrl);
            ContentsConfig.NavigationBarRule navigationBarRule = contentsManager.findNavigationBarRule(this.currentUrl);
            // The cast requires the fragment's context to be a BaseActivity; a ClassCastException
            // is not caught by the JSONException handler.
            BaseActivity baseActivity = (BaseActivity) context;
            // A bar height is sent only for a bar that is shown and overlays the content. For
            // example, a status bar with style NONE sends no statusBarHeight even if overlay is
            // true.
            if (ContentsConfig.StatusBarStyle.NONE != statusBarRule.style && statusBarRule.overlay) {
                info.put("statusBarHeight", baseActivity.topInsetDp);
            }
            if (ContentsConfig.NavigationBarStyle.NONE != navigationBarRule.style && navigationBarRule.overlay) {
                info.put("navigationBarHeight", baseActivity.bottomInsetDp);
            }
            // Clearing sessionId before calling the page means page calls arriving meanwhile are
            // queued, and events are dropped until a session is set again.
            this.sessionId = null;
            // With f[0] = "start" the script is `window['start'] && window['start']('<32-hex id>',
            // <info JSON>)`. The callback receives every name plus the new id, v and p.
            evaluateScript(String.format("window['%1$s'] && window['%1$s']('%2$s', %3$s)", startFunction, newSessionId, JSONUtilities.toJsonString(info)), new FunctionRegistrationCallback(this, startFunction, createFunction, errorFunction, successFunction, eventFunction, newSessionId, v, p));
        } catch (JSONException ignored) {
        }
    }

    @JavascriptInterface
    public void pauseSession(String sessionId) {
        if (null == sessionId) {
            return;
        }
        ApiManager manager = ApiManager.InstanceHolder.INSTANCE;
        synchronized (manager.executors) {
            Map executors = (Map) manager.executors.get(sessionId);
            if (executors != null) {
                for (ApiExecutor executor : (Collection<ApiExecutor>) executors.values()) {
                    executor.onStart();
                }
            }
        }
        // Queued instances and invocations are discarded whichever session they belong to.
        clearPending();
    }

    @JavascriptInterface
    public void resumeSession(String sessionId) {
        if (null == sessionId) {
            return;
        }
        String currentSessionId = this.sessionId;
        // The session switches only when one is already active and a different id is given. A null
        // current session or the same id leaves state unchanged.
        if (null == currentSessionId || currentSessionId.equals(sessionId)) {
            return;
        }
        this.sessionId = sessionId;
        ApiManager manager = ApiManager.InstanceHolder.INSTANCE;
        synchronized (manager.executors) {
            Map executors = (Map) manager.executors.get(sessionId);
            if (executors != null) {
                for (ApiExecutor executor : (Collection<ApiExecutor>) executors.values()) {
                    executor.getClass();
                }
            }
        }
    }

    @JavascriptInterface
    public void initApi(String json) {
        String sessionId;
        String className;
        String instanceId;
        Context context;
        JSONArray args;
        // A null JSON string or a fragment without a context drops the request with no queueing.
        if (null == json || null == (context = this.fragment.getContext())) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            sessionId = object.getString("sessionId");
            className = object.getString("className");
            instanceId = object.getString("instanceId");
            args = object.getJSONArray("args");
        } catch (JSONException ignored) {
            return;
        }
        String currentSessionId = this.sessionId;
        if (null != currentSessionId) {
            // Requests for a session other than the active one are discarded.
            if (!currentSessionId.equals(sessionId)) {
                return;
            }
            final ApiExecutor executor = ApiManager.InstanceHolder.INSTANCE.createExecutor(context, this, sessionId, className, instanceId, args);
            if (null != executor) {
                ArraySet missingPermissions = new ArraySet();
                // Iterating a synchronized list needs its lock held; without it, a concurrent add
                // from the JavaScript thread could throw ConcurrentModificationException.
                synchronized (this.pendingInvocations) {
                    for (InvokeInfo invokeInfo : (List<InvokeInfo>) this.pendingInvocations) {
                        String[] requiredPermissions = executor.getRequiredPermissions(invokeInfo.methodName);
                        if (null != requiredPermissions && !hasPermissions(requiredPermissions)) {
                            missingPermissions.addAll(Arrays.asList(requiredPermissions));
                        }
                    }
                    // With nothing missing, queued calls for this instance run now and leave the
                    // queue, and the instance itself is not queued.
                    if (missingPermissions.isEmpty()) {
                        Iterator iterator = this.pendingInvocations.iterator();
                        while (iterator.hasNext()) {
                            InvokeInfo pending = (InvokeInfo) iterator.next();
                            if (pending.instanceId.equals(executor.instanceId)) {
                                executor.invokeMethod(pending.methodName, pending.transactionId, pending.args);
                                iterator.remove();
                            }
                        }
                        return;
                    }
                    // ArraySet removes duplicates, so each missing permission is requested once,
                    // with a PermissionsCallback to handle the answer.
                    String[] permissions = new String[missingPermissions.size()];
                    missingPermissions.toArray(permissions);
                    requestPermissions(permissions, new PermissionsCallback(3, this));
                }
            }
        }
        // Reached when no session is active, when createExecutor returned null, or after
        // permissions were requested; flushQueued retries the entry later.
        InstanceInfo instanceInfo = new InstanceInfo(sessionId, className, instanceId, args);
        synchronized (this.pendingInstances) {
            this.pendingInstances.add(instanceInfo);
        }
    }

    @JavascriptInterface
    public void invokeApi(String json) {
        if (null == json) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            String sessionId = object.getString("sessionId");
            String instanceId = object.getString("instanceId");
            String methodName = object.getString("methodName");
            String transactionId = object.getString("transactionId");
            // opt yields null when args is absent, so a method may receive null arguments.
            Object args = object.opt("args");
            String currentSessionId = this.sessionId;
            if (null != currentSessionId) {
                if (!currentSessionId.equals(sessionId)) {
                    return;
                }
                ApiExecutor executor = ApiManager.InstanceHolder.INSTANCE.findExecutor(sessionId, instanceId);
                if (null != executor) {
                    String[] requiredPermissions = executor.getRequiredPermissions(methodName);
                    // A null result from getRequiredPermissions means the method needs no
                    // permission.
                    if (null == requiredPermissions || hasPermissions(requiredPermissions)) {
                        executor.invokeMethod(methodName, transactionId, args);
                        return;
                    }
                    // After the permission request, control falls through, so the call is queued
                    // for a later flushQueued.
                    requestPermissions(requiredPermissions, new PermissionsCallback(3, this));
                }
            }
            InvokeInfo invokeInfo = new InvokeInfo(sessionId, instanceId, methodName, transactionId, args);
            synchronized (this.pendingInvocations) {
                this.pendingInvocations.add(invokeInfo);
            }
        } catch (JSONException e) {
            // A missing sessionId, instanceId, methodName or transactionId ends here: the call is
            // logged and not queued.
            Log.e("HybridApp_ApiBridge", e.toString());
        }
    }

    public final void notifyWebViewClosed(String url) {
        HashMap<String, Object> params = null;
        // Without a URL the event is sent with no parameter object.
        if (url != null) {
            params = new HashMap<>();
            params.put("url", url);
        }
        dispatchEvent("webviewclosed", params);
    }

    public final void onWebViewClosed(String url) {
        // With no session, dispatchEvent would drop the event, so the close and its URL are kept
        // in the pending fields instead.
        if (null == this.sessionId) {
            this.pendingClose = true;
            this.pendingCloseUrl = url;
            return;
        }
        this.pendingClose = false;
        this.pendingCloseUrl = null;
        notifyWebViewClosed(url);
    }

    /**
     * Calls the session's event function with the session id, the event name and optional params
     * serialized by JSONUtilities, e.g. `window['ev'] && window['ev']('<id>', 'pause');`. Nothing
     * is sent without a session or registered names.
     */
    public final void dispatchEvent(String event, HashMap params) {
        String currentSessionId = this.sessionId;
        if (null == currentSessionId) {
            return;
        }
        FunctionNames functionNames = (FunctionNames) this.functionNamesBySession.get(currentSessionId);
        if (null == functionNames) {
            return;
        }
        StringBuilder sb = new StringBuilder(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s'", functionNames.eventFunction, this.sessionId, event));
        if (null != params) {
            sb.append(", " + JSONUtilities.toJsonString(params));
        }
        sb.append(");");
        evaluateScript(sb.toString(), null);
    }

    /**
     * Drains the queues in two passes. The first tries to create each queued instance and run its
     * queued calls; the second runs the remaining calls on any executor already registered. With
     * checkPermissions false no permission is checked, and every call that has an executor runs.
     * Permissions found missing in either pass are requested together once at the end.
     */
    public final void flushQueued(boolean checkPermissions) {
        Context context = this.fragment.getContext();
        if (null == context) {
            return;
        }
        ArraySet missingPermissions = new ArraySet();
        synchronized (this.pendingInstances) {
            Iterator instanceIterator = this.pendingInstances.iterator();
            while (instanceIterator.hasNext()) {
                InstanceInfo instanceInfo = (InstanceInfo) instanceIterator.next();
                ApiExecutor executor = ApiManager.InstanceHolder.INSTANCE.createExecutor(context, this, instanceInfo.sessionId, instanceInfo.className, instanceInfo.instanceId, instanceInfo.args);
                if (null != executor) {
                    // A created instance leaves the queue; one whose creation returned null stays
                    // for the next flush.
                    instanceIterator.remove();
                    synchronized (this.pendingInvocations) {
                        if (checkPermissions) {
                            for (InvokeInfo invokeInfo : (List<InvokeInfo>) this.pendingInvocations) {
                                String[] requiredPermissions = executor.getRequiredPermissions(invokeInfo.methodName);
                                if (null != requiredPermissions && !hasPermissions(requiredPermissions)) {
                                    missingPermissions.addAll(Arrays.asList(requiredPermissions));
                                }
                            }
                        }
                        // missingPermissions collects across instances, so once any permission is
                        // missing, no later instance runs its calls in this pass.
                        if (missingPermissions.isEmpty()) {
                            Iterator invocationIterator = this.pendingInvocations.iterator();
                            while (invocationIterator.hasNext()) {
                                InvokeInfo pending = (InvokeInfo) invocationIterator.next();
                                if (pending.instanceId.equals(executor.instanceId)) {
                                    executor.invokeMethod(pending.methodName, pending.transactionId, pending.args);
                                    invocationIterator.remove();
                                }
                            }
                        }
                    }
                }
            }
        }
        synchronized (this.pendingInvocations) {
            if (checkPermissions) {
                for (InvokeInfo invokeInfo : (List<InvokeInfo>) this.pendingInvocations) {
                    ApiExecutor executor = ApiManager.InstanceHolder.INSTANCE.findExecutor(invokeInfo.sessionId, invokeInfo.instanceId);
                    // A call whose instance has no executor is skipped by the check, and below it
                    // stays queued.
                    if (null == executor) {
                        continue;
                    }
                    String[] requiredPermissions = executor.getRequiredPermissions(invokeInfo.methodName);
                    if (null != requiredPermissions && !hasPermissions(requiredPermissions)) {
                        missingPermissions.addAll(Arrays.asList(requiredPermissions));
                    }
                }
            }
            if (missingPermissions.isEmpty()) {
                Iterator invocationIterator = this.pendingInvocations.iterator();
                while (invocationIterator.hasNext()) {
                    InvokeInfo pending = (InvokeInfo) invocationIterator.next();
                    ApiExecutor executor = ApiManager.InstanceHolder.INSTANCE.findExecutor(pending.sessionId, pending.instanceId);
                    if (null != executor) {
                        executor.invokeMethod(pending.methodName, pending.transactionId, pending.args);
                        invocationIterator.remove();
                    }
                }
            }
        }
        // Example: two calls needing the same permission and one needing another lead to a single
        // request for the two distinct permissions.
        if (missingPermissions.isEmpty()) {
            return;
        }
        String[] permissions = new String[missingPermissions.size()];
        missingPermissions.toArray(permissions);
        requestPermissions(permissions, new PermissionsCallback(3, this));
    }

    /**
     * Records the current relative URL and destroys the executors of each session whose page is no
     * longer in the back/forward list.
     */
    public final void updateHistory(WebView webView, String url) {
        ContentsManager contentsManager = ContentsManager.getInstance();
        this.currentUrl = contentsManager.toRelativeUrl(url);
        WebBackForwardList backForwardList = webView.copyBackForwardList();
        ArrayList historyUrls = new ArrayList();
        int size = backForwardList.getSize();
        backForwardList.getCurrentIndex();
        for (int i = 0; i < size; i++) {
            String relativeUrl = contentsManager.toRelativeUrl(backForwardList.getItemAtIndex(i).getUrl());
            // History entries that toRelativeUrl maps to null are ignored.
            if (null != relativeUrl) {
                historyUrls.add(relativeUrl);
            }
        }
        synchronized (this.urlBySession) {
            // Keys are collected first and removed afterwards, because removing while iterating
            // entrySet would throw ConcurrentModificationException. Example: history [a.html,
            // b.html] with {s1→a.html, s2→c.html} destroys s2 only.
            ArrayList staleInstances = new ArrayList();
            for (Map.Entry entry : (Set<Map.Entry>) this.urlBySession.entrySet()) {
                if (!historyUrls.contains(entry.getValue())) {
                    staleInstances.add((String) entry.getKey());
                }
            }
            Iterator iterator = staleInstances.iterator();
            while (iterator.hasNext()) {
                String instanceKey = (String) iterator.next();
                ApiManager.InstanceHolder.INSTANCE.destroyExecutors(instanceKey);
                this.urlBySession.remove(instanceKey);
            }
        }
    }

    /**
     * Calls onStop on every executor of every session, then sends a pause event to the current
     * session's page only.
     */
    public final void pauseAll() {
        ApiManager manager = ApiManager.InstanceHolder.INSTANCE;
        synchronized (manager.executors) {
            Iterator iterator = manager.executors.values().iterator();
            while (iterator.hasNext()) {
                for (ApiExecutor executor : (Collection<ApiExecutor>) ((Map) iterator.next()).values()) {
                    executor.onStop();
                }
            }
        }
        dispatchEvent("pause", null);
    }

    public final void resumeAll() {
        ApiManager manager = ApiManager.InstanceHolder.INSTANCE;
        synchronized (manager.executors) {
            Iterator iterator = manager.executors.values().iterator();
            while (iterator.hasNext()) {
                for (ApiExecutor executor : (Collection<ApiExecutor>) ((Map) iterator.next()).values()) {
                    executor.getClass();
                }
            }
        }
        // Only the current session's page receives the resume event; nothing is sent without a
        // session.
        dispatchEvent("resume", null);
    }

    /**
     * Detaches observers the fragment registered, drops queued work and forgets every session's
     * callback names. Until names are registered again, dispatchEvent and reportError send
     * nothing.
     */
    public final void reset() {
        this.pageTitle.removeObservers(this.fragment);
        this.pageUrl.removeObservers(this.fragment);
        clearPending();
        synchronized (this.functionNamesBySession) {
            this.functionNamesBySession.clear();
        }
    }

    /**
     * Calls the error function with the session id, the executor's instance id, the transaction id
     * and, when apiError is given, a {code, message} object. message is left out when null.
     */
    public final void reportError(ApiExecutor apiExecutor, String transactionId, ApiError apiError) {
        String currentSessionId = this.sessionId;
        if (null == currentSessionId) {
            return;
        }
        FunctionNames functionNames = (FunctionNames) this.functionNamesBySession.get(currentSessionId);
        if (null == functionNames) {
            return;
        }
        StringBuilder sb = new StringBuilder(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'", functionNames.errorFunction, this.sessionId, apiExecutor.instanceId, transactionId));
        if (null != apiError) {
            HashMap details = new HashMap();
            details.put("code", apiError.code);
            String message = apiError.message;
            if (null != message) {
                details.put("message", message);
            }
            sb.append(", " + JSONUtilities.toJsonString(details));
        }
        sb.append(");");
        evaluateScript(sb.toString(), null);
    }

    /**
     * Posting to the WebView runs the script on the UI thread, which WebView calls require. When
     * disabled, the script is dropped and valueCallback is never called.
     */
    public final void evaluateScript(String script, ValueCallback valueCallback) {
        if (!this.enabled) {
            return;
        }
        this.webView.post(new DispatchTask(this, script, valueCallback, 0));
    }

    public final void requestPermissions(String[] permissions, ContentsFragment.OnRequestPermissionsResultHandler handler) {
        ContentsFragment contentsFragment = this.fragment;
        Activity activity = contentsFragment.getActivity();
        // Without an attached activity the request is dropped, and the handler is never called.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new PermissionRequestRunnable(contentsFragment, permissions, handler));
    }

    public final void startActivityForResult(Intent intent, ContentsFragment.OnActivityResultHandler handler) {
        this.fragment.startActivityForResult(intent, handler);
    }
}
