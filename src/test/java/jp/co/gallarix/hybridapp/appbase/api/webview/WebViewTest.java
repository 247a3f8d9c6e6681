/*
 * Checks the webview bridge API: loading a URL, back and forward history, reload, cache clearing
 * and text zoom. Robolectric's WebView shadow supplies the history entries and records each call,
 * and a fresh session stands in for the page that loadUrl opens.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	@Rule public final Page page = new Page();

	@Test
	public void navigatesAndZooms() {
		page.launch(Page.launcher());
		// Target page in the same directory as the launched entry page.
		String url = page.shadow.getLastLoadedUrl().replace("index.html", "next.html");
		assertEquals("\", false);", answer("canGoBack", null));
		// Robolectric's WebView keeps no history of its own: record each page as the engine does
		page.shadow.pushEntryToHistory(page.shadow.getLastLoadedUrl());
		assertEquals("\");", answer("loadUrl", "{\"url\":\"" + url + "\"}"));
		assertEquals(url, page.shadow.getLastLoadedUrl());
		page.shadow.pushEntryToHistory(url);
		// the new page starts its own session and creates its own instance
		page.startSession();
		Page.onBridgeThread(() -> {
			page.bridge.initApi("{\"sessionId\":\"" + page.sessionId + "\",\"className\":\"webview\",\"instanceId\":\"webview\",\"args\":[]}");
			return null;
		});
		// With the two pushed entries, back becomes possible, and after goBack and goForward there
		// is no page left to go forward to.
		assertEquals("\", true);", answer("canGoBack", null));
		assertEquals("\");", answer("goBack", null));
		assertEquals("\", true);", answer("canGoForward", null));
		assertEquals("\");", answer("goForward", null));
		assertEquals("\", false);", answer("canGoForward", null));
		assertEquals("\");", answer("reload", null));
		// A single reload is recorded by the shadow.
		assertEquals(1, page.shadow.getReloadInvocations());
		assertEquals("\");", answer("clearCache", "{\"includeDiskFiles\":true}"));
		assertTrue(page.shadow.wasClearCacheCalled() && page.shadow.didClearCacheIncludeDiskFiles());
		assertEquals("\");", answer("setTextZoom", "{\"zoom\":150}"));
		assertEquals("\", 150);", answer("getTextZoom", null));
		// A missing url, a non-numeric zoom or a non-boolean includeDiskFiles is refused with code
		// 1.
		assertEquals("', {\"code\":1});", answer("loadUrl", "{}"));
		assertEquals("', {\"code\":1});", answer("setTextZoom", "{\"zoom\":\"big\"}"));
		assertEquals("', {\"code\":1});", answer("clearCache", "{\"includeDiskFiles\":1}"));
	}

	private String answer(String method, String args) {
		return page.call("webview", method, args).replaceFirst("^.*?[\"']t\\d+", "");
	}
}
