/*
 * Robolectric tests of ApiBridge played from the page's side through the Page rule. startSession
 * answers with a window['start'] script that carries a session id and an info object. initApi
 * creates an executor instance for a namespace, and invokeApi answers with a script that carries
 * the transaction id, window['create'] for results or an object with a code for errors. Bridge
 * calls run on their own thread, as the WebView's bridge thread does, and answers are found among
 * the scripts that PageWebView records. ApiManager's executors map, keyed by session id, shows
 * which sessions still hold executors as pages enter and leave the history.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiBridgeTest {
	@Rule public final Page page = new Page();
	private ApiBridge bridge;
	/**
	 * Keyed by session id, as the containsKey checks on session ids below rely on.
	 */
	private final Map executors = ApiManager.getInstance().executors;

	@Before
	public void launch() {
		bridge = page.launch(Page.launcher()).bridge;
	}

	/** Plays initApi (init true) or invokeApi for transaction "x" as the page does, without waiting for an answer. */
	private void send(String sessionId, String namespace, String method, String args, boolean init) {
		// One text carries both the initApi fields (className, args) and the invokeApi fields
		// (methodName, transactionId "x"), so either call can read it; args is inserted raw, so
		// null becomes JSON null, while a null method becomes the string "null".
		String json = "{\"sessionId\":\"" + sessionId + "\",\"className\":\"" + namespace + "\",\"instanceId\":\"" + namespace
				+ "\",\"args\":" + args + ",\"methodName\":\"" + method + "\",\"transactionId\":\"x\"}";
		// Waits only until the bridge call returns, not for any answer script, so callers can
		// check state such as pendingInvocations in between.
		Page.onBridgeThread(() -> {
			if (init) {
				bridge.initApi(json);
			} else {
				bridge.invokeApi(json);
			}
			return null;
		});
	}

	/** Loads url as a page navigation does, its entry added to the history first (the host WebView keeps none). */
	private void load(String url) {
		page.shadow.pushEntryToHistory(url);
		page.webView.loadUrl(url);
		// Idling runs the load callbacks that the host WebView triggers, so the bridge sees the
		// navigation before the next step.
		Page.idle();
	}

	private JSONObject info(String sessionId) throws Exception {
		// The text after the session id argument, minus its last character, is parsed as the info
		// object.
		String start = page.script(0, s -> s.contains("('" + sessionId + "', "));
		return new JSONObject(start.substring(start.indexOf("', ") + 3, start.length() - 1));
	}

	@Test
	public void startGivesSessionIdAndInfo() throws Exception {
		String first = page.startSession();
		JSONObject info = info(first);
		assertEquals(32, first.length());
		assertEquals("Android", info.get("platformName"));
		assertEquals(6, info.get("contentsVersion"));
		assertEquals("example.client.app.client", info.get("appIdentifier"));
		assertEquals(first, bridge.sessionId);
		String second = page.startSession();
		assertNotEquals(first, second);
		// The uuid stays the same across sessions while each session gets a new id.
		assertEquals(info.get("uuid"), info(second).get("uuid"));
	}

	@Test
	public void invokeReachesExecutorAndAnswers() {
		assertTrue(page.call("localstorage", "setItem", "{\"key\":\"k\",\"value\":\"v\"}").startsWith("window[\"create\"]"));
		// The second call through Page is transaction t2, and it returns the "v" stored by the
		// setItem call before it.
		assertEquals("window[\"create\"] && window[\"create\"](\"" + page.sessionId + "\", \"localstorage\", \"t2\", \"v\");",
				page.call("localstorage", "getItem", "{\"key\":\"k\"}"));
	}

	@Test
	public void callsBeforeActiveSessionAreReplayedOnItsOwnExecutors() {
		// With the permission granted and GPS on, watchPosition runs without a permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		String sessionId = null;
		// the second start reloads the page: its calls must not run on the first session's executors
		for (int i = 0; i < 2; i++) {
			int from = page.scriptCount();
			Page.onBridgeThread(() -> {
				bridge.startSession("{\"v\":\"1\",\"p\":1,\"f\":[\"start\",\"create\",\"error\",\"success\",\"event\"]}");
				return null;
			});
			String start = page.script(from, s -> s.contains("window['start']('"));
			sessionId = start.substring(start.indexOf("('") + 2, start.indexOf("',"));
			// Sent before the start function is answered, so the session is not active yet and the
			// invoke waits in pendingInvocations.
			send(sessionId, "geolocation", null, "[]", true);
			send(sessionId, "geolocation", "watchPosition", "{\"watchId\":1}", false);
			assertEquals(1, bridge.pendingInvocations.size());
			from = page.scriptCount();
			// Answering "true" activates the session, and the held call is then replayed and
			// answered with watch id 1.
			page.shadow.callbacks.get(page.shadow.scripts.indexOf(start)).onReceiveValue("true");
			assertTrue(page.script(from, s -> s.contains("\"x\"")).endsWith("(\"" + sessionId + "\", \"geolocation\", \"x\", 1);"));
		}
		int from = page.scriptCount();
		send(sessionId, "geolocation", "clearWatch", "{\"watchId\":1}", false);
		// The predicate also accepts a single-quoted 'x' answer, so an error reply fails this
		// assertion rather than timing out.
		assertTrue(page.script(from, s -> s.contains("'x'") || s.contains("Stop")).contains("\"onWatchStop\", {\"watchId\":1}"));
	}

	@Test
	public void unknownNamespaceOrMethodAnswersError4() {
		assertTrue(page.call("nosuch", "m", null).endsWith("'nosuch', 't1', {\"code\":4});"));
		assertTrue(page.call("localstorage", "nosuch", null).endsWith("'localstorage', 't2', {\"code\":4});"));
		assertTrue(page.call("localstorage", "getLength", "[]").endsWith("'t3', {\"code\":4});"));
	}

	@Test
	public void missingPermissionIsAskedThenCallRuns() {
		LocationManager locationManager = (LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Before any permission is granted, the status answer ends with 4.
		assertTrue(page.call("geolocation", "getAuthorizationStatus", null).endsWith("\"t1\", 4);"));
		int from = page.scriptCount();
		send(page.sessionId, "geolocation", "getCurrentPosition", "{\"timeout\":5000}", false);
		Page.waitUntil(() -> shadowOf(page.activity).getLastRequestedPermission() != null);
		String[] asked = shadowOf(page.activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
		// While the permission prompt is open, no answer script has been evaluated.
		assertEquals(from, page.scriptCount());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		// 0 is PackageManager.PERMISSION_GRANTED, which lets the held getCurrentPosition continue.
		page.activity.onRequestPermissionsResult(shadowOf(page.activity).getLastRequestedPermission().requestCode, asked, new int[] {0});
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(35.5);
		shadowOf(locationManager).simulateLocation(location);
		assertTrue(page.script(from, s -> s.contains("\"x\"")).contains("\"latitude\":35.5"));
	}

	@Test
	public void sessionsWhosePageLeftHistoryLoseExecutors() {
		String first = page.startSession();
		page.call("localstorage", "getLength", null);
		send(first, "console", "log", null, false);
		Page.onBridgeThread(() -> {
			bridge.pauseSession(first);
			return null;
		});
		// Pausing the first session leaves no invocation held for later replay.
		assertTrue(bridge.pendingInvocations.isEmpty());
		String base = page.webView.getUrl().replace("index.html", "");
		// Pushes index.html into the history so that goBack from b.html returns to it.
		page.shadow.pushEntryToHistory(page.webView.getUrl());
		load(base + "b.html");
		String second = page.startSession();
		// Page already registered localstorage for the first session, so call() would skip
		// initApi; the second session's instance is created here.
		send(second, "localstorage", null, "[]", true);
		page.call("localstorage", "getLength", null);
		assertTrue(executors.containsKey(first) && executors.containsKey(second));
		Page.onBridgeThread(() -> {
			bridge.resumeSession(first);
			return null;
		});
		// Redirects Page.call to the resumed first session; its localstorage instance already
		// exists, and this is the third call, t3.
		page.sessionId = first;
		assertTrue(page.call("localstorage", "getLength", null).contains("(\"" + first + "\", \"localstorage\", \"t3\", 0);"));
		page.webView.goBack();
		// Loading c.html after going back drops b.html from the history, so the second session,
		// whose page was b.html, loses its executors while the first keeps its own.
		load(base + "c.html");
		assertTrue(executors.containsKey(first));
		assertFalse(executors.containsKey(second));
		String third = page.startSession();
		page.startSession();
		// Starting another session right after leaves the third session without executors.
		assertFalse(executors.containsKey(third));
	}

	@Test
	public void lifecycleEventsReachPage() {
		String sessionId = page.startSession();
		int from = page.scriptCount();
		// Pausing the activity sends a pause event script for the session, and resuming sends a
		// resume script.
		page.controller.pause();
		page.script(from, s -> s.equals("window['event'] && window['event']('" + sessionId + "', 'pause');"));
		page.controller.resume();
		page.script(from, s -> s.equals("window['event'] && window['event']('" + sessionId + "', 'resume');"));
	}
}
