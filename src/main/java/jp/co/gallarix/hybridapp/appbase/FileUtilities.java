package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static file helpers for the bundled contents and for deletion.
 */
public final class FileUtilities {
    /**
     * Name of the bundled contents archive in the assets.
     */
    private static final String BUNDLED_CONTENTS = "contents.zip";

    /**
     * Copies the bundled contents archive byte for byte into file. On failure file is deleted, so
     * a file that exists afterwards holds the whole archive.
     */
    public static void writeBundledContents(Context context, File file) {
        try (InputStream in = context.getAssets().open(BUNDLED_CONTENTS);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while (-1 != (length = in.read(buffer))) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            file.delete();
        }
    }

    /**
     * Deletes everything below file, then file itself when deleteSelf is set. Stops at the first
     * entry that cannot be deleted and returns false; true when all is gone.
     */
    public static boolean deleteRecursively(File file, boolean deleteSelf) {
        // listFiles gives null for a plain file, so only the file itself is then deleted.
        File[] children = file.listFiles();
        if (null != children) {
            for (File child: children) {
                if (!deleteRecursively(child, true)) {
                    return false;
                }
            }
        }
        // With deleteSelf false only the contents go: deleteRecursively(dir, false) leaves dir in
        // place but empty.
        return !deleteSelf || file.delete();
    }

    /**
     * Deletes file; a directory only when recursive is set (with all it holds), otherwise only if
     * it is empty.
     */
    public static boolean deleteFile(File file, boolean recursive) {
        // Without recursive, a non-empty directory fails, because File.delete removes only empty
        // directories.
        return recursive ? deleteRecursively(file, true) : file.delete();
    }
}
