package example.client.app.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher would (run: mvn -B -q test -Dtest=StartExample) and prints the
 * URL the WebView loaded and the first line that the local server returns for it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "example.client.app.client.lifecycle-process");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, launcher).setup().get();
		String url = null;
		for (int i = 0; i < 100 && url == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			WebView webView = activity.contentsFragment == null ? null : activity.contentsFragment.webView;
			url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
		}
		System.out.println("WebView loaded: " + url);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
			System.out.println("First line served: " + reader.readLine());
		}
	}
}
