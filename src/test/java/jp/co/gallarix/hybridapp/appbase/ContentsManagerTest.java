/*
 * Robolectric tests of ContentsManager driven through BaseActivity and the Page rule: a launch
 * installs the bundled contents under the no-backup directory, serves them from a localhost server
 * and loads that URL into the WebView. The tests read the shared manager's fields (port, server,
 * config, extractor) directly, and more than one activity can use it within a test. updateContents
 * takes zips built by zip(), and installs finish asynchronously, so waitUntil polls until the page
 * has reloaded before the window and WebSettings checks. Each test ends by backgrounding its
 * activity and then letting Page terminate the application.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContentsManagerTest {
	@Rule public final Page page = new Page();
	/**
	 * Taken when the test instance is built, before launch; the assertions read its fields only
	 * after a launch has filled them.
	 */
	final ContentsManager manager = ContentsManager.getInstance();

	/**
	 * Returns null while the fragment or its WebView does not exist yet, so waitUntil conditions
	 * can poll it safely before the page is created.
	 */
	public static String url(BaseActivity activity) {
		ContentsFragment fragment = activity.contentsFragment;
		return fragment == null || fragment.webView == null ? null : shadowOf(fragment.webView).getLastLoadedUrl();
	}

	/**
	 * Opens a real connection, so it checks that the local server actually serves the page and not
	 * only that the WebView was pointed at it; an empty body makes nextLine throw.
	 */
	public static String firstLine(String url) throws Exception {
		return new Scanner(new URL(url).openStream()).nextLine();
	}

	/** Writes a zip of name, content pairs. */
	public static File zip(File file, String... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries alternate name and content, e.g. ("a.json", "{}", "www/b.html", "<p>b")
			// writes two entries; an odd count throws at entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		return file;
	}

	static void background(ActivityController<?> controller) {
		controller.pause().stop();
		// Advancing the looper clock by a second runs work posted with a delay after the stop,
		// such as ProcessLifecycleOwner's delayed background event, before the caller checks the
		// server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Moves the activity to the background, so the next test's process lifecycle starts from zero. */
	@After
	public void stop() {
		background(page.controller);
	}

	@Test
	public void firstStartInstallsBundledContentsAndASecondStartKeepsThem() throws Exception {
		page.launch(Page.launcher());
		String digest = "58b301d3f44a435bbf6b1788f74f5d84f60e9f82ae0346bf1c22f6250104cd89";
		assertEquals(digest, page.activity.getSharedPreferences("contents_manager", 0).getString("current_contents_digest", null));
		assertEquals(6, page.activity.getSharedPreferences("contents_manager", 0).getInt("current_contents_version", 0));
		// The install path is contents/<version>/<digest>/, and the version and digest match the
		// two preferences asserted above.
		File index = new File(page.activity.getNoBackupFilesDir(), "contents/6/" + digest + "/index.html");
		assertTrue(index.isFile());
		assertEquals("index.html", manager.config.entryPath);
		String url = page.shadow.getLastLoadedUrl();
		assertEquals("http://localhost:" + manager.port + "/index.html", url);
		assertEquals("<!DOCTYPE html>", firstLine(url));

		index.setLastModified(1000000);
		ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class, Page.launcher()).setup();
		// A null extractor means no extraction is running, and a loaded URL means the second
		// activity has finished starting.
		Page.waitUntil(() -> manager.extractor == null && url(second.get()) != null);
		assertEquals(1000000, index.lastModified());
		assertEquals("<!DOCTYPE html>", firstLine(url(second.get())));
		background(second);
	}

	@Test
	public void serverIsSuspendedInBackgroundAndResumed() throws Exception {
		page.launch(Page.launcher());
		// Kept so the test can check that resuming reuses the same port instead of opening a new
		// one.
		int port = manager.port;
		background(page.controller);
		assertTrue(manager.server.isSuspended());
		page.controller.restart().resume();
		Page.idle();
		assertFalse(manager.server.isSuspended());
		assertEquals(port, manager.port);
		assertEquals("<!DOCTYPE html>", firstLine(url(page.activity)));

		// a server dropped while in the background comes back on a new port, and the page follows it
		background(page.controller);
		// Stopping the server while in the background forces resume to start a new one, whose port
		// may differ, so the wait compares against the manager's current port.
		manager.stopServer();
		page.controller.restart().resume();
		Page.waitUntil(() -> url(page.activity).equals("http://localhost:" + manager.port + "/index.html"));
		assertEquals("<!DOCTYPE html>", firstLine(url(page.activity)));
	}

	@Test
	public void configRulesTakeEffectForMatchingUrls() throws Exception {
		page.launch(Page.launcher());
		String config = "{'rootDir':'www/','entryPath':'b.html','statusBar':{'url':'b','background':'#123456'},'navigationBar':{'url':'b','background':'#654321'},"
				+ "'orientation':{'url':'b','preferred':'landscape'},'textZoom':{'url':'/b.*','zoom':150},'secureUrl':{'url':'b'},'backKey':{'url':'c','enabled':true},"
				+ "'urlModifier':{'pattern':'old/(.*)','target':'$1.html'},'urlRedirect':{'pattern':'^/r$','target':'/b.html'},'cacheControl':{'noCachePath':'/b.html'},"
				+ "'customUserAgent':'UA/1','allowAutoPlay':true,'openTargetBlank':{'url':'https://x/.*'}}";
		// Version 7 is above the bundled 6, so the update is installed and the page moves to the
		// new entryPath b.html.
		page.activity.updateContents(zip(new File(page.activity.getCacheDir(), "c.zip"), "contents.config.json", config.replace('\'', '"'),
				"www/b.html", "<p>b", "www/c.html", "<p>c"), 7, null, null);
		// String.valueOf turns a null URL into "null", so the condition does not throw before the
		// page exists.
		Page.waitUntil(() -> String.valueOf(url(page.activity)).endsWith("/b.html"));
		Page.idle();
		BaseActivity activity = page.activity;
		Window window = activity.getWindow();
		// Colors given without alpha come out opaque: #123456 becomes 0xff123456.
		assertEquals(0xff123456, window.getStatusBarColor());
		assertEquals(0xff654321, window.getNavigationBarColor());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		WebView view = activity.contentsFragment.webView;
		WebSettings settings = view.getSettings();
		assertEquals(150, settings.getTextZoom());
		// The custom agent is appended to the default string after a space, not used in its place.
		assertTrue(settings.getUserAgentString().endsWith(" UA/1"));
		assertFalse(settings.getMediaPlaybackRequiresUserGesture());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));

		String base = "http://localhost:" + manager.port;
		assertEquals("<p>b", firstLine(base + "/b.html"));
		assertEquals("no-cache", new URL(base + "/b.html").openConnection().getHeaderField("Cache-Control"));
		// Redirects are not followed, so the test can read the Location header that the
		// urlRedirect rule produced for /r.
		HttpURLConnection redirect = (HttpURLConnection) new URL(base + "/r").openConnection();
		redirect.setInstanceFollowRedirects(false);
		assertEquals("/b.html", redirect.getHeaderField("Location"));

		// window.open of a matching URL opens a WebViewActivity
		Message message = Message.obtain(new Handler(Looper.getMainLooper()));
		WebView.WebViewTransport transport = view.new WebViewTransport();
		message.obj = transport;
		shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message);
		WebView popup = transport.getWebView();
		shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse("https://x/p"); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		});
		assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// a page that the rules do not match, reached through a URL modifier
		page.controller.newIntent(new Intent("action.VIEW_INTERNAL", Uri.parse("old/c")));
		Page.waitUntil(() -> url(activity).endsWith("/c.html"));
		Page.idle();
		// Without a matching rule, the color, secure flag, back key and orientation all return to
		// their defaults.
		assertEquals(manager.defaultColor, window.getStatusBarColor());
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == 0);
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

		// the string form of the orientation applies to every page
		activity.updateContents(zip(new File(activity.getCacheDir(), "d.zip"), "contents.config.json", "{\"entryPath\":\"d.html\",\"orientation\":\"landscape\"}",
				"d.html", "<p>d"), 8, null, null);
		Page.waitUntil(() -> String.valueOf(url(activity)).endsWith("/d.html"));
		Page.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}
}
