/*
 * Wraps a native LevelDB database through JNI. open creates the native instance from a path and an
 * Options object and keeps the returned handle, which every later call passes back to native code.
 * get, put and delete convert strings to bytes with the platform default charset, while getRaw and
 * deleteBytes take raw bytes. iterator hands out LevelDBIterator objects over native iterators,
 * and keys and keyStrings drain one to collect the keys. close releases the native database, and
 * so does finalization of the instance; each iterator frees its own native iterator when
 * finalized.
 */
package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * JNI wrapper around a native LevelDB instance.
 */
public class LevelDB implements AutoCloseable {
    /**
     * &#x64CD;&#x4F5C;&#x30AA;&#x30D7;&#x30B7;&#x30E7;&#x30F3;
     */
    public static class Options {
        /**
         * Mirrors the LevelDB option of the same name; the whole Options object is handed to
         * nativeCreateInstance.
         */
        final boolean create_if_missing;

        final boolean error_if_exists;

        final boolean paranoid_checks;

        /**
         * The memtable size before a flush: 4 * 1024 * 1024 = 4,194,304 bytes, computed as an int
         * and widened to long.
         */
        final long write_buffer_size;

        final int max_open_files;

        /**
         * &#x4E00;&#x3064;&#x306E;&#x30D6;&#x30ED;&#x30C3;&#x30AF;&#x306E;&#x30B5;&#x30A4;&#x30BA;
         */
        final long block_size;

        final int block_restart_interval;

        /**
         * SST &#x30D5;&#x30A1;&#x30A4;&#x30EB;&#x6700;&#x5927;&#x30B5;&#x30A4;&#x30BA;
         */
        final long max_file_size;

        /**
         * Holds a CompressionType ordinal rather than the enum, so the order of the enum's
         * constants decides the number sent to native code.
         */
        final int compression;

        /**
         * @param createIfMissing &#x307E;&#x3060;&#x5B58;&#x5728;&#x3057;&#x306A;&#x3044;&#x5834;&#x5408;&#x306B;&#x4F5C;&#x6210;&#x3059;&#x308B;&#x3053;&#x3068;&#x3092;&#x6C7A;&#x3081;&#x308B;
         */
        public Options(boolean createIfMissing) {
            create_if_missing = createIfMissing;
            error_if_exists = false;
            paranoid_checks = false;
            write_buffer_size = 1024 * 1024 * 4;    // 4Mb
            max_open_files = 1000;
            block_size = 1024 * 4;                  // 4Kb
            block_restart_interval = 16;
            max_file_size = 1024 * 1024 * 2;        // 2Mb
            // SnappyCompression has ordinal 1 and NoCompression has ordinal 0.
            compression = CompressionType.SnappyCompression.ordinal();
        }
    }

    /**
     * &#x5727;&#x7E2E;&#x30A2;&#x30EB;&#x30B4;&#x30EA;&#x30BA;&#x30E0;&#x30BF;&#x30A4;&#x30D7;
     */
    public enum CompressionType {
        /**
         * &#x5727;&#x7E2E;&#x3057;&#x306A;&#x3044;
         */
        NoCompression,

        /**
         * Snappy &#x30A2;&#x30EB;&#x30B4;&#x30EA;&#x30BA;&#x30E0;
         */
        SnappyCompression
    }

    /**
     * LevelDB&#x306E;&#x7D50;&#x679C;&#x30B9;&#x30C6;&#x30FC;&#x30BF;&#x30B9;
     */
    public enum Status {
        /**
         * &#x6210;&#x529F;
         */
        Ok,

        /**
         * &#x898B;&#x3064;&#x304B;&#x3089;&#x306A;&#x3044;
         */
        NotFound,

        /**
         * &#x7834;&#x640D;
         */
        Corruption,

        /**
         * &#x672A;&#x30B5;&#x30DD;&#x30FC;&#x30C8;&#x30A8;&#x30E9;&#x30FC;
         */
        NotSupported,

        /**
         * &#x4E0D;&#x6B63;&#x5F15;&#x6570;&#x30A8;&#x30E9;&#x30FC;
         */
        InvalidArgument,

        /**
         * IO&#x30A8;&#x30E9;&#x30FC;
         */
        IOError
    }

    /**
     * Native LevelDB instance handle.
     */
    public long handle;

    /**
     * An inner class, not a static one, so it can call the enclosing LevelDB's private native
     * iterator methods. It has no close method and relies on finalization to free its native
     * iterator.
     */
    public class LevelDBIterator implements Iterator {
        public final long handle;

        public LevelDBIterator(long handle_) {
            handle = handle_;
        }

        @Override
        public final void finalize() {
            nativeDestroyIterator(handle);
        }

        @Override
        public final boolean hasNext() {
            return nativeIteratorHasNext(handle);
        }

        @Override
        public final Object next() {
            // Returns a Map.Entry whose key and value are byte arrays, which is the shape keys and
            // keyStrings cast to.
            return nativeIteratorNext(handle);
        }
    }

    /**
     * After close the handle is 0, so a later finalization passes 0 to nativeDestroyInstance.
     */
    @Override
    public final void finalize() {
        nativeDestroyInstance(handle);
    }

    /**
     * DB&#x3092;&#x958B;&#x304D;&#x307E;&#x3059;&#x3002;
     * @param path &#x30D1;&#x30B9;
     * @param option DB&#x30AA;&#x30D7;&#x30B7;&#x30E7;&#x30F3;
     */
    public static LevelDB open(String path, LevelDB.Options option) {
        LevelDB db = new LevelDB();
        // nativeCreateInstance is an instance method, so the object has to exist before its handle
        // can be assigned.
        db.handle = db.nativeCreateInstance(path, option);
        return db;
    }

    /**
     * &#x30AF;&#x30E9;&#x30B9;&#x6B63;&#x898F;&#x306E;&#x30E1;&#x30BD;&#x30C3;&#x30C9;&#x3001;AutoCloseable&#x30A4;&#x30F3;&#x30BF;&#x30FC;&#x30D5;&#x30A7;&#x30A4;&#x30B9;&#x306E;&#x5B9F;&#x88C5;
     */
    @Override
    public final void close() {
        nativeClose(handle);
        // Zeroing the handle marks the instance as closed; any later call passes 0 as the database
        // handle.
        handle = 0;
    }

    /**
     * &#x6307;&#x5B9A;&#x30AD;&#x30FC;&#x306E;&#x5024;&#x3092;&#x53D6;&#x5F97;&#x3059;&#x308B;
     *
     * @param key &#x30AD;&#x30FC;
     * @return &#x6307;&#x5B9A;&#x30AD;&#x30FC;&#x306E;&#x5024;&#x3001;&#x5B58;&#x5728;&#x3057;&#x306A;&#x3044;&#x3068;&#x304D;null
     */
    public final String get(String key) {
        // The key is encoded with the platform default charset, the same way put encodes it, so a
        // key stored by put is looked up with identical bytes.
        byte[] val = nativeGet(handle, key.getBytes());
        if (val != null) {
            // A null from nativeGet means the key is absent and is returned as null; otherwise the
            // bytes are decoded with the same default charset.
            return new String(val);
        }
        else {
            return null;
        }
    }

    /**
     * Skips charset conversion in both directions, for binary keys such as those returned by keys.
     */
    public final byte[] getRaw(byte[] key) {
        return nativeGet(handle, key);
    }

    /**
     * &#x6307;&#x5B9A;&#x30AD;&#x30FC;&#x306E;&#x5024;&#x3092;&#x8A2D;&#x5B9A;&#x3059;&#x308B;
     *
     * @param key &#x30AD;&#x30FC;
     * @param val &#x5024;
     */
    public final void put(String key, String val) {
        nativePut(handle, key.getBytes(), val.getBytes());
    }

    /**
     * &#x6307;&#x5B9A;&#x30AD;&#x30FC;&#x306E;&#x5024;&#x3092;&#x524A;&#x9664;&#x3059;&#x308B;
     *
     * @param key &#x30AD;&#x30FC;
     */
    public final void delete(String key) {
        nativeDelete(handle, key.getBytes());
    }

    public final void deleteBytes(byte[] key) {
        nativeDelete(handle, key);
    }

    /**
     * Lists all keys as byte arrays.
     */
    public final synchronized ArrayList keys() {
        ArrayList list = new ArrayList();
        Iterator it = this.iterator();
        while (it.hasNext()) {
            // Each element from next is cast to Map.Entry and only its byte-array key is kept;
            // values are ignored.
            byte[] key = (byte[]) ((Map.Entry)it.next()).getKey();
            list.add(key);
        }
        return list;
    }

    /**
     * Lists all keys decoded as strings with the platform charset.
     */
    public final synchronized ArrayList keyStrings() {
        ArrayList list = new ArrayList();
        Iterator it = this.iterator();
        while (it.hasNext()) {
            byte[] key = (byte[]) ((Map.Entry)it.next()).getKey();
            // Decoding with the default charset mirrors the encoding used by put.
            list.add(new String(key));
        }
        return list;
    }

    /**
     * Returns an iterator over the entries, or null if the native iterator could not be created.
     */
    public final Iterator iterator() {
        long handle_ = nativeNewIterator(handle);

        // A zero handle means the native iterator could not be created.
        if (0 != handle_) {
            return new LevelDBIterator(handle_);
        }
        else {
            return null;
        }
    }

    /**
     * Every db argument below is the handle from this call; every iterator argument is a handle
     * from nativeNewIterator.
     */
    private native long nativeCreateInstance(String path, Options option);
    private native void nativeDestroyInstance(long handle);
    private native void nativeClose(long db);

    // DB&#x3078;&#x306E;&#x30A2;&#x30AF;&#x30BB;&#x30B9;
    private native long nativeNewIterator(long db);
    private native byte[] nativeGet(long db, byte[] key);
    private native void  nativePut(long db, byte[] key, byte[] val);
    private native void  nativeDelete(long db, byte[] key);

    // &#x30A4;&#x30C6;&#x30EC;&#x30FC;&#x30BF;
    private native void  nativeDestroyIterator(long iterator);
    private native boolean nativeIteratorHasNext(long iterator);
    private native Map.Entry<byte[], byte[]>  nativeIteratorNext(long iterator);
}
