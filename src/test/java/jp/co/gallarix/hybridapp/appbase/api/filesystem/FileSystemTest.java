package jp.co.gallarix.hybridapp.appbase.api.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {
	@Rule public final Page page = new Page();

	@Test
	public void managesFilesUnderTheRoots() throws Exception {
		page.launch(Page.launcher());
		JSONObject info = (JSONObject) result("writeFile", "{\"root\":\"files\",\"path\":\"d/a.txt\",\"data\":\"héllo\"}");
		// héllo is six UTF-8 bytes because é takes two, hence a size of 6.
		assertEquals("file:///files/d/a.txt a.txt true true 6 false", info.get("path") + " " + info.get("name") + " "
				+ info.get("exists") + " " + info.get("isFile") + " " + info.get("size") + " " + info.get("isDirectory"));
		assertEquals("héllo", result("readFile", "{\"path\":\"file:///files/d/a.txt\"}"));
		// Source and destination may mix the two ways of addressing a location.
		info = (JSONObject) result("copyFile", "{\"source\":{\"root\":\"files\",\"path\":\"d/a.txt\"},\"destination\":{\"path\":\"file:///external-cache/b.txt\"}}");
		assertEquals("file:///external-cache/b.txt", info.get("path"));
		assertEquals("héllo", result("readFile", "{\"root\":\"external-cache\",\"path\":\"b.txt\"}"));
		info = (JSONObject) result("createDirectory", "{\"root\":\"cache\",\"path\":\"x/y\"}");
		assertEquals("file:///cache/x/y true", info.get("path") + " " + info.get("isDirectory"));
		JSONArray files = (JSONArray) result("getFiles", "{\"root\":\"files\",\"path\":\"d\"}");
		assertEquals("1 a.txt", files.length() + " " + files.getJSONObject(0).get("name"));
		info = (JSONObject) result("getStatistics", "{\"root\":\"cache\",\"path\":\"none\"}");
		// A missing path reports exists as false and has no isFile key.
		assertEquals("false false", info.get("exists") + " " + info.has("isFile"));
		assertTrue(((String) result("readFile", "{\"root\":\"contents\",\"path\":\"index.html\"}")).contains("<html"));
		assertEquals("file:///contents/index.html", ((JSONObject) result("getStatistics", "{\"root\":\"contents\",\"path\":\"index.html\"}")).get("path"));
		// with no contents installed the contents root resolves nowhere
		ContentsManager manager = ContentsManager.getInstance();
		int version = manager.currentVersion;
		// The shared ContentsManager version is swapped for -1 around one call only and put back
		// right after, since the singleton outlives this step.
		manager.currentVersion = -1;
		fails(1, "readFile", "{\"root\":\"contents\",\"path\":\"index.html\"}");
		manager.currentVersion = version;
		// A non-empty directory is refused with 1002 unless recursive is set; once it is removed,
		// the same path gives 1001.
		fails(1002, "removeFile", "{\"root\":\"files\",\"path\":\"d\"}");
		assertEquals("\");", answer("removeFile", "{\"root\":\"files\",\"path\":\"d\",\"recursive\":true}"));
		fails(1001, "removeFile", "{\"root\":\"files\",\"path\":\"d\"}");
		// A path escaping its root with .., a relative path without a root, or a missing path each
		// give code 1.
		fails(1, "readFile", "{\"root\":\"files\",\"path\":\"../x\"}");
		fails(1, "readFile", "{\"path\":\"x\"}");
		fails(1, "readFile", "{\"root\":\"files\"}");
		// Reading the directory cache/x, made by createDirectory above, gives 1000, as do listing
		// or creating a directory over the file b.txt and writing over cache/x.
		fails(1000, "readFile", "{\"root\":\"cache\",\"path\":\"x\"}");
		fails(1001, "readFile", "{\"root\":\"files\",\"path\":\"none\"}");
		fails(1000, "getFiles", "{\"root\":\"external-cache\",\"path\":\"b.txt\"}");
		fails(1001, "getFiles", "{\"root\":\"files\",\"path\":\"none\"}");
		fails(1000, "createDirectory", "{\"root\":\"external-cache\",\"path\":\"b.txt\"}");
		// writeFile without data gives 1, copying a file onto itself gives 1, and copying a
		// missing source gives 1001.
		fails(1, "writeFile", "{\"root\":\"files\",\"path\":\"c.txt\"}");
		fails(1000, "writeFile", "{\"root\":\"cache\",\"path\":\"x\",\"data\":\"\"}");
		fails(1, "copyFile", "{\"source\":{\"root\":\"external-cache\",\"path\":\"b.txt\"},\"destination\":{\"root\":\"external-cache\",\"path\":\"b.txt\"}}");
		fails(1001, "copyFile", "{\"source\":{\"root\":\"cache\",\"path\":\"none\"},\"destination\":{\"root\":\"cache\",\"path\":\"c.txt\"}}");
	}

	private String answer(String method, String args) {
		// Removes everything up to and including the first quoted transaction id.
		return page.call("filesystem", method, args).replaceFirst("^.*?[\"']t\\d+", "");
	}

	private Object result(String method, String args) throws Exception {
		String answer = answer(method, args);
		// A success continues with a quote, a comma and a space before the payload, so substring
		// drops those three characters and the closing ");"; nextValue yields an object, an array
		// or a string.
		assertTrue(answer, answer.startsWith("\", "));
		return new JSONTokener(answer.substring(3, answer.length() - 2)).nextValue();
	}

	private void fails(int code, String method, String args) {
		// An error closes its id with a single quote and ends with the code object.
		assertEquals("', {\"code\":" + code + "});", answer(method, args));
	}
}
