/*
 * Configures and controls a native local content server. A Builder collects a root path, two maps,
 * path rules and excluded paths, and build turns the lists into arrays. The constructor passes
 * everything to nativeCreateInstance and keeps the returned handle, which every later call uses.
 * Listening starts with a port and a thread count, and can then be suspended, resumed, queried or
 * stopped; finalization destroys the native instance.
 */
package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * &#x30ED;&#x30FC;&#x30AB;&#x30EB;&#x30B3;&#x30F3;&#x30C6;&#x30F3;&#x30C4;&#x30B5;&#x30FC;&#x30D0;
 *
 */
public class LocalContentsServer {
    /**
     * Its fields are public and are filled in directly by the caller before build. build passes
     * the Builder's own map objects, not copies.
     */
    public static class Builder {

        public String rootPath_;

        public final HashMap pathMappings_;

        public final HashMap extraMappings_;

        public final ArrayList pathRules_;

        public final ArrayList excludedPaths_;

        public Builder() {
            rootPath_ = "";
            pathMappings_ = new HashMap();
            extraMappings_ = new HashMap();
            pathRules_ = new ArrayList();
            excludedPaths_ = new ArrayList();
        }

        public final LocalContentsServer build() {
            int len = pathRules_.size();

            String pathRules[][] = new String[len][];
            for (int i = 0; i < len; ++i) {
                // Every element added to pathRules_ must be a String array, or this cast throws
                // ClassCastException.
                pathRules[i] = (String[])pathRules_.get(i);
            }

            // An empty exclusion list is passed on as null rather than as a zero-length array.
            String excludedPaths[] = excludedPaths_.size() > 0 ? new String[excludedPaths_.size()] : null;
            if (excludedPaths != null) {
                // The array already has exactly the list's size, so toArray fills it in place and
                // its return value can be ignored.
                excludedPaths_.toArray(excludedPaths);
            }

            return new LocalContentsServer(rootPath_, pathMappings_, extraMappings_, pathRules, excludedPaths);
        }
    }

    public final long handle;

    public LocalContentsServer(String rootPath, HashMap pathMappings, HashMap extraMappings, String[][] pathRules, String[] excludedPaths) {
        // pathMappings goes to the templates parameter and extraMappings to the fileLinks
        // parameter. The key seed is empty, the asset manager is null, and both boolean flags are
        // false.
        handle = nativeCreateInstance("", rootPath, pathMappings, extraMappings, null, false, false, pathRules, excludedPaths);
    }

    @Override
    public final void finalize() {
        nativeDestroyInstance(handle);
    }

    /**
     * &#x30ED;&#x30FC;&#x30AB;&#x30EB;&#x30B5;&#x30FC;&#x30D0;&#x306E;&#x30EA;&#x30B9;&#x30CB;&#x30F3;&#x30B0;&#x30DD;&#x30FC;&#x30C8;&#x756A;&#x53F7;&#x3092;&#x53D6;&#x5F97;&#x3059;&#x308B;
     */
    public final int getListenPortNumber() {
        return nativeGetListenPortNumber(handle);
    }

    public final boolean isListening() {
        return nativeIsListening(handle);
    }

    public final boolean isSuspended() {
        return nativeIsSuspended(handle);
    }

    /**
     * &#x30ED;&#x30FC;&#x30AB;&#x30EB;&#x30B5;&#x30FC;&#x30D0;&#x306E;&#x30EA;&#x30B9;&#x30CB;&#x30F3;&#x30B0;&#x30B9;&#x30EC;&#x30C3;&#x30C9;&#x3092;&#x518D;&#x958B;
     */
    public final int resumeListening() {
        return nativeResumeListening(handle);
    }

    /**
     * &#x30ED;&#x30FC;&#x30AB;&#x30EB;&#x30B5;&#x30FC;&#x30D0;&#x306E;&#x30EA;&#x30B9;&#x30CB;&#x30F3;&#x30B0;&#x30B9;&#x30EC;&#x30C3;&#x30C9;&#x3092;&#x958B;&#x59CB;
     */
    public final int startListening(int port) {
        // One worker thread per available processor; for example, an 8-core device gets 8 threads.
        int numThreads = Runtime.getRuntime().availableProcessors();

        return nativeStartListening(handle, port, numThreads);
    }

    /**
     * &#x30ED;&#x30FC;&#x30AB;&#x30EB;&#x30B5;&#x30FC;&#x30D0;&#x306E;&#x30EA;&#x30B9;&#x30CB;&#x30F3;&#x30B0;&#x30B9;&#x30EC;&#x30C3;&#x30C9;&#x3092;&#x505C;&#x6B62;
     */
    public final void stopListening() {
        nativeStopListening(handle);
    }

    /**
     * Paired with resumeListening; isSuspended reports which of the two states the server is in.
     */
    public final void suspendListening() {
        nativeSuspendListening(handle);
    }

    private native long nativeCreateInstance(
            String keySeed,
            String rootPath,
            Map<String, String> templates,
            Map<String, String> fileLinks,
            String assetManager,
            boolean isLittleEndian,
            boolean fromAssets,
            String[][] pathRules,
            String[] excludedPaths);

    private native void nativeDestroyInstance(long handle);

    private native boolean nativeIsTlsSupported(long handle);

    private native int nativeStartListening(long handle, int port, int numThreads);

    private native void nativeStopListening(long handle);

    private native boolean nativeIsListening(long handle);

    private native boolean nativeIsSuspended(long handle);

    private native int nativeResumeListening(long handle);

    private native void nativeSuspendListening(long handle);

    private native int nativeGetListenPortNumber(long handle);

    private native byte[] nativeExportClientCredential(long handle, String hostName);
}
