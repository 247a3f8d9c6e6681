/*
 * Checks the localstorage bridge API through the page rule: storing, reading, listing keys by
 * index, removing and clearing, plus the code 1 errors for malformed arguments.
 */
package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import static org.junit.Assert.assertEquals;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {
	@Rule public final Page page = new Page();

	@Test
	public void storesItems() {
		page.launch(Page.launcher());
		assertEquals("\");", answer("setItem", "{\"key\":\"b\",\"value\":\"2\"}"));
		assertEquals("\");", answer("setItem", "{\"key\":\"a\",\"value\":\"1\"}"));
		assertEquals("\", 2);", answer("getLength", null));
		// Index 0 gives a although b was stored first, so keys are not returned in insertion
		// order.
		assertEquals("\", \"a\");", answer("getKey", "{\"index\":0}"));
		// An index past the last key answers null rather than an error.
		assertEquals("\", null);", answer("getKey", "{\"index\":2}"));
		assertEquals("\", \"2\");", answer("getItem", "{\"key\":\"b\"}"));
		assertEquals("\", null);", answer("getItem", "{\"key\":\"c\"}"));
		assertEquals("\");", answer("removeItem", "{\"key\":\"b\"}"));
		assertEquals("\", null);", answer("getItem", "{\"key\":\"b\"}"));
		assertEquals("\", 1);", answer("getLength", null));
		assertEquals("\");", answer("migrate", null));
		assertEquals("\");", answer("clear", null));
		assertEquals("\", 0);", answer("getLength", null));
		// A missing value, a missing index or a non-string key is refused with code 1.
		assertEquals("', {\"code\":1});", answer("setItem", "{\"key\":\"a\"}"));
		assertEquals("', {\"code\":1});", answer("getKey", "{}"));
		assertEquals("', {\"code\":1});", answer("getItem", "{\"key\":1}"));
	}

	private String answer(String method, String args) {
		return page.call("localstorage", method, args).replaceFirst("^.*?[\"']t\\d+", "");
	}
}
