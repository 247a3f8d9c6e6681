package jp.co.gallarix.hybridapp;

import java.io.File;

public interface ZipExtractorListener {
    public void onEntry();
    /**
     * The last two arguments carry bytes written and uncompressed size from ZipExtractor.
     */
    public void onProgress(File sourceDir, File absPath, int currentFile, int currentFileCount);

    /**
     * Invoked when the extraction finished.
     *
     * @param error &#x30A8;&#x30E9;&#x30FC;&#x30B3;&#x30FC;&#x30C9;
     */
    public void onFinish(int error);
}
