/*
 * Drives the console API at each level and checks what reaches Android's log: every call answers
 * with an empty success, entries land under the given tag with the matching priority, a missing
 * tag falls back to the application label, and a missing message gives an error.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
	@Rule public final Page page = new Page();

	@Test
	public void logsAtEachLevel() {
		page.launch(Page.launcher());
		List<String> logged = new ArrayList<>();
		for (String level : new String[] {"verbose", "debug", "info", "warn", "error", "log"}) {
			// Stripped up to the transaction id, a success answer closes its double-quoted id and
			// ends the script at once.
			assertEquals("\");", answer(level, "{\"tag\":\"nsa\",\"message\":\"" + level + "\"}"));
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nsa")) {
			logged.add(item.type + item.msg);
		}
		// ShadowLog records android.util.Log priorities, 2 for verbose up to 6 for error, so log
		// is written at the verbose priority.
		assertEquals("[2verbose, 3debug, 4info, 5warn, 6error, 2log]", logged.toString());
		// no tag: the application label; no message: an error without a code
		assertEquals("\");", answer("info", "{\"message\":\"untagged\"}"));
		String label = page.activity.getApplicationInfo().loadLabel(page.activity.getPackageManager()).toString();
		assertEquals("untagged", ShadowLog.getLogsForTag(label).get(0).msg);
		// A single quote after the id marks the error form of the answer.
		assertEquals("');", answer("warn", "{\"tag\":\"nsa\"}"));
	}

	private String answer(String method, String args) {
		// Removes everything up to and including the first quoted transaction id, such as t3, so
		// what is left tells success from failure.
		return page.call("console", method, args).replaceFirst("^.*?[\"']t\\d+", "");
	}
}
