/*
 * Drives a native zip extractor. The constructor creates a native instance, open selects an
 * archive by its absolute path, extract unpacks it into a directory, and cancel stops the
 * extraction. Native code calls back into nativeOnEntry, nativeOnProgress and nativeOnFinish,
 * which forward to a ZipExtractorListener if one is still reachable.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;
import java.lang.ref.WeakReference;

public class ZipExtractor {
    public final long handle;
    /**
     * A weak reference, so the extractor does not keep its listener alive. The referent must be a
     * ZipExtractorListener, and callbacks are dropped while it is unset or has been collected.
     */
    public WeakReference listenerRef = null;

    public ZipExtractor() {
        handle = nativeCreateInstance();
    }

    @Override
    public final void finalize() {
        nativeDestroyInstance(handle);
    }

    public final boolean open(File file) {
        return nativeOpen(handle, file.getAbsolutePath());
    }

    public final void extract(File path) {
        nativeExtract(handle, path.getAbsolutePath());
    }

    public final void cancel() {
        nativeCancel(handle);
    }

    // NDK callback when entry
    private void nativeOnEntry(String destDir, String filePath, int bytesWritten, int uncompressedSize) {
        ZipExtractorListener listener = (ZipExtractorListener)((listenerRef != null) ? listenerRef.get() : null);
        if (listener == null) {
            return;
        }

        File sourceDir = new File(destDir);
        File absPath = new File(filePath);
        // None of the callback's arguments reach the listener.
        listener.onEntry();
    }

    // NDK callback when progress
    private void nativeOnProgress(String destDir, String filePath, int bytesWritten, int uncompressedSize, int dum5, int currentFile, int currentFileCount, int totalBytesWritten, int elapsedTime, int averageBytesPerSec) {
        ZipExtractorListener listener = (ZipExtractorListener)((listenerRef != null) ? listenerRef.get() : null);
        if (listener == null) {
            return;
        }

        File sourceDir = new File(destDir);
        File absPath = new File(filePath);
        // Only the entry's bytes written and uncompressed size are passed on.
        listener.onProgress(sourceDir, absPath, bytesWritten, uncompressedSize);
    }

    // NDK callback when finished
    private void nativeOnFinish(int errorCode) {
        ZipExtractorListener listener = (ZipExtractorListener)((listenerRef != null) ? listenerRef.get() : null);
        if (listener == null) {
            return;
        }

        // The native error code is forwarded unchanged.
        listener.onFinish(errorCode);
    }

    private native long nativeCreateInstance();
    private native boolean nativeOpen(long handle, String fileName);
    private native void nativeExtract(long handle, String dirName);
    private native void nativeClose(long handle);
    private native void nativeCancel(long handle);
    private native void nativeDestroyInstance(long handle);
}
