/*
 * Installs a downloaded zip of web contents into a directory named by version and SHA digest, and
 * serves the installed copy through a local HTTP server. startExtraction hashes the zip and
 * extracts it under contents/<pendingVersion>/<digest>. onFinish then persists the new digest and
 * version, reports to the callback, deletes every other version and digest directory, and sets the
 * state. loadConfig, resolveLocalFile, hasValidContents and startServer all locate the contents
 * through currentVersion and currentDigest, so both must be set first. The server and port are
 * mostly touched under lock. handler must be assigned before any server or lifecycle method runs.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.gallarix.hybridapp.LocalContentsServer;
import jp.co.gallarix.hybridapp.SHA;
import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.ZipExtractorListener;
import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContentsManager implements ZipExtractorListener, ApplicationLifecycleListener {
    /**
     * Sentinel for "no version known". pendingVersion should be set before startExtraction because
     * it names the target directory.
     */
    private static final int NO_VERSION = -1;
    /**
     * Version the running extraction installs; onFinish copies it into currentVersion on success
     * and resets it to NO_VERSION afterwards.
     */
    public int pendingVersion = NO_VERSION;
    public int currentVersion = NO_VERSION;
    public String currentDigest;
    /**
     * Lowercase hex SHA of the zip being extracted; set by startExtraction and cleared by
     * onFinish.
     */
    public String digest;
    public File contentsDir;
    /**
     * Weak reference to the activity that started extraction; onFinish persists and cleans up only
     * while it is still reachable.
     */
    public WeakReference contextRef;
    public ContentsConfig config = null;

    // these fields and values are contents.zip specific one.
    public String bundledDigest;

    // below constants values are specific one.
    private static final int CURRENT_BUNDLED_VERSION = 6;

    /**
     * Runs stopServerTask; startServer, stopServer, onCreate and onTerminate dereference it
     * without a null check.
     */
    public Handler handler;
    /**
     * Suspends rather than stops, so ensureServerPort and onCreate can later resume the same
     * server.
     */
    public final Runnable stopServerTask = new Runnable() {
        @Override
        public final void run() {
            synchronized (lock) {
                if (null != server) {
                    server.suspendListening();
                }
            }
        }
    };

    public ContentsUpdateCallback updateCallback;
    /**
     * onFinish deletes and clears whatever file is held here.
     */
    public File tempFile;

    /**
     * Colour used for the fallback rules when no configured pattern matches a URL.
     */
    public int defaultColor;

    public LocalContentsServer server;

    /**
     * Base directory chosen by resolveLocalFile for URLs without a scheme.
     */
    public enum LocalDirectoryRoot {
        CACHE,
        EXTERNAL_CACHE,
        FILES,
        CONTENTS,
    }

    /**
     * Holder class: the instance is created on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    public static final class InstanceHolder {
        public static final ContentsManager INSTANCE = new ContentsManager();
    }

    public static ContentsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Cancels any queued suspension, stops and drops the server and zeroes port, so the next
     * ensureServerPort builds a fresh server.
     */
    public final synchronized void stopServer() {
        handler.removeCallbacks(stopServerTask);
        synchronized (lock) {
            if (null != server) {
                if (null != server) {
                    if (server.isListening()) {
                        server.stopListening();
                    }
                    server = null;
                }
                port = 0;
            }
        }
    }

    /**
     * onFinish maps status 0 to READY, 1 to INIT and anything else to EXTRACT_ERROR.
     */
    public enum ContentsState {
        INIT,
        EXTRACTING,
        EXTRACT_ERROR,
        READY,
    }

    public ContentsState state = ContentsState.INIT;

    public final Object lock = new Object();  // for synchronize about 'state' and server's state.
    public int port = 0;
    /**
     * Holds WeakReference<ContentsManagerListener> entries, iterated under the list's own monitor;
     * cleared references are skipped, not removed.
     */
    public final ArrayList listeners = new ArrayList();

    /**
     * Returns false without touching state when the zip cannot be opened or hashed; otherwise
     * extraction is launched and the result arrives through onFinish.
     */
    public final boolean startExtraction(BaseActivity activity, File tempFile, ContentsUpdateCallback callback) {
        extractor = new ZipExtractor();
        if (!extractor.open(tempFile)) {
            return false;
        }
        byte[] digestHash = new SHA().digest(tempFile);
        if (null == digestHash) {
            return false;
        }
        // Two hex digits per byte; the byte -1 is formatted as "ff", and 0x0a as "0a".
        StringBuilder digestBuilder = new StringBuilder(digestHash.length * 2);
        for (byte b: digestHash) {
            digestBuilder.append(String.format("%02x", b));
        }
        digest = digestBuilder.toString();
        updateCallback = callback;
        contentsDir = getVersionDirectory(pendingVersion, activity, digest);
        contextRef = new WeakReference(activity);
        // Registered before extract so progress and finish callbacks reach this manager.
        extractor.listenerRef = new WeakReference<>(this);
        extractor.extract(contentsDir);
        setState(ContentsState.EXTRACTING);
        return true;
    }

    /**
     * Builds <noBackupFilesDir>/contents/<version>/<digest>; for example, version 7 with digest
     * "ab12" gives .../contents/7/ab12.
     */
    public static File getVersionDirectory(int version, Context context, String digest) {
        File file = context.getNoBackupFilesDir();
        file = new File(file, "contents");
        return new File(file, String.format(Locale.ENGLISH, "%d%s%s", version, File.separator, digest));
    }

    public ZipExtractor extractor;

    public final void onLowMemory() {
    }

    /**
     * @see ZipExtractorListener#onEntry()
     */
    @Override
    public final void onEntry() {
    }

    /**
     * @see ZipExtractorListener#onProgress(File, File, int, int)
     */
    @Override
    public final void onProgress(File dir, File file, int bytesWritten, int uncompressedSize) {
    }

    /**
     * @see ZipExtractorListener#onFinish(int)
     */
    @Override
    public final void onFinish(int status) {

        // If the activity was collected, nothing is persisted, no callback runs and no directories
        // are removed, but the fields are still reset and the state still follows status.
        if (null != contextRef) {
            Context context = (Context) contextRef.get();
            if (null != context) {
                if (status == 0) {
                    SharedPreferences preferences = context.getSharedPreferences("contents_manager", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("current_contents_digest", digest);
                    editor.putInt("current_contents_version", pendingVersion);
                    // apply() writes in the background; the in-memory fields updated next make the
                    // new contents visible immediately.
                    editor.apply();

                    currentDigest = digest;
                    currentVersion = pendingVersion;
                    if (null != updateCallback) {
                        updateCallback.onCompleted();
                    }
                } else {
                    if (null != updateCallback) {
                        updateCallback.onFailed();
                    }
                }

	            // remove old files
                String versionString = String.valueOf(currentVersion);
                // Deletes every entry under contents whose name differs from the current version.
                // With current 7, a failed extraction's "8" directory and an old "6" are both
                // removed; the first failed deletion stops the loop.
                File[] files = new File(context.getNoBackupFilesDir(), "contents")
                    .listFiles(new ContentsFileFilter(ContentsFileFilter.TYPE_VERSION_DIRECTORY, versionString));
                if (files != null) {
                    for (File file: files) {
                        if (file != null) {
                            if (!FileUtilities.deleteRecursively(file, true)) {
                                break;
                            }
                        }
                    }
                }
                // Inside the current version directory, deletes digest directories other than
                // currentDigest, such as a failed extraction made under the same version number.
                files = new File(
                    new File(context.getNoBackupFilesDir(), "contents"),
                    versionString
                ).listFiles(new ContentsFileFilter(ContentsFileFilter.TYPE_DIGEST_DIRECTORY, this));
                if (files != null) {
                    for (File file: files) {
                        if (file != null) {
                            if (!FileUtilities.deleteRecursively(file, true)) {
                                break;
                            }
                        }
                    }
                }

            }
            contextRef = null;
        }

        // The zip is removed whatever the status was.
        if (null != tempFile) {
            tempFile.delete();
            tempFile = null;
        }
        digest = null;
        pendingVersion = NO_VERSION;
        contentsDir = null;
        extractor = null;
        updateCallback = null;

        switch (status) {
            case 1: {
                setState(ContentsState.INIT);
            }
            break;

            case 0: {
                setState(ContentsState.READY);
            }
            break;

            default: {
                setState(ContentsState.EXTRACT_ERROR);
            }
        }
    }

    /**
     * Any missing file, read error or JSON error falls back to an empty object, so config is
     * always assigned and notification channels are always cleaned up.
     */
    public final void loadConfig(Context context) {
        File configFile = null;
        if (null != currentDigest && NO_VERSION != currentVersion) {
            File version = getVersionDirectory(currentVersion, context, currentDigest);
            configFile = new File(version, "contents.config.json");
        }
        JSONObject json = null;
        if (null != configFile && configFile.isFile()) {
            FileReader reader = null;
            try {
                StringBuilder jsonBuilder = new StringBuilder();
                reader = new FileReader(configFile);
                char[] data = new char[4096];
                // Reads in chunks of 4096 characters for as long as the reader reports ready.
                while (reader.ready()) {
                    int readLength = reader.read(data);
                    if (0 < readLength) {
                        jsonBuilder.append(data, 0, readLength);
                    }
                }
                json = new JSONObject(jsonBuilder.toString());
            } catch (IOException e) {
            } catch (JSONException e) {
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        if (null == json) {
            json = new JSONObject();
        }
        config = new ContentsConfig(context, json);
        BaseNotification.getInstance().cleanUpChannels(context);
    }

    /**
     * Accepts names that differ from the one to keep, so listFiles returns exactly the entries to
     * delete.
     */
    private static class ContentsFileFilter implements FilenameFilter {
        static final int TYPE_DIGEST_DIRECTORY = 1;
        static final int TYPE_VERSION_DIRECTORY = 0;

        private final ContentsManager manager;
        private final int type;
        private final String name;

        ContentsFileFilter(int type, ContentsManager manager) {
            this.type = type;
            this.manager = manager;
            this.name = null;
        }

        ContentsFileFilter(int type, String name) {
            this.type = type;
            this.name = name;
            this.manager = null;
        }

        @Override
        public boolean accept(File file, String name) {
            boolean rv = false;
            switch (this.type) {
                case TYPE_DIGEST_DIRECTORY:
                    // currentDigest is read when the filter runs; if it is null, every name is
                    // accepted.
                    rv = !name.equals(manager.currentDigest);
                    break;
                case TYPE_VERSION_DIRECTORY:
                    rv = !name.equals(this.name);
                    break;
            }
            return rv;
        }
    }

    /**
     * Only assigns the field; nothing is notified of the change.
     */
    public final void setState(ContentsState state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
    }

    /**
     * URLを示す文字列から、ファイルの実体が格納される場所を解決する。<br />
     * URLにスキームがない場合、与えられたローカルディレクトリ解決ルールに従う。
     * @param context コンテキスト
     * @param url URL
     * @param root URLからローカルディレクトリを解決するルール
     * @return 解決されたファイルのパス。解決できなかった場合には{@code null}を返す。
     */
    public final File resolveLocalFile(Context context, String url, LocalDirectoryRoot root) {
        // external is reused as the chosen base directory and starts as the external cache, which
        // the "external-cache" and EXTERNAL_CACHE cases keep.
        File cache = context.getCacheDir();
        File external = context.getExternalCacheDir();
        File version = context.getFilesDir();
        File contentsVersionDir = null;
        if ((null != currentDigest) && (NO_VERSION != currentVersion)) {
            contentsVersionDir = getVersionDirectory(currentVersion, context, currentDigest);
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            String path = uri.getPath();
            if (null == path) {
                return null;
            }
            // The leading slash produces an empty first element, so the root name is names[1]; "/"
            // alone splits to an empty array and yields null.
            String[] names = path.split("\\/");
            if (2 > names.length) {
                return null;
            }
            switch (names[1]) {
                case "files": {
                    external = version;
                }
                break;

                case "contents": {
                    external = contentsVersionDir;
                }
                break;

                case "cache": {
                    external = cache;
                }
                break;

                case "external-cache": {
                    // getExternalCacheDir returns null when external storage is unavailable.
                    if (null == external) {
                        return null;
                    }
                }
                break;

                default:
                    return null;
            }
            StringBuilder builder = new StringBuilder();
            for (int i = 2, count = names.length; i < count; ++i) {
                builder.append(File.separator);
                builder.append(names[i]);
            }
            url = builder.toString();
        } else if (null == scheme) {
            if (null == root) {
                return null;
            }
            switch (root) {
                case CACHE: {
                    external = cache;
                }
                break;

                case EXTERNAL_CACHE: {
                    ; // nop
                }
                break;

                case FILES: {
                    external = version;
                }
                break;

                case CONTENTS: {
                    external = contentsVersionDir;
                }
                break;

                default: {
                    return null;
                }
            }
        } else {
            // Any other scheme, such as http, is not resolved.
            return null;
        }
        File resolved = new File(external, url);
        // Rejects paths such as "../shared_prefs/x" that canonicalise outside the base, and
        // rejects a contents root that does not exist yet.
        if ((null == external) || !isWithinDirectory(external, resolved)) {
            return null;
        }
        return resolved;
    }

    /**
     * Canonical paths resolve ".." and symlinks. Appending the separator keeps base "/a/cache"
     * from matching "/a/cache2"; the base itself also counts as inside. IOException gives false.
     */
    private static boolean isWithinDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public final String toRelativeUrl(String url) {
        if (null != url) {
            Uri uri = Uri.parse(url);
            if ((port == uri.getPort())
            && "http".equalsIgnoreCase(uri.getScheme())
            && "localhost".equalsIgnoreCase(uri.getHost())) {
                url = uri.buildUpon()
                    .scheme(null)
                    .authority(null)
                    .build()
                    .toString();
            }
        }
        return url;
    }

    /**
     * Loads lazily and only when hasValidContents holds, so the result can still be null.
     */
    public final ContentsConfig getConfig(Context context) {
        if ((null == config)
        && hasValidContents(context)) {
            loadConfig(context);
        }
        return config;
    }

    public final String getServerBaseUrl() {
        synchronized (lock) {
            if (null == server) {
                return null;
            }
            int listenPort = server.getListenPortNumber();
            if (0 >= listenPort) {
                return null;
            }
            try {
                return new URL("http", "localhost", listenPort, "/").toString();
            } catch (MalformedURLException e) {
                return null;
            }
        }
    }

    public final String getServerUrl(String path) {
        int listenPort;
        synchronized (lock) {
            if (null == server) {
                return null;
            }
            listenPort = server.getListenPortNumber();
            if (0 >= listenPort) {
                return null;
            }
        }
        if (null == config) {
            return null;
        }
        try {
            String file = (null != path) ? path : config.entryPath;
            return new URL("http", "localhost", listenPort, file.startsWith("/") ? file : "/" + file).toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Returns the first rule, in the map's iteration order, whose key regex finds a match anywhere
     * in url. Invalid patterns are skipped, and config is read once into a local.
     */
    public final ContentsConfig.NavigationBarRule findNavigationBarRule(String url) {
        ContentsConfig config = this.config;
        ContentsConfig.NavigationBarRule rule = null;
        if (null != config && url != null) {
            Set<Map.Entry<String, ContentsConfig.NavigationBarRule>> entries = config.navigationBarRules.entrySet();
            for (Map.Entry<String, ContentsConfig.NavigationBarRule> entry: entries) {
                try {
                    if (Pattern.compile(entry.getKey()).matcher(url).find()) {
                        rule = entry.getValue();
                        break;
                    }
                } catch (PatternSyntaxException e) {
                    // nop
                }
            }
        }
        if (null == rule) {
            rule = new ContentsConfig.NavigationBarRule(defaultColor);
        }
        return rule;
    }

    /**
     * Same matching as the navigation bar lookup, over statusBarRules, with a defaultColor
     * fallback.
     */
    public final ContentsConfig.StatusBarRule findStatusBarRule(String url) {
        ContentsConfig config = this.config;
        ContentsConfig.StatusBarRule rule = null;
        if (null != config && url != null) {
            Set<Map.Entry<String, ContentsConfig.StatusBarRule>> entries = config.statusBarRules.entrySet();
            for (Map.Entry<String, ContentsConfig.StatusBarRule> entry: entries) {
                try {
                    if (Pattern.compile(entry.getKey()).matcher(url).find()) {
                        rule = entry.getValue();
                        break;
                    }
                } catch (PatternSyntaxException e) {
                    // nop
                }
            }
        }
        if (null == rule) {
            rule = new ContentsConfig.StatusBarRule(defaultColor);
        }
        return rule;
    }

    /**
     * True only when the current directory exists as a directory and the version is above
     * CURRENT_BUNDLED_VERSION, or equal to it with a digest matching bundledDigest. Version 5
     * gives false even if present.
     */
    public final boolean hasValidContents(Context context) {
        boolean rv = false;

        File targetContentsDir = null;
        if (null != currentDigest && NO_VERSION != currentVersion) {
            targetContentsDir = getVersionDirectory(currentVersion, context, currentDigest);
            if (targetContentsDir.exists()) {
                if (!targetContentsDir.isDirectory()) {
                    // A plain file occupying the directory path is deleted and treated as no
                    // contents.
                    FileUtilities.deleteFile(targetContentsDir, false);
                    targetContentsDir = null;
                }
            } else {
            	targetContentsDir = null;
            }
        }
        if (targetContentsDir != null) {
            if (CURRENT_BUNDLED_VERSION == currentVersion) {
                rv = bundledDigest.equals(currentDigest);
            } else {
                rv = (CURRENT_BUNDLED_VERSION < currentVersion);
            }
        }
        return rv;
    }

    /**
     * Reuses a suspended or listening server; otherwise it calls startServer with port number 0
     * while holding lock, returning its 0 or -1 on failure.
     */
    public final int ensureServerPort(Context context)
    {
        synchronized (lock) {
            if (null != server) {
                if (server.isSuspended()) {
                    port = server.resumeListening();
                    return port;
                } else if (server.isListening()) {
                    port = server.getListenPortNumber();
                    return port;
                }
            }
            return startServer(context, 0);
        }
    }

    /**
     * Does not take lock itself. It returns 0 when no contents are installed, the port from
     * startListening on success and -1 on any exception.
     */
    public final int startServer(Context context, int portNumber) {
        handler.removeCallbacks(stopServerTask);
        if (null != server) {
            if (server.isListening()) {
                server.stopListening();
            }
            server = null;
        }
        port = 0;
        File targetContentsDir = null;
        if (null != currentDigest && NO_VERSION != currentVersion) {
            targetContentsDir = getVersionDirectory(currentVersion, context, currentDigest);
        }
        if (null == targetContentsDir) {
            return 0;
        }

        // Config is reloaded on every start, so the root, redirects and no-cache paths follow the
        // installed version.
        loadConfig(context);
        if (null == config) {
            return 0;
        }

        File rootDir = new File(targetContentsDir, config.rootDir).getAbsoluteFile();

        try {
            LocalContentsServer.Builder builder = new LocalContentsServer.Builder();
            if (!rootDir.exists()
	        || !rootDir.isDirectory()) {
	            // A missing root directory is thrown so it ends in the -1 return.
	            throw new FileNotFoundException();
            }
            builder.rootPath_ = rootDir.getCanonicalPath();
            for (ContentsConfig.UrlRedirectRule rule: config.urlRedirectRules) {
                builder.pathRules_.add(new String[] {rule.pattern, rule.target});
            }
            for (String path: config.noCachePaths) {
                builder.excludedPaths_.add(path);
            }
            server = builder.build();
            return (port = server.startListening(portNumber));
        } catch (Exception e) {
            ;
        }
        return -1;
    }

    /**
     * Converts an absolute file path into a path relative to one of the known roots,
     * prefixed by the root name ("cache", "external-cache", "files" or "contents").
     * Returns {@code null} when the file is outside of those roots.
     */
    public final File toRootRelativeFile(Context context, File file) {
        // The inverse of the file-scheme form in resolveLocalFile. Roots are tried in the order
        // cache, external-cache, files, contents, by plain prefix match on absolute paths;
        // <filesDir>/a/b.txt gives /files/a/b.txt.
        File cache = context.getCacheDir();
        File external = context.getExternalCacheDir();
        File files = context.getFilesDir();
        File contentsVersionDir = null;
        if ((null != currentDigest) && (NO_VERSION != currentVersion)) {
            contentsVersionDir = getVersionDirectory(currentVersion, context, currentDigest);
        }
        String absolutePath = file.getAbsolutePath();
        String relativePath;
        String rootName;
        if (absolutePath.startsWith(cache.getAbsolutePath())) {
            relativePath = absolutePath.substring(cache.getAbsolutePath().length());
            rootName = "cache";
        } else if ((null != external) && absolutePath.startsWith(external.getAbsolutePath())) {
            relativePath = absolutePath.substring(external.getAbsolutePath().length());
            rootName = "external-cache";
        } else if (absolutePath.startsWith(files.getAbsolutePath())) {
            relativePath = absolutePath.substring(files.getAbsolutePath().length());
            rootName = "files";
        } else {
            if ((null == contentsVersionDir) || !absolutePath.startsWith(contentsVersionDir.getAbsolutePath())) {
                return null;
            }
            relativePath = absolutePath.substring(contentsVersionDir.getAbsolutePath().length());
            rootName = "contents";
        }
        return new File(File.separator + rootName, relativePath);
    }

    /**
     * Cancels a pending suspension, then resumes or reads the existing server's port, or starts
     * one. Listeners hear onContentsChanged only when the port differs from the previous one,
     * because server URLs embed it.
     */
    @Override
    public final void onCreate(BaseApplication application) {
        handler.removeCallbacks(stopServerTask);
        int currentPort = 0;
        // Captured first because ensureServerPort overwrites port.
        int lastPort = port;
        synchronized (lock) {
            if (null != server) {
                if (server.isSuspended()) {
                    currentPort = server.resumeListening();
                } else if (server.isListening()) {
                    currentPort = server.getListenPortNumber();
                }
            }
        }
        // Zero means there was no server, or it was neither suspended nor listening.
        if (0 == currentPort) {
            currentPort = ensureServerPort(application);
        }
        if (currentPort != lastPort) {
            synchronized (listeners) {
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    WeakReference<ContentsManagerListener> listenerRef = (WeakReference<ContentsManagerListener>)iterator.next();
                    ContentsManagerListener listener = listenerRef.get();
                    if (null == listener) {
                        continue;
                    }
                    listener.onContentsChanged();
                }
            }
        }
        port = currentPort;
    }

    @Override
    public final void onTerminate() {
        // Cancels a running extraction, then queues the suspension on handler rather than running
        // it inline; the server is only suspended, so onCreate can resume it.
        handler.removeCallbacks(stopServerTask);
        if (null != extractor) {
            extractor.cancel();
        }
        handler.postDelayed(stopServerTask, 0L);
    }
}
