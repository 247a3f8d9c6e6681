package jp.co.gallarix.hybridapp.appbase;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.*;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The WebView clients as ContentsFragment installs them, driven as WebView and the page do. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {
	@Rule public final Page page = new Page();

	/**
	 * Local-server URL of a contents path, as the app itself builds it, so expectations follow the
	 * server's current port.
	 */
	private String url(String path) {
		return ContentsManager.getInstance().getServerUrl(path);
	}

	/**
	 * True means the client handled the URL itself and WebView must not load it; false means
	 * WebView loads it in place.
	 */
	private boolean open(String url) {
		return page.shadow.getWebViewClient().shouldOverrideUrlLoading(page.webView, url);
	}

	/**
	 * Idles first because the launch can be posted to the main looper; returns null when nothing
	 * was started for a result.
	 */
	private ShadowActivity.IntentForResult forResult() {
		Page.idle();
		return shadowOf(page.activity).getNextStartedActivityForResult();
	}

	/** Answers a launched contract and returns the webviewclosed event that the page gets. */
	private String closed(int requestCode, Object result) {
		// Counted before the result is dispatched, so a webviewclosed event left by an earlier
		// view is not matched.
		int from = page.scriptCount();
		page.activity.getActivityResultRegistry().dispatchResult(requestCode, result);
		return page.script(from, s -> s.contains("'webviewclosed'"));
	}

	private void load(String path) {
		page.webView.loadUrl(url(path));
		Page.idle();
	}

	/**
	 * Idles after the click so the button's listener has settled the JS result before the test
	 * reads it.
	 */
	private AlertDialog click(int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		Page.idle();
		return dialog;
	}

	/**
	 * Idles before answering so the client has made its request, and again after so the grant or
	 * deny callback has run.
	 */
	private void permissions(Map<String, Boolean> answer) {
		Page.idle();
		page.activity.getActivityResultRegistry().dispatchResult(shadowOf(page.activity).getLastRequestedPermission().requestCode, answer);
		Page.idle();
	}

	@Test
	public void linksOpenTheirApps() {
		page.launch(Page.launcher());
		// Comma-separated recipients become one EXTRA_EMAIL array; subject and body become extras
		// of an ACTION_SEND, not query text.
		assertTrue(open("mailto:a@x.jp,b@x.jp?subject=S&body=B"));
		Intent mail = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertArrayEquals(new String[] {"a@x.jp", "b@x.jp"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("B", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(open("tel:0123"));
		Intent dial = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:0123", dial.getDataString());

		// Only the marker is taken out of the query; the other parameters keep their order and
		// encoding: "a=1&_native_open_external&b=%2F" becomes "a=1&b=%2F".
		assertTrue(open("https://example.com/p?a=1&_native_open_external&b=%2F"));
		assertEquals("https://example.com/p?a=1&b=%2F", shadowOf(page.activity).getNextStartedActivity().getDataString());
		// a page of the local server is never exported, nor closes a normal activity: it loads in place
		assertFalse(open(url("p.html?_native_open_external")));
		assertFalse(open(url("p.html?_native_close")));
		assertFalse(page.activity.isFinishing());
		assertFalse(open(url("p.html?a=1")));
		assertNull(shadowOf(page.activity).getNextStartedActivity());

		// The _native_load_url value is resolved on the local server: "next.html?q=1" loads
		// url("next.html?q=1"). The load can be posted, hence the wait.
		assertTrue(open("https://example.com/?_native_load_url=" + Uri.encode("next.html?q=1")));
		Page.waitUntil(() -> url("next.html?q=1").equals(page.shadow.getLastLoadedUrl()));
	}

	@Test
	public void internalAndEmbeddedViewsReportTheirClose() {
		page.launch(Page.launcher());
		// A session is started so the page has one to receive the webviewclosed event.
		page.startSession();
		// The marker is dropped and the rest opens in a WebViewActivity:
		// "sub.html?_native_open_internal&q=1" gives url("sub.html?q=1").
		assertTrue(open(url("sub.html?_native_open_internal&q=1")));
		ShadowActivity.IntentForResult internal = forResult();
		assertEquals(WebViewActivity.class.getName(), internal.intent.getComponent().getClassName());
		assertEquals("action.VIEW_INTERNAL", internal.intent.getAction());
		assertEquals(url("sub.html?q=1"), internal.intent.getDataString());
		// The path that the internal view returns as data is passed on in the event.
		String event = closed(internal.requestCode, new ActivityResult(RESULT_OK, new Intent().setData(Uri.parse("/sub.html?r=2"))));
		assertTrue(event, event.contains("sub.html?r=2"));

		// An embedded view is a Custom Tab bound to a session; the marker is removed from the URL
		// it opens.
		assertTrue(open("https://example.com/e?_native_open_embedded"));
		ShadowActivity.IntentForResult embedded = forResult();
		assertTrue(embedded.intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
		assertEquals("https://example.com/e", embedded.intent.getDataString());
		// A cancelled view reports no URL: the event ends with the name as its only argument.
		event = closed(embedded.requestCode, new ActivityResult(RESULT_CANCELED, null));
		assertTrue(event, event.endsWith("'webviewclosed');"));
	}

	@Test
	public void closeEndsAnInternalActivityWithItsUrl() {
		// Launched with VIEW_INTERNAL, the activity acts as an internal view.
		page.launch(new Intent("action.VIEW_INTERNAL"));
		// an internal activity opens no nested one
		assertFalse(open(url("a.html?_native_open_internal")));
		assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
		// The close marker is dropped and the remaining path and query become the result:
		// "done.html?_native_close&r=1" gives "/done.html?r=1".
		assertTrue(open(url("done.html?_native_close&r=1")));
		assertTrue(page.activity.isFinishing());
		assertEquals(RESULT_OK, shadowOf(page.activity).getResultCode());
		assertEquals("/done.html?r=1", shadowOf(page.activity).getResultIntent().getDataString());
	}

	@Test
	public void pageStartAppliesRulesAndDropsSessionsThatLeftHistory() throws Exception {
		page.launch(Page.launcher());
		// Rule patterns are matched against the page path as regular expressions found anywhere in
		// it: "dex" matches "/index.html" but not "/p.html". "#ff0000" is read as opaque red,
		// 0xffff0000.
		page.config("{\"orientation\":[{\"url\":\"^/index\",\"preferred\":\"landscape\"},{\"url\":\"^/p\",\"preferred\":\"portrait\"}],"
				+ "\"textZoom\":{\"url\":\"/index.html\",\"zoom\":150},\"secureUrl\":{\"url\":\"dex\"},"
				+ "\"statusBar\":[{\"url\":\"index\",\"background\":\"#ff0000\"}]}");
		load("index.html");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.activity.getRequestedOrientation());
		assertEquals(150, page.webView.getSettings().getTextZoom());
		assertNotEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		assertEquals(0xffff0000, page.activity.getWindow().getStatusBarColor());
		// p.html matches the second orientation rule and no secureUrl rule, so FLAG_SECURE is
		// cleared again.
		load("p.html");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.activity.getRequestedOrientation());
		assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		// With no matching rule the orientation falls back to SCREEN_ORIENTATION_SENSOR.
		load("other.html");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, page.activity.getRequestedOrientation());

		load("index.html");
		String session = page.startSession();
		// Keeps index.html, the page that started the session, in the history that page start
		// checks.
		page.shadow.pushEntryToHistory(url("index.html"));
		load("b.html");
		// A session survives page starts while its page is still in the back-forward list.
		assertTrue(ApiManager.getInstance().executors.containsKey(session));
		page.webView.clearHistory();
		load("c.html");
		assertFalse(ApiManager.getInstance().executors.containsKey(session));
	}

	@Test
	public void titleAndUrlReachTheToolBar() throws Exception {
		// The reload button's "urls" limit it to matching pages; on other pages it is disabled.
		ContentsWebViewOption option = new ContentsWebViewOption.Builder().build(null,
				new JSONObject("{\"topToolBar\":{\"titleSize\":12,\"buttons\":[{\"type\":\"reload\",\"urls\":[\"other\"]}]}}"));
		page.launch(new Intent("action.VIEW_LAUNCHER").putExtra("webview_options", option));
		// The toolbar is the second child of the WebView's parent: title first, then the button
		// row.
		ViewGroup bar = (ViewGroup) ((ViewGroup) page.webView.getParent()).getChildAt(1);
		TextView title = (TextView) bar.getChildAt(0);
		View button = ((ViewGroup) bar.getChildAt(1)).getChildAt(0);
		// Lets the first page's title reach the bar before it is read.
		Page.idle();
		assertEquals(page.webView.getTitle(), title.getText().toString());
		assertFalse(button.isEnabled());
		load("other.html");
		assertEquals(url("other.html"), title.getText().toString());
		assertTrue(button.isEnabled());
	}

	@Test
	public void sslErrorsAndClientCertificatesAreCancelled() {
		page.launch(Page.launcher());
		// One flag per callback; proceed and ignore fail the test, so only cancelling passes.
		boolean[] cancelled = new boolean[2];
		page.shadow.getWebViewClient().onReceivedSslError(page.webView, new SslErrorHandler() {
			@Override public void cancel() { cancelled[0] = true; }
			@Override public void proceed() { fail(); }
		}, null);
		page.shadow.getWebViewClient().onReceivedClientCertRequest(page.webView, new ClientCertRequest() {
			public String[] getKeyTypes() { return null; }
			public Principal[] getPrincipals() { return null; }
			public String getHost() { return "example.com"; }
			public int getPort() { return 443; }
			public void proceed(PrivateKey key, X509Certificate[] chain) { fail(); }
			public void ignore() { fail(); }
			public void cancel() { cancelled[1] = true; }
		});
		assertArrayEquals(new boolean[] {true, true}, cancelled);
	}

	/** Plays window.open(url): WebView asks for a window, then loads url in the view it got. */
	private void windowOpen(String url) {
		WebView view = page.webView;
		// WebView hands onCreateWindow a message carrying a transport; the client puts the child
		// view into it.
		Message message = Message.obtain(new Handler(), 0, view.new WebViewTransport());
		assertTrue(page.shadow.getWebChromeClient().onCreateWindow(view, false, true, message));
		WebView child = ((WebView.WebViewTransport) message.obj).getWebView();
		// The proxy answers every method with the URL's Uri, which is all the client reads from
		// the request.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
		// The child only carries the first load: the client takes it over and destroys the child
		// view.
		assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, request));
		assertTrue(shadowOf(child).wasDestroyCalled());
	}

	@Test
	public void windowOpenFollowsOpenTargetBlankRules() throws Exception {
		page.launch(Page.launcher());
		// The first rule has no type and opens a WebViewActivity with its options; "embedded"
		// opens a Custom Tab, where barCollapsing turns on URL bar hiding and showTitle shows the
		// page title.
		page.config("{\"openTargetBlank\":[{\"url\":\".*/in.*\",\"options\":{\"topToolBar\":{\"titleSize\":10}}},"
				+ "{\"url\":\".*/em.*\",\"type\":\"embedded\",\"options\":{\"barCollapsing\":true,\"showTitle\":true}}]}");
		page.startSession();
		windowOpen("https://example.com/in");
		ShadowActivity.IntentForResult internal = forResult();
		assertEquals(WebViewActivity.class.getName(), internal.intent.getComponent().getClassName());
		assertEquals("action.VIEW_LAUNCHER", internal.intent.getAction());
		assertEquals("https://example.com/in", internal.intent.getDataString());
		assertNotNull(internal.intent.getParcelableExtra("webview_options"));
		String event = closed(internal.requestCode, new ActivityResult(RESULT_OK, new Intent().setData(Uri.parse("/x.html"))));
		assertTrue(event, event.contains("x.html"));
		// an OK result without a data URI reports no URL
		windowOpen("https://example.com/in");
		event = closed(forResult().requestCode, new ActivityResult(RESULT_OK, new Intent()));
		assertTrue(event, event.endsWith("'webviewclosed');"));

		windowOpen("https://example.com/em");
		ShadowActivity.IntentForResult embedded = forResult();
		assertEquals("https://example.com/em", embedded.intent.getDataString());
		assertTrue(embedded.intent.getBooleanExtra(CustomTabsIntent.EXTRA_ENABLE_URLBAR_HIDING, false));
		assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, embedded.intent.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1));
		event = closed(embedded.requestCode, new ActivityResult(RESULT_CANCELED, null));
		assertTrue(event, event.endsWith("'webviewclosed');"));

		// A URL that no rule matches loads in the main WebView, and nothing is started.
		windowOpen("https://example.com/other");
		assertEquals("https://example.com/other", page.shadow.getLastLoadedUrl());
		assertNull(forResult());
	}

	@Test
	public void jsDialogsSettleTheirResults() {
		page.launch(Page.launcher());
		WebChromeClient client = page.shadow.getWebChromeClient();
		Object[] results = new Object[3];
		assertTrue(client.onJsAlert(page.webView, "", "hello", new JsResult(r -> results[0] = r.getResult())));
		AlertDialog dialog = click(BUTTON_POSITIVE);
		assertEquals("hello", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals(true, results[0]);

		// This receiver fails the test if the dialog confirms; a cancel shows only in
		// wasCancelled.
		JsResult confirm = new JsResult(r -> fail());
		assertTrue(client.onJsConfirm(page.webView, "", "sure?", confirm));
		click(BUTTON_NEGATIVE);
		assertTrue(shadowOf(confirm).wasCancelled());
		assertTrue(client.onJsConfirm(page.webView, "", "sure?", new JsResult(r -> results[1] = r.getResult())));
		click(BUTTON_POSITIVE);
		assertEquals(true, results[1]);

		// OK without editing returns the default text as the prompt's answer.
		assertTrue(client.onJsPrompt(page.webView, "", "name?", "def", new JsPromptResult(r -> results[2] = ((JsPromptResult) r).getStringResult())));
		click(BUTTON_POSITIVE);
		assertEquals("def", results[2]);
		JsPromptResult prompt = new JsPromptResult(r -> fail());
		assertTrue(client.onJsPrompt(page.webView, "", "name?", "def", prompt));
		click(BUTTON_NEGATIVE);
		assertTrue(shadowOf(prompt).wasCancelled());
	}

	@Test
	public void fileChooserReturnsThePickedFiles() {
		page.launch(Page.launcher());
		// Robolectric has no WebView provider; this one's statics parse a single pick as WebView does
		Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
				(proxy, method, args) -> new Uri[] {((Intent) args[1]).getData()});
		ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
		Uri[][] picked = new Uri[1][];
		assertTrue(page.shadow.getWebChromeClient().onShowFileChooser(page.webView, value -> picked[0] = (Uri[]) value,
				new WebChromeClient.FileChooserParams() {
					public int getMode() { return MODE_OPEN; }
					public String[] getAcceptTypes() { return new String[] {"image/*"}; }
					public boolean isCaptureEnabled() { return false; }
					public CharSequence getTitle() { return null; }
					public String getFilenameHint() { return null; }
					public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
				}));
		ShadowActivity.IntentForResult chooser = forResult();
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
		page.activity.getActivityResultRegistry().dispatchResult(chooser.requestCode,
				new ActivityResult(RESULT_OK, new Intent().setData(Uri.parse("content://media/1"))));
		assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, picked[0]);
	}

	/**
	 * answer[0] becomes the granted resource array, or "denied" when the request is refused.
	 */
	private Object[] mediaRequest(String... resources) {
		Object[] answer = new Object[1];
		page.shadow.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
			public Uri getOrigin() { return Uri.parse("https://example.com"); }
			public String[] getResources() { return resources; }
			public void grant(String[] granted) { answer[0] = granted; }
			public void deny() { answer[0] = "denied"; }
		});
		return answer;
	}

	@Test
	public void mediaAndGeolocationPromptsGoThroughRuntimePermissions() {
		page.launch(Page.launcher());
		// Each webkit resource maps to one runtime permission, in the request's order: audio to
		// RECORD_AUDIO, video to CAMERA.
		Object[] answer = mediaRequest(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
		assertArrayEquals(new String[] {RECORD_AUDIO, CAMERA}, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
		// Only resources whose permission was granted are passed on: audio yes, camera no, so only
		// RESOURCE_AUDIO_CAPTURE.
		permissions(Map.of(RECORD_AUDIO, true, CAMERA, false));
		assertArrayEquals(new String[] {RESOURCE_AUDIO_CAPTURE}, (String[]) answer[0]);
		answer = mediaRequest(RESOURCE_VIDEO_CAPTURE);
		// When nothing is granted the request is denied, not granted with an empty array.
		permissions(Map.of(CAMERA, false));
		assertEquals("denied", answer[0]);
		// With CAMERA already held, the next video request is granted.
		shadowOf(page.activity.getApplication()).grantPermissions(CAMERA);
		answer = mediaRequest(RESOURCE_VIDEO_CAPTURE);
		Page.idle();
		assertArrayEquals(new String[] {RESOURCE_VIDEO_CAPTURE}, (String[]) answer[0]);

		Object[] location = new Object[2];
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> { location[0] = origin; location[1] = allow; };
		page.shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
		// Geolocation asks for ACCESS_FINE_LOCATION alone; the callback gets the origin and the
		// outcome.
		assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
		permissions(Map.of(ACCESS_FINE_LOCATION, true));
		assertArrayEquals(new Object[] {"https://example.com", true}, location);
		shadowOf(page.activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
		// either location permission is enough
		location[1] = null;
		page.shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
		assertEquals(true, location[1]);
	}
}
