/*
 * Exercises the contents update API with archives built by ContentsManagerTest.zip in the files
 * dir. Refused updates are read from the error object in the answer script. A successful update
 * sends no answer, so it is seen only through the reloaded page URL, the stored version and the
 * removed contents/6 directory.
 */
package jp.co.gallarix.hybridapp.appbase.api.contents;

import static jp.co.gallarix.hybridapp.appbase.ContentsManagerTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentsTest {
	@Rule public final Page page = new Page();

	String error(String args) {
		String script = page.call("contents", "update", args);
		// The error object is the last argument of the answer script, so the text after the final
		// comma and space is kept, for example {"code":1}); from a refused call.
		return script.substring(script.lastIndexOf(", ") + 2);
	}

	@Test
	public void updateInstallsNewerContentsAndRefusesTheRest() throws Exception {
		page.launch(Page.launcher());
		File files = page.activity.getFilesDir();
		zip(new File(files, "c.zip"), "index.html", "<p>v7", "b.html", "<p>b7");
		Files.write(new File(files, "bad.zip").toPath(), new byte[] {1});
		// Version 6 is refused with code 1, as is a missing version; a nonexistent archive gives
		// 1000 and a one-byte file that is not a zip gives 1001.
		assertEquals("{\"code\":1});", error("{\"version\":6,\"source\":\"file:///files/c.zip\"}"));
		assertEquals("{\"code\":1});", error("{\"source\":\"file:///files/c.zip\"}"));
		assertEquals("{\"code\":1000});", error("{\"version\":7,\"source\":\"file:///files/none.zip\"}"));
		assertEquals("{\"code\":1001});", error("{\"version\":7,\"source\":\"file:///files/bad.zip\"}"));

		// success is not answered (BaseActivity forwards failures only): the page reloads at loadUrl
		Page.onBridgeThread(() -> {
			page.bridge.invokeApi("{\"sessionId\":\"" + page.sessionId + "\",\"instanceId\":\"contents\",\"methodName\":\"update\",\"transactionId\":\"u\","
					+ "\"args\":{\"version\":7,\"source\":\"file:///files/c.zip\",\"loadUrl\":\"b.html\"}}");
			return null;
		});
		Page.waitUntil(() -> String.valueOf(url(page.activity)).endsWith("/b.html"));
		// The new version 7 is stored in the contents_manager preferences, the page shows the
		// installed b.html, and the version 6 directory under no-backup files is deleted.
		assertEquals(7, page.activity.getSharedPreferences("contents_manager", 0).getInt("current_contents_version", 0));
		assertEquals("<p>b7", firstLine(url(page.activity)));
		assertFalse(new File(page.activity.getNoBackupFilesDir(), "contents/6").exists());
	}
}
