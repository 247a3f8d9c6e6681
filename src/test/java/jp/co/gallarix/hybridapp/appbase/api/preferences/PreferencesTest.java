/*
 * Checks that the preferences bridge API round-trips JSON strings, numbers, booleans and objects
 * unchanged, answers null for an unknown key, and refuses a missing key or value with code 1.
 */
package jp.co.gallarix.hybridapp.appbase.api.preferences;

import static org.junit.Assert.assertEquals;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Rule public final Page page = new Page();

	@Test
	public void storesJsonValues() {
		page.launch(Page.launcher());
		for (String value : new String[] {"\"text\"", "1.5", "true", "{\"a\":[1,\"b\"]}"}) {
			assertEquals("\");", answer("setValue", "{\"key\":\"k\",\"value\":" + value + "}"));
			// The stored value comes back as the same JSON text, for example 1.5 is answered as ",
			// 1.5);.
			assertEquals("\", " + value + ");", answer("getValue", "{\"key\":\"k\"}"));
		}
		assertEquals("\", null);", answer("getValue", "{\"key\":\"unknown\"}"));
		assertEquals("', {\"code\":1});", answer("getValue", "{}"));
		assertEquals("', {\"code\":1});", answer("setValue", "{\"key\":\"k\"}"));
		assertEquals("', {\"code\":1});", answer("setValue", "{\"value\":1}"));
	}

	private String answer(String method, String args) {
		return page.call("preferences", method, args).replaceFirst("^.*?[\"']t\\d+", "");
	}
}
