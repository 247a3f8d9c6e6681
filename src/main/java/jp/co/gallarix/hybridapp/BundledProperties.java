package jp.co.gallarix.hybridapp;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties bundled with the application as the asset "bundled.properties" (optional).
 */
public final class BundledProperties {
    /**
     * The instance is created on the first getInstance call, and class initialisation makes that
     * happen only once across threads.
     */
    private static final class InstanceHolder {
        static final BundledProperties INSTANCE = new BundledProperties();
    }

    public final Properties properties = new Properties();

    public static BundledProperties getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Reads the asset; a missing or unreadable asset leaves the properties empty.
     */
    public final synchronized void load(Context context) {
        try (InputStream in = context.getAssets().open("bundled.properties")) {
            // Nothing is cleared first; loading again overwrites matching keys and keeps the rest.
            properties.load(in);
        } catch (IOException e) {
            // no bundled properties
        }
    }
}
