package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LevelDBTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("native_jni");
    }

    private LevelDB open() {
        return LevelDB.open(folder.getRoot().getPath() + "/db", new LevelDB.Options(true));
    }

    @Test
    public void storesReadsAndDeletes() {
        LevelDB db = open();
        assertNotEquals(0, db.handle);
        db.put("key", "value");
        assertEquals("value", db.get("key"));
        assertArrayEquals("value".getBytes(), db.getRaw("key".getBytes()));
        db.delete("key");
        assertNull(db.get("key"));
        assertNull(db.get("missing"));
        db.close();
    }

    @Test
    public void listsKeysInOrder() {
        LevelDB db = open();
        db.put("b", "2");
        db.put("a", "1");
        db.put("c", "3");
        db.deleteBytes("c".getBytes());
        assertEquals(Arrays.asList("a", "b"), db.keyStrings());
        assertArrayEquals("a".getBytes(), (byte[]) db.keys().get(0));
        Map.Entry entry = (Map.Entry) db.iterator().next();
        assertArrayEquals("1".getBytes(), (byte[]) entry.getValue());
        db.close();
    }

    @Test
    public void survivesClose() {
        LevelDB db = open();
        db.put("key", "value");
        Iterator open = db.iterator();
        db.close();
        assertEquals(0, db.handle);
        // Calls on the zero handle, and on an iterator of the closed database, do nothing.
        assertNull(db.get("key"));
        assertNull(db.iterator());
        assertEquals(false, open.hasNext());
        db.finalize();

        LevelDB reopened = open();
        assertEquals("value", reopened.get("key"));
        reopened.close();
    }

    @Test
    public void failedOpenGivesZeroHandle() {
        LevelDB db = LevelDB.open(folder.getRoot().getPath() + "/none", new LevelDB.Options(false));
        assertEquals(0, db.handle);
        assertNull(db.iterator());
    }
}
