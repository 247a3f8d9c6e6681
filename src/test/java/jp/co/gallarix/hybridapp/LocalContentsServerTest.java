package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalContentsServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalContentsServer server;
    private int port;

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("native_jni");
    }

    @Before
    public void start() throws Exception {
        File root = folder.getRoot();
        Files.write(new File(root, "index.html").toPath(), "<p>hello</p>".getBytes());
        new File(root, "api").mkdir();
        Files.write(new File(root, "api/data.json").toPath(), "{}".getBytes());
        LocalContentsServer.Builder builder = new LocalContentsServer.Builder();
        builder.rootPath_ = root.getCanonicalPath();
        builder.pathRules_.add(new String[] {"^/old/(.*)$", "/api/$1"});
        builder.excludedPaths_.add("/api");
        server = builder.build();
        port = server.startListening(0);
    }

    @After
    public void stop() {
        server.stopListening();
    }

    private HttpURLConnection request(String method, String path) throws Exception {
        URL url = new URL("http", "127.0.0.1", port, path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    @Test
    public void servesFilesOnItsPort() throws Exception {
        assertTrue(port > 0);
        assertEquals(port, server.getListenPortNumber());
        assertTrue(server.isListening());
        HttpURLConnection get = request("GET", "/index.html");
        assertEquals(200, get.getResponseCode());
        assertEquals("text/html", get.getContentType());
        assertEquals("<p>hello</p>", new String(get.getInputStream().readAllBytes()));
        assertNull(get.getHeaderField("Cache-Control"));
        HttpURLConnection head = request("HEAD", "/index.html");
        assertEquals(200, head.getResponseCode());
        assertEquals(12, head.getContentLength());
        assertEquals(404, request("GET", "/missing.html").getResponseCode());
    }

    @Test
    public void appliesRedirectRuleAndNoCachePath() throws Exception {
        HttpURLConnection redirect = request("GET", "/old/data.json");
        assertEquals(302, redirect.getResponseCode());
        assertEquals("/api/data.json", redirect.getHeaderField("Location"));
        HttpURLConnection noCache = request("GET", "/api/data.json");
        assertEquals("application/json", noCache.getContentType());
        assertEquals("no-cache", noCache.getHeaderField("Cache-Control"));
    }

    @Test
    public void answersOnSamePortAfterSuspendAndResume() throws Exception {
        server.suspendListening();
        assertTrue(server.isSuspended());
        assertEquals(port, server.resumeListening());
        assertFalse(server.isSuspended());
        assertEquals(200, request("GET", "/index.html").getResponseCode());
        server.stopListening();
        assertFalse(server.isListening());
        assertTrue(server.getListenPortNumber() <= 0);
    }
}
