package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipExtractorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("native_jni");
    }

    /** Records the callbacks; cancels the extraction at the first entry when asked to. */
    static class Listener implements ZipExtractorListener {
        final CompletableFuture<Integer> finished = new CompletableFuture<>();
        final AtomicInteger entries = new AtomicInteger();
        volatile int lastBytes;
        boolean cancel;
        ZipExtractor extractor;

        public void onEntry() {
            entries.incrementAndGet();
            if (cancel) {
                extractor.cancel();
            }
        }

        public void onProgress(File sourceDir, File absPath, int bytesWritten, int uncompressedSize) {
            lastBytes = bytesWritten;
        }

        public void onFinish(int error) {
            finished.complete(error);
        }
    }

    private File makeZip() throws Exception {
        File zip = folder.newFile("contents.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>hello</p>".getBytes());
            out.putNextEntry(new ZipEntry("js/"));
            out.putNextEntry(new ZipEntry("js/app/main.js"));
            out.write(new byte[100000]);
        }
        return zip;
    }

    private int extract(File zip, File dest, Listener listener) throws Exception {
        ZipExtractor extractor = new ZipExtractor();
        extractor.listenerRef = new WeakReference<>(listener);
        listener.extractor = extractor;
        assertTrue(extractor.open(zip));
        extractor.extract(dest);
        return listener.finished.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void extractsAndReportsZero() throws Exception {
        File dest = new File(folder.getRoot(), "out");
        Listener listener = new Listener();
        assertEquals(0, extract(makeZip(), dest, listener));
        assertEquals(3, listener.entries.get());
        assertEquals(100000, listener.lastBytes);
        assertEquals("<p>hello</p>", new String(Files.readAllBytes(new File(dest, "index.html").toPath())));
        assertEquals(100000, new File(dest, "js/app/main.js").length());
    }

    @Test
    public void brokenFileDoesNotOpen() throws Exception {
        File file = folder.newFile("broken.zip");
        Files.write(file.toPath(), "not a zip".getBytes());
        assertFalse(new ZipExtractor().open(file));
    }

    @Test
    public void corruptDataReportsError() throws Exception {
        File zip = makeZip();
        byte[] bytes = Files.readAllBytes(zip.toPath());
        for (int i = 100; i < 300; ++i) {
            bytes[i] ^= 0x55;
        }
        Files.write(zip.toPath(), bytes);
        int status = extract(zip, new File(folder.getRoot(), "out"), new Listener());
        assertNotEquals(0, status);
        assertNotEquals(1, status);
    }

    @Test
    public void cancelReportsOne() throws Exception {
        Listener listener = new Listener();
        listener.cancel = true;
        assertEquals(1, extract(makeZip(), new File(folder.getRoot(), "out"), listener));
        assertEquals(1, listener.entries.get());
    }
}
