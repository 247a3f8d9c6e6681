/*
 * Loads the native library and registers the built-in API classes by name in ApiManager's static
 * spec map once, at class initialisation; onCreate then loads bundled properties, primes the
 * ContentsManager singleton from shared preferences and the theme, instantiates the registered
 * plugins and runs API create callbacks. The class also observes the process lifecycle, where
 * onStart and onStop keep a start counter and notify registered ApplicationLifecycleListeners on
 * the first start and the final stop. onTerminate stops the contents server, destroys plugins and
 * closes the LocalStorage database, while onTrimMemory forwards memory pressure to plugins and the
 * API executors. The plugin and API managers hold this application only through weak references,
 * set in onCreate and cleared in onTerminate.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;

import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import callbacks.ApiSpecCallback;
import jp.co.gallarix.hybridapp.BundledProperties;
import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.console.Console;
import jp.co.gallarix.hybridapp.appbase.api.contents.Contents;
import jp.co.gallarix.hybridapp.appbase.api.device.Device;
import jp.co.gallarix.hybridapp.appbase.api.event.Event;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.Geolocation;
import jp.co.gallarix.hybridapp.appbase.api.globalization.Globalization;
import jp.co.gallarix.hybridapp.appbase.api.image.Image;
import jp.co.gallarix.hybridapp.appbase.api.launcher.Launcher;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotification;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotificationInitializer;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.api.platform.Platform;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

public abstract class BaseApplication extends Application implements androidx.lifecycle.DefaultLifecycleObserver {
	static {
		// Runs during class initialisation, so the native library is loaded before onCreate or any
		// lifecycle method of this class executes.
		System.loadLibrary("native_jni");

		// Register the built-in API classes
		HashMap<String, ApiClassSpec> classSpecs = ApiManager.classSpecs;
		// Each spec is keyed by its own name, so a later put under the same name would replace the
		// earlier entry; the map is static and filled once per class load.
		ApiClassSpec applicationSpec = new ApiClassSpec.Builder("application", jp.co.gallarix.hybridapp.appbase.api.application.Application.class).build();
		classSpecs.put(applicationSpec.name, applicationSpec);
		ApiClassSpec consoleSpec = new ApiClassSpec.Builder("console", Console.class).build();
		classSpecs.put(consoleSpec.name, consoleSpec);
		ApiClassSpec contentsSpec = new ApiClassSpec.Builder("contents", Contents.class).build();
		classSpecs.put(contentsSpec.name, contentsSpec);
		ApiClassSpec deviceSpec = new ApiClassSpec.Builder("device", Device.class).build();
		classSpecs.put(deviceSpec.name, deviceSpec);
		ApiClassSpec eventSpec = new ApiClassSpec.Builder("event", Event.class).build();
		classSpecs.put(eventSpec.name, eventSpec);
		ApiClassSpec fileSystemSpec = new ApiClassSpec.Builder("filesystem", FileSystem.class).build();
		classSpecs.put(fileSystemSpec.name, fileSystemSpec);
		ApiClassSpec firebaseMessagingSpec = new ApiClassSpec.Builder("firebase_messaging", FirebaseMessaging.class).build();
		classSpecs.put(firebaseMessagingSpec.name, firebaseMessagingSpec);
		ApiClassSpec geolocationSpec = new ApiClassSpec.Builder("geolocation", Geolocation.class).build();
		classSpecs.put(geolocationSpec.name, geolocationSpec);
		ApiClassSpec globalizationSpec = new ApiClassSpec.Builder("globalization", Globalization.class).build();
		classSpecs.put(globalizationSpec.name, globalizationSpec);
		ApiClassSpec imageSpec = new ApiClassSpec.Builder("image", Image.class).build();
		classSpecs.put(imageSpec.name, imageSpec);
		ApiClassSpec launcherSpec = new ApiClassSpec.Builder("launcher", Launcher.class).build();
		classSpecs.put(launcherSpec.name, launcherSpec);
		// The builder is kept in a variable here so an application-create callback can be
		// attached, which onCreate invokes once ApiManager has no application yet.
		ApiClassSpec.Builder localNotificationBuilder = new ApiClassSpec.Builder("localnotification", LocalNotification.class);
		localNotificationBuilder.applicationCreateCallback = new LocalNotificationInitializer();
		ApiClassSpec localNotificationSpec = localNotificationBuilder.build();
		classSpecs.put(localNotificationSpec.name, localNotificationSpec);
		ApiClassSpec.Builder localStorageBuilder = new ApiClassSpec.Builder("localstorage", LocalStorage.class);
		// localstorage gets both callbacks; in onTerminate, a non-null activityCallback is what
		// triggers closing the LocalStorage database.
		localStorageBuilder.applicationCreateCallback = new ApiSpecCallback(22);
		localStorageBuilder.activityCallback = new ApiSpecCallback(23);
		ApiClassSpec localStorageSpec = localStorageBuilder.build();
		classSpecs.put(localStorageSpec.name, localStorageSpec);
		ApiClassSpec notificationSpec = new ApiClassSpec.Builder("notification", Notification.class).build();
		classSpecs.put(notificationSpec.name, notificationSpec);
		ApiClassSpec platformSpec = new ApiClassSpec.Builder("platform", Platform.class).build();
		classSpecs.put(platformSpec.name, platformSpec);
		ApiClassSpec preferencesSpec = new ApiClassSpec.Builder("preferences", jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences.class).build();
		classSpecs.put(preferencesSpec.name, preferencesSpec);
		ApiClassSpec utilitiesSpec = new ApiClassSpec.Builder("utilities", jp.co.gallarix.hybridapp.appbase.api.utilities.Utilities.class).build();
		classSpecs.put(utilitiesSpec.name, utilitiesSpec);
		ApiClassSpec webViewSpec = new ApiClassSpec.Builder("webview", WebView.class).build();
		classSpecs.put(webViewSpec.name, webViewSpec);
	}

	/**
	 * Net count of onStart minus onStop calls, atomic so increments and decrements made from
	 * different threads are not lost.
	 */
	public final AtomicInteger startedCount = new AtomicInteger();
	/**
	 * Every access in this class synchronizes on the list itself, including dispatch to the
	 * listeners.
	 */
	public final ArrayList<ApplicationLifecycleListener> lifecycleListeners = new ArrayList<>();

	public enum AppState {
		/** 起動中 */
		LAUNCHING,
		/** 初回フォアグラウンド */
		FOREGROUND_FIRST_TIME,
		/** フォアグラウンド */
		FOREGROUND,
		/** バックグラウンド */
		BACKGROUND
	}

	/**
	 * The remaining process lifecycle events are no-ops and are final, so subclasses cannot
	 * override them.
	 */
	@Override public final void onPause(androidx.lifecycle.LifecycleOwner owner) { }
	@Override public final void onDestroy(androidx.lifecycle.LifecycleOwner owner) { }
	@Override public final void onCreate(androidx.lifecycle.LifecycleOwner owner) { }
	@Override public final void onResume(androidx.lifecycle.LifecycleOwner owner) { }
	@Override
	public final void onStop(androidx.lifecycle.LifecycleOwner owner) {
		// Runs when a started count reaches zero, the counterpart of onStart; listeners get
		// onTerminate only on the transition from one to zero, so nested start/stop pairs do not
		// fire it repeatedly.
		if(startedCount.decrementAndGet() == 0) {
			synchronized(this.lifecycleListeners) {
				for(ApplicationLifecycleListener listener : this.lifecycleListeners) {
					listener.onTerminate();
				}
			}
		}
	}

	@Override
	public final void onStart(androidx.lifecycle.LifecycleOwner owner) {
		// Only the 0-to-1 transition notifies listeners with onCreate: a count going from 0 to 1
		// fires it, while 1 to 2 does not.
		if(1 == startedCount.incrementAndGet()) {
			synchronized(this.lifecycleListeners) {
				for(ApplicationLifecycleListener listener : this.lifecycleListeners) {
					listener.onCreate(this);
				}
			}
		}
		else {
			if(startedCount.get() < 0) {
				//unbalanced onStart count
			}
		}
	}

	/**
	 * Listeners are notified in insertion order; adding one twice makes it receive each event
	 * twice, and remove drops only its first occurrence.
	 */
	public final void addLifecycleListener(ApplicationLifecycleListener callback) {
		synchronized(lifecycleListeners) {
			lifecycleListeners.add(callback);
		}
	}

	public final void removeLifecycleListener(ApplicationLifecycleListener callback) {
		synchronized(lifecycleListeners) {
			lifecycleListeners.remove(callback);
		}
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		BundledProperties properties = BundledProperties.getInstance();
		properties.load(this);

		// From here this object receives process-wide onStart and onStop; the ContentsManager is
		// added as a listener right after, so it gets onCreate on the first start.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
		ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
		addLifecycleListener(contentsManager);

		// The bundled digest is a constant, while the current digest and version come from
		// preferences and default to null and -1 when nothing has been stored yet.
		contentsManager.bundledDigest = "58b301d3f44a435bbf6b1788f74f5d84f60e9f82ae0346bf1c22f6250104cd89";

		SharedPreferences prefs = getSharedPreferences("contents_manager", MODE_PRIVATE);
		contentsManager.currentDigest = prefs.getString("current_contents_digest", null);
		contentsManager.currentVersion = prefs.getInt("current_contents_version", -1);

		// The style's status bar colour becomes the default colour; 0 is used when the attribute
		// is absent. The array must be recycled after reading. 2131689477 (0x7f0f0005) is the
		// AppTheme style, whose id res/values/public.xml fixes.
		TypedArray attributes = getTheme().obtainStyledAttributes(2131689477, new int[]{android.R.attr.statusBarColor});
		contentsManager.defaultColor = attributes.getColor(0, 0);
		attributes.recycle();

		// Bound to the main looper, so work posted through this handler runs on the UI thread.
		contentsManager.handler = new Handler(getMainLooper());

		// The state becomes READY only when valid contents exist and their config has been loaded;
		// otherwise it stays as ContentsManager left it.
		if(contentsManager.hasValidContents(this)) {
			contentsManager.loadConfig(this);
			contentsManager.setState(ContentsManager.ContentsState.READY);
		}

		PluginManager pluginManager = PluginManager.getInstance();
		// A weak reference keeps the manager singleton from holding the application alive.
		pluginManager.applicationRef = new WeakReference<>(this);

		// All plugins are created before any plugin's onCreate runs; a plugin whose createPlugin
		// returns null is left out of the instance map and so never gets lifecycle calls.
		synchronized(pluginManager.pluginInstances) {
			for(Map.Entry<String, PluginClassSpec> e : PluginManager.pluginSpecs.entrySet()) {
				PluginClassSpec spec = e.getValue();
				String pluginName = e.getKey();

				IPluginBase plugin = PluginManager.createPlugin(spec.pluginClass);

				if(plugin != null) {
					pluginManager.pluginInstances.put(pluginName, plugin);
				}
			}

			for(IPluginBase plugin : pluginManager.pluginInstances.values()) {
				plugin.onCreate(this);
			}
		}

		ApiManager apiManager = ApiManager.getInstance();
		// The null check means the API create callbacks run only while no application is recorded;
		// a repeated onCreate with the reference still set skips them.
		if(apiManager.applicationRef == null) {
			apiManager.applicationRef = new WeakReference<>(this);

			for(ApiClassSpec spec : ApiManager.classSpecs.values()) {
				if(spec.applicationCreateCallback != null) {
					spec.applicationCreateCallback.onCreate(this);
				}
			}
		}
	}

	@Override
	public final void onTerminate() {
		super.onTerminate();

		// Teardown runs in reverse dependency order: stop observing the process, stop the contents
		// server, then detach the manager as a listener.
		ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
		ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
		contentsManager.stopServer();
		removeLifecycleListener(contentsManager);

		PluginManager pluginManager = PluginManager.getInstance();
		// Every plugin gets onDestroy before the map is cleared, under the same lock used for
		// creation and trim-memory dispatch.
		synchronized(pluginManager.pluginInstances) {
			for(IPluginBase plugin : pluginManager.pluginInstances.values()) {
				plugin.onDestroy(this);
			}
			pluginManager.pluginInstances.clear();
		}

		pluginManager.applicationRef = null;

		ApiManager apiManager = ApiManager.getInstance();

		// For each spec with an activityCallback, the shared LocalStorage database is closed and
		// set to null; the null check makes later iterations no-ops, so it is closed at most once.
		for(ApiClassSpec spec : ApiManager.classSpecs.values()) {
			if(spec.activityCallback != null) {
				LevelDB levelDB = LocalStorage.database;
				if(levelDB != null) {
					levelDB.close();
					LocalStorage.database = null;
				}
			}
		}

		// Clearing the reference lets a later onCreate run the API create callbacks again.
		apiManager.applicationRef = null;
	}

	@Override
	public final void onTrimMemory(int level) {
		super.onTrimMemory(level);

		PluginManager pluginManager = PluginManager.getInstance();
		// Plugins are told about memory pressure first, under the instance lock, and only then
		// does ApiManager visit its executors.
		synchronized(pluginManager.pluginInstances) {
			for(IPluginBase plugin : pluginManager.pluginInstances.values()) {
				plugin.onApplicationTrimMemory(this, level);
			}
		}

		ApiManager apiManager = ApiManager.getInstance();
		apiManager.visitExecutors();
	}
}
