/*
 * Checks the application API through the page bridge: openApplicationSettings answers with a
 * create script and starts the system app-details settings screen for this app's package, and
 * terminate then leads the activity to finish.
 */
package jp.co.gallarix.hybridapp.appbase.api.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	@Rule public final Page page = new Page();

	@Test
	public void opensSettingsAndTerminates() {
		page.launch(Page.launcher());
		// The answer must be exactly the create script for this session's application instance
		// under transaction t1, with nothing else in it.
		assertEquals("window[\"create\"] && window[\"create\"](\"" + page.startSession() + "\", \"application\", \"t1\");",
				page.call("application", "openApplicationSettings", null));
		Intent intent = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals("package:example.client.app.client", intent.getDataString());
		page.call("application", "terminate", null);
		// The effect of terminate is awaited with Page.waitUntil rather than checked right after
		// the call.
		Page.waitUntil(() -> page.activity.isFinishing());
	}
}
