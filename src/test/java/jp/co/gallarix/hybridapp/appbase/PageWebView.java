package jp.co.gallarix.hybridapp.appbase;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The test host's WebView: every load runs the client callbacks as a page load does, and every
 * script that the app evaluates is kept with its callback, so a test can play the page's part.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	/**
	 * scripts and callbacks stay parallel: the same index holds a script and its callback. Both
	 * are guarded by the scripts lock because evaluation can come from any thread.
	 */
	public final List<String> scripts = new ArrayList<>();
	public final List<ValueCallback<String>> callbacks = new ArrayList<>();

	@Implementation
	protected void loadUrl(String url) {
		performSuccessfulPageLoadClientCallbacks();
		super.loadUrl(url);
	}

	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		synchronized (scripts) {
			scripts.add(script);
			callbacks.add(callback);
		}
		super.evaluateJavascript(script, callback);
	}
}
