/*
 * Checks the utilities bridge API's download, upload and unzip against a local HttpServer on a
 * free port. The server echoes the request body and the X-A header, answers 401 on /auth, and lets
 * /slow and /hold block on a shared latch. That latch keeps two transfers in progress so the test
 * can check that concurrent transfers are refused and that cancelling them works. The finally
 * block releases the latch and stops the server even when an assertion fails; unzip is then tested
 * on a zip written into the files directory.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	@Rule public final Page page = new Page();
	/**
	 * Opened once to let the blocked /slow and /hold handlers go on.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Test
	public void transfersAndUnzips() throws Exception {
		// answers the request body or "hello"; "/auth" refuses; "/slow" waits for release after
		// the first byte, "/hold" before reading the request
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets blocked handlers wait without stopping the requests that come after
		// them.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hold(path.equals("/hold"));
			byte[] body = exchange.getRequestBody().readAllBytes();
			// An absent X-A header is echoed as the text null, since "" + null gives "null".
			exchange.getResponseHeaders().add("X-Echo", "" + exchange.getRequestHeaders().getFirst("X-A"));
			// Response length 0 makes the response chunked, so /slow can send a byte and then
			// stall.
			exchange.sendResponseHeaders(path.equals("/auth") ? 401 : 200, 0);
			OutputStream out = exchange.getResponseBody();
			if (path.equals("/slow")) {
				out.write('.');
				out.flush();
				hold(true);
			}
			out.write(body.length > 0 ? body : "hello".getBytes());
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		page.launch(Page.launcher());
		File files = page.activity.getFilesDir();
		try {
			JSONObject result = result("download", "{\"source\":\"" + base + "/f\",\"destination\":\"file:///files/d/a.txt\",\"headers\":{\"X-A\":\"v\"}}");
			assertEquals("file:///files/d/a.txt 200 v", result.get("path") + " " + result.get("statusCode") + " " + result.getJSONObject("headers").get("X-echo"));
			assertEquals("hello", new String(Files.readAllBytes(new File(files, "d/a.txt").toPath())));
			// Without a destination the download goes to a cache file whose name starts with
			// api_download_.
			assertTrue(result("download", "{\"source\":\"" + base + "/f\"}").getString("path").startsWith("file:///cache/api_download_"));
			// A 401 answer fails with code 1003 and leaves no destination file behind.
			fails(1003, "download", "{\"source\":\"" + base + "/auth\",\"destination\":\"file:///files/d/b.txt\"}");
			assertFalse(new File(files, "d/b.txt").exists());
			// A missing source, an unparseable URL, an unknown file root or a non-string header
			// value each fail with code 1.
			fails(1, "download", "{\"destination\":\"file:///files/d/b.txt\"}");
			fails(1, "download", "{\"source\":\"nonsense\"}");
			fails(1, "download", "{\"source\":\"" + base + "/f\",\"destination\":\"file:///nowhere/b.txt\"}");
			fails(1, "download", "{\"source\":\"" + base + "/f\",\"headers\":{\"X-A\":1}}");

			// Uploads an inline text part and a part read from the file downloaded above, sent
			// base64 encoded.
			result = result("upload", "{\"source\":[{\"data\":\"abc\",\"name\":\"t\",\"fileName\":\"t.txt\",\"contentType\":\"text/plain\"},"
					+ "{\"path\":\"file:///files/d/a.txt\",\"name\":\"f\",\"encoding\":\"base64\"}],\"destination\":\"" + base + "/up\",\"headers\":{\"X-A\":\"w\"}}");
			String body = result.getString("body");
			assertEquals("200 w", result.get("statusCode") + " " + result.getJSONObject("headers").get("X-echo"));
			// Because the server echoes the request body, the answered body is the multipart
			// request that the API built.
			assertTrue(body, body.contains("Content-Disposition: form-data; name=\"t\"; filename=\"t.txt\"\r\nContent-Type: text/plain\r\n"
					+ "Content-Transfer-Encoding: binary\r\n\r\nabc\r\n--"));
			assertTrue(body, body.contains("name=\"f\"\r\nContent-Transfer-Encoding: base64\r\n\r\naGVsbG8=\r\n\r\n--"));
			fails(1003, "upload", "{\"source\":{\"data\":\"abc\"},\"destination\":\"" + base + "/auth\"}");
			fails(1, "upload", "{\"source\":{\"data\":\"abc\"}}");
			fails(1, "upload", "{\"source\":{\"data\":\"abc\",\"encoding\":\"gzip\"},\"destination\":\"" + base + "/up\"}");
			fails(1, "upload", "{\"source\":[{\"path\":\"file:///nowhere/a\"}],\"destination\":\"" + base + "/up\"}");

			// cancelled while running; a second download or upload meanwhile is refused
			try (RandomAccessFile big = new RandomAccessFile(new File(files, "big"), "rw")) {
				// Makes a 32 MiB file, 32 << 20 = 33,554,432 bytes, large enough that the upload
				// stays in progress while /hold waits before reading.
				big.setLength(32 << 20);
			}
			// Both transfers are started without waiting, so they are still running during the
			// checks that follow.
			start("x1", "download", "{\"source\":\"" + base + "/slow\",\"destination\":\"file:///files/slow.txt\"}");
			start("x2", "upload", "{\"source\":{\"path\":\"file:///files/big\"},\"destination\":\"" + base + "/hold\"}");
			// While a transfer of the same kind runs, a second one is refused with code 1000.
			fails(1000, "download", "{\"source\":\"" + base + "/f\"}");
			fails(1000, "upload", "{\"source\":{\"data\":\"abc\"},\"destination\":\"" + base + "/up\"}");
			assertEquals("\");", answer("cancelDownload", null));
			assertEquals("\");", answer("cancelUpload", null));
			release.countDown();
			// Both cancelled transfers answer code 1002, and the partial download file is removed.
			assertTrue(page.script(0, s -> s.contains("'x1'")).endsWith("{\"code\":1002});"));
			assertTrue(page.script(0, s -> s.contains("'x2'")).endsWith("{\"code\":1002});"));
			assertFalse(new File(files, "slow.txt").exists());
		} finally {
			// Counting down again is harmless, and it frees blocked handler threads if an
			// assertion failed before the first release.
			release.countDown();
			server.stop(0);
		}

		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, "z.zip")))) {
			zip.putNextEntry(new ZipEntry("a/b.txt"));
			zip.write("zip".getBytes());
		}
		assertEquals("\");", answer("unzip", "{\"source\":\"file:///files/z.zip\",\"destination\":\"file:///cache/out\"}"));
		assertEquals("zip", new String(Files.readAllBytes(new File(page.activity.getCacheDir(), "out/a/b.txt").toPath())));
		// A file that is not a zip fails with code 1001; a missing destination or an unknown root
		// fails with code 1.
		fails(1001, "unzip", "{\"source\":\"file:///files/d/a.txt\",\"destination\":\"file:///cache/out\"}");
		fails(1, "unzip", "{\"source\":\"file:///files/z.zip\"}");
		fails(1, "unzip", "{\"source\":\"file:///nowhere/z.zip\",\"destination\":\"file:///cache/out\"}");
		// cancelUnzip succeeds even with no unzip running.
		assertEquals("\");", answer("cancelUnzip", null));
	}

	/**
	 * Blocks the calling handler thread until the latch is released, but only when hold is true.
	 */
	private void hold(boolean hold) {
		try {
			if (hold) {
				release.await();
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Invokes without waiting for the answer, as a page does. */
	private void start(String transaction, String method, String args) {
		Page.onBridgeThread(() -> {
			page.bridge.invokeApi("{\"sessionId\":\"" + page.sessionId + "\",\"instanceId\":\"utilities\",\"methodName\":\"" + method
					+ "\",\"transactionId\":\"" + transaction + "\",\"args\":" + args + "}");
			return null;
		});
	}

	private String answer(String method, String args) {
		return page.call("utilities", method, args).replaceFirst("^.*?[\"']t\\d+", "");
	}

	/**
	 * Strips the 3-character ", prefix and the 2-character ); suffix, so ", {"path":"x"}); parses
	 * as {"path":"x"}.
	 */
	private JSONObject result(String method, String args) throws Exception {
		String answer = answer(method, args);
		assertTrue(answer, answer.startsWith("\", "));
		return new JSONObject(answer.substring(3, answer.length() - 2));
	}

	private void fails(int code, String method, String args) {
		assertEquals("', {\"code\":" + code + "});", answer(method, args));
	}
}
