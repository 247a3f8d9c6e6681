/*
 * Checks plugin APIs reached through the same bridge: the device plugin's vibrate, with a duration
 * and with a pattern, and the network plugin's offline and online events. Before each test the
 * Firebase init provider is set up ahead of launching the page.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Vibrator;

import com.google.firebase.provider.FirebaseInitProvider;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	@Rule public final Page page = new Page();

	@Before
	public void launch() {
		// The provider is set up before the launch so that Firebase is initialized by the time the
		// page starts.
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "example.client.app.client.firebaseinitprovider");
		page.launch(Page.launcher());
	}

	@Test
	public void deviceVibrates() {
		ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
		// The answer script is expected to contain window["create"], and the shadow records the
		// 300 ms duration.
		assertTrue(page.call("device", "vibrate", "{\"milliseconds\":300}").contains("window[\"create\"]"));
		assertEquals(300, vibrator.getMilliseconds());
		page.call("device", "vibrate", "{\"milliseconds\":[200,100]}");
		// A [200,100] array becomes a pattern with a leading 0 delay, giving {0, 200, 100}.
		assertArrayEquals(new long[] {0, 200, 100}, vibrator.getPattern());
	}

	@Test
	public void networkLossAndReturnReachThePage() {
		page.startSession();
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = manager.getActiveNetwork();
		int from = page.scriptCount();
		// Each registered callback gets onLost, and a script containing 'offline' must follow
		// among the scripts recorded since from.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
			callback.onLost(network);
		}
		page.script(from, s -> s.contains("'offline'"));
		from = page.scriptCount();
		// onAvailable on the same network must likewise produce an 'online' script after the new
		// from index.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
			callback.onAvailable(network);
		}
		page.script(from, s -> s.contains("'online'"));
	}
}
