package jp.co.gallarix.hybridapp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests.
 */
public class SHA {
    /**
     * Returns the SHA-256 digest of the file's bytes, or null when the file cannot be read.
     */
    public final byte[] digest(File file) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Both failure paths return null, so callers cannot tell a missing algorithm from an
            // unreadable file.
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while (-1 != (length = in.read(buffer))) {
                // Only length bytes are hashed, since a short read leaves older bytes in the rest
                // of the buffer.
                messageDigest.update(buffer, 0, length);
            }
        } catch (IOException e) {
            return null;
        }
        return messageDigest.digest();
    }
}
