/*
 * Checks the notification bridge API: opening the app's notification settings, reporting whether
 * notifications are enabled and requesting the POST_NOTIFICATIONS permission. Calls go through the
 * page rule, and Robolectric's shadows supply the started intents, the enabled flag and the
 * permission request.
 */
package jp.co.gallarix.hybridapp.appbase.api.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Rule public final Page page = new Page();

	@Test
	public void opensSettingsAndTellsStatus() {
		page.launch(Page.launcher());
		assertEquals("\");", answer("showNotificationSettings", null));
		Intent settings = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals(page.activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		// Status is 0 while notifications are enabled and 4 once they are disabled.
		assertEquals("\", 0);", answer("getNotificationStatus", null));
		shadowOf(page.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		assertEquals("\", 4);", answer("getNotificationStatus", null));
	}

	@Test
	public void requestsAuthorization() {
		page.launch(Page.launcher());
		shadowOf(page.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		answer("getNotificationStatus", null);
		int from = page.scriptCount();
		// Sent straight to the bridge because the answer only arrives after the permission result.
		Page.onBridgeThread(() -> {
			page.bridge.invokeApi("{\"sessionId\":\"" + page.sessionId
					+ "\",\"instanceId\":\"notification\",\"methodName\":\"requestAuthorization\",\"transactionId\":\"ra\",\"args\":{}}");
			return null;
		});
		ShadowActivity activity = shadowOf(page.activity);
		Page.waitUntil(() -> activity.getLastRequestedPermission() != null);
		String[] asked = activity.getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked);
		// The permission is granted on the application before the result reaches the activity, so
		// that any later check of the permission sees it granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		page.activity.onRequestPermissionsResult(activity.getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Matches the transaction id in either quote style, since result and error answers quote
		// it differently.
		String script = page.script(from, s -> s.contains("\"ra\"") || s.contains("'ra'"));
		// The final argument of the answer script is asserted to be the quoted id "ra".
		assertEquals("\"ra\");", script.substring(script.lastIndexOf(", ") + 2));
	}

	private String answer(String method, String args) {
		return page.call("notification", method, args).replaceFirst("^.*?[\"']t\\d+", "");
	}
}
