/*
 * Exercises the local-notification bridge API through the page rule, which runs a launched
 * activity and returns the script each call answers with. Robolectric's alarm and notification
 * managers are read back to check the calls' effects. Scheduling is checked against stored alarms,
 * and a fired alarm is replayed by sending the scheduled PendingIntent. Each scheduling test first
 * calls start, which grants exact-alarm scheduling. Channel tests install a contents config
 * through the page, and the manager is expected to create or delete channels to match it.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;


import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	@Rule public final Page page = new Page();
	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
	/**
	 * Fire date shared by every scheduled alert, one minute ahead, so alarm trigger times can be
	 * compared exactly.
	 */
	private final long at = System.currentTimeMillis() + 60000;

	@Test
	public void schedulesAndCancels() {
		start();
		// A successful schedule answers with the alertId, so two alerts with distinct ids yield
		// two alarms.
		assertEquals("\", \"a\");", schedule("\"alertId\":\"a\",\"alertBody\":\"b\",\"channelId\":\"c\""));
		assertEquals("\", \"b\");", schedule("\"alertId\":\"b\",\"alertBody\":\"b\",\"channelId\":\"c\""));
		assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals(2, alarms.getScheduledAlarms().size());
		// Requests without an alertId are refused with code 1, and the unchanged count of 2 below
		// shows they add no alarm.
		assertEquals("', {\"code\":1});", schedule("\"alertBody\":\"b\""));
		assertEquals("', {\"code\":1});", schedule("\"alertBody\":\"b\",\"channelId\":\"c\",\"repeatInterval\":\"year\""));
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals("\");", answer("cancel", "{\"alertId\":\"a\"}"));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Cancelling an id that is already gone fails with code 1 instead of succeeding silently.
		assertEquals("', {\"code\":1});", answer("cancel", "{\"alertId\":\"a\"}"));
		assertEquals("\");", answer("cancelAll", null));
		assertEquals(0, alarms.getScheduledAlarms().size());
		// cancelAll clears the alarms and also the stored ids that the database keeps for
		// re-arming.
		assertEquals(0, new LocalNotificationDatabase(app).getAlertIds().length);
	}

	@Test
	public void asksForExactAlarms() {
		page.launch(Page.launcher());
		// start is not called here, so exact alarms start out not allowed and the answer is false.
		assertEquals("\", false);", answer("canScheduleExactAlarms", null));
		int from = page.scriptCount();
		// Invoked straight on the bridge rather than through answer, because the reply only comes
		// after the settings screen returns.
		Page.onBridgeThread(() -> {
			page.bridge.invokeApi("{\"sessionId\":\"" + page.sessionId
					+ "\",\"instanceId\":\"localnotification\",\"methodName\":\"requestExactAlarmPermission\",\"transactionId\":\"rx\"}");
			return null;
		});
		ShadowActivity activity = shadowOf(page.activity);
		Page.waitUntil(() -> activity.peekNextStartedActivityForResult() != null);
		Intent settings = activity.getNextStartedActivityForResult().intent;
		assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", settings.getAction());
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
		// The permission is granted before a cancelled result is delivered, so the true answer
		// reflects the current permission, not the result code.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		activity.receiveResult(settings, Activity.RESULT_CANCELED, null);
		String script = page.script(from, s -> s.contains("\"rx\""));
		// Keeps only the final argument of the transaction's answer script, the text after the
		// last ", ".
		assertEquals("true);", script.substring(script.lastIndexOf(", ") + 2));
		assertEquals("\", true);", answer("canScheduleExactAlarms", null));
	}

	@Test
	public void answersBadge() {
		page.launch(Page.launcher());
		assertEquals("\", 0);", answer("getBadge", null));
		assertEquals("\", 3);", answer("setBadge", "{\"badge\":3}"));
		// A non-numeric badge is rejected with code 1.
		assertEquals("', {\"code\":1});", answer("setBadge", "{\"badge\":\"three\"}"));
	}

	@Test
	public void firedAlarmShowsNotificationThatOpensItsUrl() throws Exception {
		start();
		config();
		schedule("\"alertId\":\"a\",\"alertTitle\":\"T\",\"alertBody\":\"B\",\"channelId\":\"c2\",\"uri\":\"https://example.com/n\"");
		fire();
		// Notifications are posted with the alertId as tag and 0 as id.
		Notification notification = shadowOf(notifications).getNotification("a", 0);
		assertEquals("c2", notification.getChannelId());
		assertEquals("B", notification.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(notification.getSmallIcon());
		assertEquals("g", notifications.getNotificationChannel("c2").getGroup());
		assertEquals("GD", shadowOf(notifications).getNotificationChannelGroup("g").getDescription());
		// A one-shot alert leaves no alarm behind once it has fired.
		assertEquals(0, alarms.getScheduledAlarms().size());
		// Clicking is simulated by handing the content intent to the activity as a new intent,
		// which should load the alert's uri.
		Intent click = shadowOf(notification.contentIntent).getSavedIntent();
		page.controller.newIntent(click);
		Page.waitUntil(() -> "https://example.com/n".equals(page.shadow.getLastLoadedUrl()));
	}

	@Test
	public void repeatsAfterFiring() throws Exception {
		start();
		config();
		schedule("\"alertId\":\"a\",\"alertBody\":\"B\",\"channelId\":\"c\",\"repeatInterval\":\"hour\"");
		fire();
		assertNotNull(shadowOf(notifications).getNotification("a", 0));
		// An hourly repeat re-arms at the original time plus 3600000 ms, for example at +
		// 3,600,000.
		assertEquals(at + 3600000, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void reArmsStoredSchedulesAtApplicationCreate() {
		start();
		schedule("\"alertId\":\"a\",\"alertBody\":\"b\",\"channelId\":\"c\"");
		// Only the system alarm is cancelled, so the stored schedule survives for the initializer
		// to re-arm.
		app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
		assertNull(alarms.peekNextScheduledAlarm());
		new LocalNotificationInitializer().onCreate(app);
		assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void cleansUpChannelsFromConfig() throws Exception {
		page.launch(Page.launcher());
		notifications.createNotificationChannelGroup(new NotificationChannelGroup("oldg", "Old"));
		NotificationChannel grouped = new NotificationChannel("inold", "In old", NotificationManager.IMPORTANCE_DEFAULT);
		grouped.setGroup("oldg");
		notifications.createNotificationChannel(grouped);
		notifications.createNotificationChannel(new NotificationChannel("old", "Old", NotificationManager.IMPORTANCE_DEFAULT));
		notifications.createNotificationChannel(new NotificationChannel("c", "Before", NotificationManager.IMPORTANCE_DEFAULT));
		notifications.createNotificationChannelGroup(new NotificationChannelGroup("g", "G"));
		NotificationChannel kept = new NotificationChannel("c2", "Two", NotificationManager.IMPORTANCE_DEFAULT);
		kept.setGroup("g");
		notifications.createNotificationChannel(kept);
		// a single channel object, with the group beside it
		page.config("{\"entryPath\":\"index.html\",\"notification\":{\"channel\":{\"id\":\"c\",\"name\":\"News\"},"
				+ "\"group\":{\"id\":\"g\",\"name\":\"G\",\"channel\":{\"id\":\"c2\",\"name\":\"Two\"}}}}");
		// Channels missing from the config are deleted, including one inside a group the config
		// drops.
		assertNull(notifications.getNotificationChannel("old"));
		assertNull(notifications.getNotificationChannel("inold"));
		assertNull(shadowOf(notifications).getNotificationChannelGroup("oldg"));
		// An existing channel named in the config is kept and renamed from Before to News.
		assertEquals("News", notifications.getNotificationChannel("c").getName());
		assertNotNull(notifications.getNotificationChannel("c2"));
	}

	private void start() {
		page.launch(Page.launcher());
		// Grants exact-alarm scheduling before tests that schedule alerts.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
	}

	/** Installs a contents config with channels c and c2 (in group g) and loads it as the manager does. */
	private void config() throws Exception {
		page.config("{\"entryPath\":\"index.html\",\"notification\":{\"channel\":[{\"id\":\"c\",\"name\":\"News\"}],"
				+ "\"group\":{\"id\":\"g\",\"name\":\"G\",\"description\":\"GD\",\"channel\":{\"id\":\"c2\",\"name\":\"Two\"}}}}");
	}

	/** Fires the next alarm as the system does: its PendingIntent reaches the receiver. */
	private void fire() throws Exception {
		PendingIntent operation = alarms.getNextScheduledAlarm().operation;
		// Confirms the alarm targets LocalNotificationReceiver before sending it; idle then lets
		// the receiver's work finish.
		assertTrue(shadowOf(operation).getSavedIntent().getComponent().getClassName().endsWith("LocalNotificationReceiver"));
		operation.send();
		Page.idle();
	}

	private String schedule(String fields) {
		// Appends the shared fire date to the given fields.
		return answer("schedule", "{" + fields + ",\"fireDate\":" + at + "}");
	}

	private String answer(String method, String args) {
		// Drops everything up to the transaction id (a quote, t and digits), so ... 't12',
		// {"code":1}); becomes ', {"code":1});, where a single quote marks a failure and a double
		// quote a result.
		return page.call("localnotification", method, args).replaceFirst("^.*?[\"']t\\d+", "");
	}
}
