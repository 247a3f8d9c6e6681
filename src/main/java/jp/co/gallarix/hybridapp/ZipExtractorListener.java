package jp.co.gallarix.hybridapp;

import java.io.File;

public interface ZipExtractorListener {
    public void onEntry();
    /**
     * Reports the bytes written so far for the current entry and the entry's uncompressed size.
     */
    public void onProgress(File sourceDir, File absPath, int bytesWritten, int uncompressedSize);

    /**
     * Invoked when the extraction finished.
     *
     * @param error &#x30A8;&#x30E9;&#x30FC;&#x30B3;&#x30FC;&#x30C9;
     */
    public void onFinish(int error);
}
