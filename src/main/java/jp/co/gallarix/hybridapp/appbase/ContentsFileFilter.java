package jp.co.gallarix.hybridapp.appbase;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts everything except the directory with the excluded name
 * (a String for mode 0, the current digest of a ContentsManager otherwise).
 * @hide
 */
public final class ContentsFileFilter implements FilenameFilter {
    public final int mode;
    public final Object data;

    public ContentsFileFilter(int mode, Object data) {
        this.mode = mode;
        this.data = data;
    }

    @Override
    public final boolean accept(File file, String filename) {
        switch (mode) {
            case 0:
                // The file parameter is the parent directory being listed, not the entry itself.
                // So the check is on the parent, and within a directory only the entry named data
                // is rejected.
                if (!file.isDirectory() || !filename.equals((String)data)) {
                    return true;
                }
                break;
            default:
                // The digest is read when accept runs, not when the filter is built, so it follows
                // changes to currentDigest.
                if (!file.isDirectory() || !filename.equals(((ContentsManager)data).currentDigest)) {
                    return true;
                }
                break;
        }
        return false;
    }
}
