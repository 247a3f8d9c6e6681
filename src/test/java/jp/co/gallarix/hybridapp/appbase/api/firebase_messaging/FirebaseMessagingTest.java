/*
 * Covers the firebase_messaging API: the token lifecycle, stored flags, topic subscription, pushed
 * messages and the events raised by MessagingService. Firebase's init provider is set up before
 * each launch. Pushes arrive as c2dm RECEIVE broadcasts to the app package. Events sent to the
 * page are found by scanning the scripts recorded after page.scriptCount, while the call helper
 * cuts an answer down to its result.
 */
package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.provider.FirebaseInitProvider;

import jp.co.gallarix.hybridapp.appbase.Page;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.MessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {
	@Rule public final Page page = new Page();

	@Before
	public void launch() {
		// The provider is set up before page.launch, so Firebase initialization comes before the
		// activity and its API calls.
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "example.client.app.client.firebaseinitprovider");
		page.launch(Page.launcher());
	}

	/** The result that the answer script passes after the transaction id ("" for none). */
	private String call(String method, String args) {
		// Drops everything up to the double-quoted transaction id and an optional comma and space,
		// then the closing ");", so a call with no result gives "".
		return page.call("firebase_messaging", method, args).replaceFirst("^.*?\"t\\d+\"(, )?", "").replaceFirst("\\);$", "");
	}

	private void push(Intent intent) {
		// Every push carries from 123 and goes to the app package; Page.idle then lets the
		// broadcast be handled before the test looks for its effects.
		RuntimeEnvironment.getApplication().sendBroadcast(intent.setAction("com.google.android.c2dm.intent.RECEIVE")
				.setPackage("example.client.app.client").putExtra("from", "123"));
		Page.idle();
	}

	@Test
	public void tokenIsKeptUntilDeleted() {
		String token = call("getFcmToken", null);
		// A token longer than 20 characters counts as real, and it stays the same across calls
		// until deleteToken is called, after which the next get returns a different one.
		assertTrue(token.length() > 20);
		assertEquals(token, call("getFcmToken", null));
		assertEquals("", call("deleteToken", null));
		assertNotEquals(token, call("getFcmToken", null));
	}

	@Test
	public void flagsAreStored() {
		assertEquals("", call("setAutoInitEnabled", "{\"enable\":false}"));
		assertEquals("false", call("isAutoInitEnabled", null));
		// Called without enable, the flag ends up true again.
		call("setAutoInitEnabled", "{}");
		assertEquals("true", call("isAutoInitEnabled", null));
		assertEquals("", call("setDeliveryMetricsExportToBigQuery", "{\"enable\":true}"));
		assertEquals("true", call("deliveryMetricsExportToBigQueryEnabled", null));
	}

	@Test
	public void topics() {
		assertEquals("", call("subscribeToTopic", "{\"topic\":\"news\"}"));
		assertEquals("", call("unsubscribeFromTopic", "{\"topic\":\"news\"}"));
		// An invalid topic name gives an error with code 1001, and a missing topic gives code 1.
		assertTrue(call("subscribeToTopic", "{\"topic\":\"bad name\"}").contains("{\"code\":1001"));
		assertTrue(call("unsubscribeFromTopic", "{}").contains("{\"code\":1}"));
	}

	@Test
	public void pushedMessagesAreStoredSentAndDeleted() throws Exception {
		assertEquals("[]", call("getMessages", null));
		// Only scripts recorded from this index on are searched for the message_received event.
		int from = page.scriptCount();
		push(new Intent().putExtra("k1", "v1").putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Hi"));
		String event = page.script(from, s -> s.contains("'firebase_messaging_message_received', "));
		// The event's JSON is cut out from the first brace to the last closing parenthesis.
		JSONObject received = new JSONObject(event.substring(event.indexOf("{"), event.lastIndexOf(")")));
		JSONObject message = received.getJSONObject("remoteMessage");
		// The gcm.n keys go into notification, which leaves only k1 in data.
		assertEquals("{\"k1\":\"v1\"}", message.getJSONObject("data").toString());
		assertEquals("123", message.getString("from"));
		assertEquals("Hi", message.getJSONObject("notification").getString("title"));
		// a message whose priority was reduced takes its own branch
		push(new Intent().putExtra("google.message_id", "m1").putExtra("google.sent_time", "5").putExtra("google.ttl", "60")
				.putExtra("google.original_priority", "high").putExtra("google.priority_reduced", "1"));
		JSONArray messages = new JSONArray(call("getMessages", null));
		assertEquals(2, messages.length());
		// The stored order is not relied on: the message whose uuid differs from the received
		// event is the reduced one.
		JSONObject reduced = messages.getJSONObject(received.getString("uuid").equals(messages.getJSONObject(0).getString("uuid")) ? 1 : 0);
		message = reduced.getJSONObject("remoteMessage");
		// Original priority high reads as 1 and the delivered priority as 2, and there is no
		// notification because none was sent.
		assertEquals("m1 5 60 1 2", message.getString("messageId") + " " + message.get("sentTime") + " " + message.get("ttl") + " "
				+ message.get("originalPriority") + " " + message.get("priority"));
		assertFalse(message.has("notification"));
		// Deleting by uuid leaves only the reduced message; a missing uuid gives code 1.
		assertEquals("", call("deleteMessage", "{\"uuid\":\"" + received.getString("uuid") + "\"}"));
		assertEquals("[" + reduced + "]", call("getMessages", null));
		assertTrue(call("deleteMessage", "{}").contains("{\"code\":1}"));
	}

	@Test
	public void serviceEventsReachThePage() {
		call("isAutoInitEnabled", null);
		int from = page.scriptCount();
		// The service is started directly: NEW_TOKEN reaches the page as
		// firebase_messaging_new_token with the token, and a deleted_messages MESSAGING_EVENT
		// reaches it as firebase_messaging_deleted_messages with no payload.
		Robolectric.buildService(MessagingService.class, new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "abc")).create().startCommand(0, 1);
		page.script(from, s -> s.endsWith("'firebase_messaging_new_token', {\"token\":\"abc\"});"));
		Robolectric.buildService(MessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message_type", "deleted_messages")).create().startCommand(0, 1);
		page.script(from, s -> s.endsWith("'firebase_messaging_deleted_messages');"));
	}
}
