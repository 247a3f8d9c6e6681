package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Test rule that starts the app as the host does (lifecycle provider, launcher activity), waits
 * for the entry page, and plays the page's side of the bridge protocol. The app's own
 * onTerminate ends each test, stopping the local server and closing the storage.
 */
public class Page extends ExternalResource {
	public ActivityController<BaseActivity> controller;
	public BaseActivity activity;
	public WebView webView;
	public PageWebView shadow;
	public ApiBridge bridge;
	public String sessionId;
	/**
	 * Namespaces that initApi has already run for, so each namespace is set up once per test.
	 */
	private final Set<String> instances = new HashSet<>();
	/**
	 * Counter for transaction ids t1, t2 and so on; unique within one Page.
	 */
	private int transactions;

	public static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Starts the launcher activity with the intent and waits until its WebView has loaded a page. */
	public Page launch(Intent intent) {
		// Registers the process lifecycle provider as the host does at start, so the app sees
		// foreground and background changes.
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "example.client.app.client.lifecycle-process");
		controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
		activity = controller.get();
		// The fragment, its WebView and the first load can come after setup, hence the polling.
		waitUntil(() -> activity.contentsFragment != null && activity.contentsFragment.webView != null
				&& ((PageWebView) Shadow.extract(activity.contentsFragment.webView)).getLastLoadedUrl() != null);
		webView = activity.contentsFragment.webView;
		shadow = Shadow.extract(webView);
		bridge = activity.contentsFragment.apiBridge;
		return this;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		// 500 rounds of 20 ms sleep, plus idling, give about ten seconds; the condition is checked
		// once more after the loop.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs a bridge call on its own thread, as the WebView's bridge thread does, idling meanwhile. */
	public static <T> T onBridgeThread(Callable<T> call) {
		Object[] result = new Object[2];
		// The call runs off the main thread while the main looper idles, so whatever it posts to
		// the main thread can run and the call can end.
		Thread thread = new Thread(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable t) {
				result[1] = t;
			}
		});
		thread.start();
		waitUntil(() -> !thread.isAlive());
		// A failure on the bridge thread is rethrown on the test thread.
		if (result[1] != null) {
			throw new AssertionError(result[1]);
		}
		@SuppressWarnings("unchecked") T value = (T) result[0];
		return value;
	}

	/** The first script evaluated from index from on that matches, waiting for it. */
	public String script(int from, Predicate<String> match) {
		String[] found = new String[1];
		waitUntil(() -> {
			// Scripts can be appended from other threads, so reads take the same lock as
			// PageWebView.
			synchronized (shadow.scripts) {
				for (int i = from; i < shadow.scripts.size() && found[0] == null; i++) {
					if (match.test(shadow.scripts.get(i))) {
						found[0] = shadow.scripts.get(i);
					}
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	public int scriptCount() {
		synchronized (shadow.scripts) {
			return shadow.scripts.size();
		}
	}

	/** Starts a session as the page does and answers the start function with true. */
	public String startSession() {
		int from = scriptCount();
		onBridgeThread(() -> {
			bridge.startSession("{\"v\":\"1\",\"p\":1,\"f\":[\"start\",\"create\",\"error\",\"success\",\"event\"]}");
			return null;
		});
		String script = script(from, text -> text.contains("window['start']('"));
		// callbacks runs parallel to scripts, so the script's index finds its callback.
		int index = shadow.scripts.indexOf(script);
		// The session id is the first quoted argument: "window['start']('abc', …" gives "abc".
		sessionId = script.substring(script.indexOf("('") + 2, script.indexOf("',"));
		// Answers as the page's start function does; "true" accepts the session.
		shadow.callbacks.get(index).onReceiveValue("true");
		idle();
		return sessionId;
	}

	/** Calls namespace.method with args (a JSON text, or null for none) and returns the answer script. */
	public String call(String namespace, String method, String args) {
		if (sessionId == null) {
			startSession();
		}
		if (instances.add(namespace)) {
			onBridgeThread(() -> {
				bridge.initApi("{\"sessionId\":\"" + sessionId + "\",\"className\":\"" + namespace + "\",\"instanceId\":\"" + namespace + "\",\"args\":[]}");
				return null;
			});
		}
		String transaction = "t" + (++transactions);
		int from = scriptCount();
		onBridgeThread(() -> {
			bridge.invokeApi("{\"sessionId\":\"" + sessionId + "\",\"instanceId\":\"" + namespace + "\",\"methodName\":\"" + method
					+ "\",\"transactionId\":\"" + transaction + "\"" + (args == null ? "" : ",\"args\":" + args) + "}");
			return null;
		});
		// An answer carries the transaction id as a later argument, quoted either way.
		return script(from, text -> text.contains(", \"" + transaction + "\"") || text.contains(", '" + transaction + "'"));
	}

	/** Writes the installed contents' contents.config.json and loads it, as the manager does at start. */
	public void config(String json) throws Exception {
		ContentsManager manager = ContentsManager.getInstance();
		// Directory of the currently installed contents, where the manager reads its config.
		File dir = ContentsManager.getVersionDirectory(manager.currentVersion, RuntimeEnvironment.getApplication(), manager.currentDigest);
		Files.write(new File(dir, "contents.config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
		manager.loadConfig(RuntimeEnvironment.getApplication());
	}

	@Override
	protected void after() {
		((BaseApplication) RuntimeEnvironment.getApplication()).onTerminate();
	}
}
