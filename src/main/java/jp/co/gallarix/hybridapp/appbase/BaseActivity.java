/*
 * Hosts the app's web contents in a single ContentsFragment and drives it from intents, lifecycle
 * callbacks, window insets and hardware keys. An incoming intent picks a launch mode and a start
 * URL, and onStart makes sure bundled contents are extracted, optionally after a Play services
 * security provider update. loadContents then shows a fresh fragment through PauseHandler, which
 * holds fragment transactions back while the activity is paused and replays them in onResume.
 * Per-URL rules from ContentsManager decide system bar visibility, colours, inset margins and
 * whether the back key reaches the activity or is forwarded to the page.
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.SecurityProviderUpdateListener;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.INetworkConnectivityPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityListener;

public class BaseActivity extends AppCompatActivity implements OnApplyWindowInsetsListener, SecurityProviderUpdateListener, NetworkConnectivityListener {
   /**
    * Static, so it is shared by every instance in the process; set only by
    * onSecurityProviderUpdated, after which onStart installs contents without asking the Play
    * services plugin again.
    */
   public static boolean contentsReady;
   /**
    * Status bar height in dp, recomputed on every insets pass; for example 63 px at density 2.625
    * gives 24 dp.
    */
   public float topInsetDp;
   /**
    * Navigation bar bottom inset in dp, derived the same way as topInsetDp.
    */
   public float bottomInsetDp;
   /**
    * Posted true or false by the connectivity callbacks, which only arrive while this activity is
    * registered with the plugin, that is between onStart and onStop; postValue allows the
    * callbacks to come from any thread.
    */
   public final MutableLiveData<Boolean> networkAvailable;
   /**
    * Set by handleIntent, written to the saved state as its code and mapped back from that code in
    * onCreate after recreation.
    */
   public BaseActivity.LaunchMode launchMode;
   /**
    * URL chosen by the first intent, loaded once contents are valid, either directly in onCreate
    * or after extraction in installContents.
    */
   public String pendingUrl;
   /**
    * Reset on every handled intent and filled only for the launcher action; handed to each new
    * fragment as an argument.
    */
   public ContentsWebViewOption webViewOption;
   /**
    * The fragment most recently added or replaced; after recreation it is found again by its
    * class-name tag.
    */
   public ContentsFragment contentsFragment;
   public final MutableLiveData<Boolean> keyboardVisible;
   /**
    * Created in onCreate, before any call to loadContents, because loadContents posts through it.
    */
   public PauseHandler pauseHandler;
   /**
    * Registered on the content view's tree observer in onCreate and removed in onDestroy; the same
    * instance must be used for both.
    */
   public final KeyboardVisibilityListener globalLayoutListener;

   /**
    * Both LiveData fields start with no value until the first callback posts one.
    */
   public BaseActivity() {
      this.launchMode = BaseActivity.LaunchMode.NORMAL;
      this.pendingUrl = null;
      this.webViewOption = null;
      this.keyboardVisible = new MutableLiveData<>();
      this.globalLayoutListener = new KeyboardVisibilityListener(this);
      this.networkAvailable = new MutableLiveData<>();
   }

   @Override
   public final void onConnectionLost() {
      this.networkAvailable.postValue(false);
   }

   /**
    * Insets are resolved against the rules for the page currently shown; with no fragment or no
    * web view yet, null is passed to toRelativeUrl.
    */
   @Override
   public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
      ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
      ContentsFragment fragment = this.contentsFragment;
      String url = manager.toRelativeUrl(fragment != null && fragment.webViewCreated ? fragment.webView.getUrl() : null);
      ContentsConfig.StatusBarRule statusBarRule = manager.findStatusBarRule(url);
      ContentsConfig.NavigationBarRule navigationBarRule = manager.findNavigationBarRule(url);
      Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
      Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
      DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
      int statusBarHeight = statusBarInsets.top;
      float density = displayMetrics.density;
      this.topInsetDp = statusBarHeight / density;
      this.bottomInsetDp = navigationBarInsets.bottom / density;
      // Only an overlaid navigation bar under a non-overlaid status bar needs a manual top margin.
      int topMargin = statusBarRule.overlay || !navigationBarRule.overlay ? 0 : statusBarHeight;
      // android.R.id.content is the frame that hosts the contents fragment.
      View content = this.findViewById(android.R.id.content);
      // The cast requires the content frame to sit in a LinearLayout; other layout params would
      // throw ClassCastException here.
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)content.getLayoutParams();
      layoutParams.topMargin = topMargin;
      content.setLayoutParams(layoutParams);
      // Returns the default dispatch result so child views still receive the unconsumed insets.
      return ViewCompat.onApplyWindowInsets(view, insets);
   }

   @Override
   public final void onConnectionAvailable() {
      this.networkAvailable.postValue(true);
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.pauseHandler = new PauseHandler(this.getMainLooper());
      this.getIntent();
      // Only a fresh launch reads the intent; on recreation the launch mode comes from the saved
      // bundle instead.
      if (savedInstanceState == null) {
         this.handleIntent(this.getIntent(), true);
      }

      // Maps the stored code back to LaunchMode: 0 NORMAL, 1 INTERNAL, 2 LAUNCHER_API, 3
      // NOTIFICATION, with any other code throwing; this must stay in step with the enum's codes.
      int viewMode = this.launchMode.code;
      if (savedInstanceState != null) {
         viewMode = savedInstanceState.getInt("view_mode", viewMode);
      }

      LaunchMode mode;
      if (viewMode != 0) {
         if (viewMode != 1) {
            if (viewMode != 2) {
               if (viewMode != 3) {
                  throw new IllegalArgumentException("Unknown view mode.");
               }

               mode = LaunchMode.NOTIFICATION;
            } else {
               mode = LaunchMode.LAUNCHER_API;
            }
         } else {
            mode = LaunchMode.INTERNAL;
         }
      } else {
         mode = LaunchMode.NORMAL;
      }

      this.launchMode = mode;
      // The global layout listener is attached to the content view's observer, skipped if that
      // observer is already dead.
      View content = this.findViewById(android.R.id.content);
      if (content != null) {
         ViewTreeObserver observer = content.getViewTreeObserver();
         if (observer != null && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(this.globalLayoutListener);
         }
      }

      View decorView = this.getWindow().getDecorView();
      ViewCompat.setOnApplyWindowInsetsListener(decorView, this);
      // On a fresh start contents are loaded here only if they are already valid; otherwise
      // installContents, called from onStart, extracts them and loads pendingUrl on completion.
      if (savedInstanceState == null) {
         ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
         if (manager.hasValidContents(this)) {
            this.loadContents(this.pendingUrl);
         }
      } else {
         FragmentManager host = this.getSupportFragmentManager();
         String tag = ContentsFragment.class.getName();
         // The same tag showContentsFragment uses, so a fragment the fragment manager restored is
         // picked up instead of a new one being created.
         Fragment restored = host.findFragmentByTag(tag);
         if (restored instanceof ContentsFragment) {
            this.contentsFragment = (ContentsFragment)restored;
         }
      }

      ApiManager.getInstance();
      Iterator<ApiClassSpec> specs = ApiManager.classSpecs.values().iterator();

      while(specs.hasNext()) {
         ApiClassSpec spec = specs.next();
         spec.getClass();
      }

   }

   /**
    * Unregisters the listener added in onCreate, again only while the observer is alive.
    */
   @Override
   public final void onDestroy() {
      super.onDestroy();
      View content = this.findViewById(android.R.id.content);
      if (content != null) {
         ViewTreeObserver observer = content.getViewTreeObserver();
         if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this.globalLayoutListener);
         }
      }

   }

   @Override
   public final void onPause() {
      super.onPause();
      // From here on, messages reaching PauseHandler are queued instead of committing fragment
      // transactions.
      this.pauseHandler.paused = true;
      ApiManager.getInstance();
      Iterator<ApiClassSpec> specs = ApiManager.classSpecs.values().iterator();

      while(specs.hasNext()) {
         ApiClassSpec spec = specs.next();
         spec.getClass();
      }

   }

   /**
    * The base class's restore is not called; launch mode and the fragment are recovered in
    * onCreate instead.
    */
   @Override
   public final void onRestoreInstanceState(Bundle savedInstanceState) {
   }

   @Override
   public final void onResume() {
      super.onResume();
      // Cleared before draining, so the replayed messages go through handleMessage as live
      // messages rather than being queued again.
      this.pauseHandler.paused = false;

      while(true) {
         Vector<Message> pending = this.pauseHandler.pendingMessages;
         if (pending.isEmpty()) {
            ApiManager.getInstance();
            Iterator<ApiClassSpec> specs = ApiManager.classSpecs.values().iterator();

            while(specs.hasNext()) {
               ApiClassSpec spec = specs.next();
               spec.getClass();
            }

            ContentsFragment fragment = this.contentsFragment;
            String url = null;
            if (fragment != null) {
               if (fragment.webViewCreated) {
                  url = fragment.webView.getUrl();
               }
            }

            // Reapplies the bar rules for the page on screen, or for a null URL when no web view
            // exists yet.
            this.applySystemBarStyle(url);
            break;
         }

         // Drains oldest first and re-sends each message, so queued loads run in the order they
         // arrived.
         Message message = pending.elementAt(0);
         pending.removeElementAt(0);
         this.pauseHandler.sendMessage(message);
      }

   }

   @Override
   public final void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saved as the integer code; onCreate turns it back into a LaunchMode.
      outState.putInt("view_mode", this.launchMode.code);
   }

   @Override
   public final void onStart() {
      super.onStart();
      // Registration is paired with removeListener in onStop, so network callbacks only arrive
      // while the activity is started.
      IPluginBase networkPlugin = PluginManager.getInstance().getPlugin("network_connectivity");
      if (networkPlugin instanceof INetworkConnectivityPlugin) {
         ((INetworkConnectivityPlugin)networkPlugin).addListener(this);
      }

      if (contentsReady) {
         this.installContents();
      } else if (!contentsReady) {
         // With the Play services plugin present, installation waits for
         // onSecurityProviderUpdated, and the early return stops it from also running here;
         // without the plugin contents are installed at once and contentsReady stays false.
         IPluginBase playServicesPlugin = PluginManager.getInstance().getPlugin("google_play_services");
         if (playServicesPlugin instanceof IGooglePlayServicesPlugin) {
            ((IGooglePlayServicesPlugin)playServicesPlugin).updateSecurityProvider(this, this);
            return;
         }

         this.installContents();
      }

   }

   /**
    * The Play services plugin's answer: contents count as ready from now on and are installed.
    */
   @Override
   public final void onSecurityProviderUpdated() {
      contentsReady = true;
      this.installContents();
   }

   @Override
   public final void onStop() {
      super.onStop();
      IPluginBase networkPlugin = PluginManager.getInstance().getPlugin("network_connectivity");
      if (networkPlugin instanceof INetworkConnectivityPlugin) {
         ((INetworkConnectivityPlugin)networkPlugin).removeListener(this);
      }

   }

   @Override
   public final void onTrimMemory(int level) {
      super.onTrimMemory(level);
      ContentsFragment fragment = this.contentsFragment;
      if (fragment != null) {
         ApiBridge apiBridge = fragment.apiBridge;
      }

   }

   /**
    * Does nothing when contents are already valid; otherwise the bundled archive is copied into a
    * cache temp file and extraction is started, and on completion the server is stopped and
    * pendingUrl is loaded.
    */
   public final void installContents() {
      final ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
      if (!manager.hasValidContents(this)) {
         ContentsUpdateCallback callback = new ContentsUpdateCallback() {
            @Override
            public final void onCompleted() {
               manager.stopServer();
               BaseActivity activity = BaseActivity.this;
               activity.loadContents(activity.pendingUrl);
            }

            // Extraction failure is not reported further here; the error shows only through the
            // manager's state.
            @Override
            public final void onFailed() {
            }
         };
         ContentsManager.ContentsState errorState = ContentsManager.ContentsState.EXTRACT_ERROR;

         try {
            File tempFile = File.createTempFile("contents", ".tmp", this.getCacheDir());
            FileUtilities.writeBundledContents(this, tempFile);
            File archive = tempFile;
            // A temp file that no longer exists after writing counts as no archive and takes the
            // error path.
            if (!tempFile.exists()) {
               archive = null;
            }

            manager.pendingVersion = 6;
            // On success the manager keeps the temp file; if extraction could not start, the file
            // is deleted and the state set to EXTRACT_ERROR, as it is for an IOException.
            if (archive != null && manager.startExtraction(this, archive, callback)) {
               manager.tempFile = tempFile;
            } else {
               tempFile.delete();
               manager.setState(errorState);
            }
         } catch (IOException e) {
            manager.setState(errorState);
         }
      }
   }

   /**
    * Loads are posted as message 100 carrying the URL, the only code showContentsFragment acts on.
    */
   public final void loadContents(String url) {
      PauseHandler handler = this.pauseHandler;
      Message message = handler.obtainMessage(100, url);
      // While paused the message is delayed by 100 ms and reaches handleMessage, which queues a
      // copy if the activity is still paused; otherwise the fragment is shown at once on the
      // calling thread.
      if (handler.paused) {
         handler.sendMessageDelayed(message, 100L);
      } else {
         handler.showContentsFragment(message);
      }

   }

   /**
    * Picks the start URL by intent action: the internal and launcher actions take the data URL and
    * set their launch mode, the notification click action takes the notification URL, a browsable
    * VIEW takes the data URL only if its scheme equals BuildConfig.packageNames[0] and otherwise
    * the notification URL, and a launcher MAIN takes the notification URL.
    */
   public final void handleIntent(Intent intent, boolean initial) {
      if (intent != null) {
         intent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES);
         String action = intent.getAction();
         Set<String> categories = intent.getCategories();
         Uri data = intent.getData();
         String dataUrl;
         if (data != null) {
            dataUrl = data.toString();
         } else {
            dataUrl = null;
         }

         Bundle extras = intent.getExtras();
         String notificationUrl;
         if (extras != null) {
            // From API 33 the extra is read as a String first and then as a Uri through
            // BundleExtras; older versions read it untyped and accept either type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
               notificationUrl = extras.getString("native_notification_click_url");
               if (notificationUrl == null) {
                  Uri clickUri = (Uri)BundleExtras.getNotificationClickUrl(extras);
                  if (clickUri != null) {
                     notificationUrl = clickUri.toString();
                  }
               }
            } else {
               Object clickValue = extras.get("native_notification_click_url");
               if (clickValue instanceof String) {
                  notificationUrl = (String)clickValue;
               } else if (clickValue instanceof Uri) {
                  notificationUrl = clickValue.toString();
               } else {
                  notificationUrl = null;
               }
            }
         } else {
            notificationUrl = null;
         }

         String url = null;
         // Cleared so an option from an earlier intent is never reused by a later one.
         this.webViewOption = null;
         if ("action.VIEW_INTERNAL".equals(action)) {
            this.launchMode = BaseActivity.LaunchMode.INTERNAL;
            url = dataUrl;
         } else if ("action.VIEW_LAUNCHER".equals(action)) {
            this.launchMode = BaseActivity.LaunchMode.LAUNCHER_API;
            Parcelable option = intent.getParcelableExtra("webview_options");
            if (option instanceof ContentsWebViewOption) {
               this.webViewOption = (ContentsWebViewOption)option;
            }

            url = dataUrl;
         } else if ("NATIVE_NOTIFICATION_CLICK_ACTION".equals(action)) {
            url = notificationUrl;
         } else if (Intent.ACTION_VIEW.equals(action) && categories != null && categories.contains(Intent.CATEGORY_BROWSABLE)) {
            if (dataUrl != null) {
               Uri uri = Uri.parse(dataUrl);
               if (Objects.equals(uri.getScheme(), BuildConfig.packageNames[0])) {
                  url = dataUrl;
               }
            }

            if (url == null) {
               url = notificationUrl;
            }
         } else if (Intent.ACTION_MAIN.equals(action) && categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
            url = notificationUrl;
         }

         // The first intent only records the URL; later ones point the existing web view at it and
         // refresh the fragment on the UI thread, and the URL is dropped if no web view has been
         // created yet.
         if (initial) {
            this.pendingUrl = url;
         } else {
            ContentsFragment fragment = this.contentsFragment;
            if (fragment != null && fragment.webViewCreated) {
               fragment.loadUrl = url;
               Activity activity = fragment.getActivity();
               if (activity != null) {
                  activity.runOnUiThread(new FragmentRefreshRunnable(fragment, 1));
               }
            }
         }

      }
   }

   /**
    * Extracts a caller-supplied archive as the given version; success stops the server and loads
    * url, and only failure reaches the caller's callback, called synchronously if extraction
    * cannot even start.
    */
   public final void updateContents(File archive, int version, final String url, final ContentsUpdateCallback callback) {
      final ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
      ContentsUpdateCallback updateCallback = new ContentsUpdateCallback() {
         @Override
         public final void onCompleted() {
            manager.stopServer();
            BaseActivity.this.loadContents(url);
         }

         @Override
         public final void onFailed() {
            if (callback != null) {
               callback.onFailed();
            }

         }
      };
      manager.pendingVersion = version;
      if (!manager.startExtraction(this, archive, updateCallback)) {
         updateCallback.onFailed();
      }
   }

   /**
    * Applies the status and navigation bar rules that match url.
    */
   public final void applySystemBarStyle(String url) {
      ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
      String relativeUrl = manager.toRelativeUrl(url);
      ContentsConfig.StatusBarRule statusBarRule = manager.findStatusBarRule(relativeUrl);
      ContentsConfig.NavigationBarRule navigationBarRule = manager.findNavigationBarRule(relativeUrl);
      Window window = this.getWindow();
      View decorView = window.getDecorView();
      int showTypes;
      int hideTypes;
      // Colours are set only for bars that stay visible; a hidden bar just adds its type to
      // hideTypes.
      if (!statusBarRule.hidden) {
         window.setStatusBarColor(statusBarRule.backgroundColor);
         showTypes = WindowInsetsCompat.Type.statusBars();
         hideTypes = 0;
      } else {
         hideTypes = WindowInsetsCompat.Type.statusBars();
         showTypes = 0;
      }

      if (!navigationBarRule.hidden) {
         showTypes |= WindowInsetsCompat.Type.navigationBars();
         window.setNavigationBarColor(navigationBarRule.backgroundColor);
      } else {
         hideTypes |= WindowInsetsCompat.Type.navigationBars();
      }

      boolean fitsSystemWindows;
      // The decor fits system windows only when neither bar overlays; one overlaying bar lets
      // content draw under both.
      if (!statusBarRule.overlay && !navigationBarRule.overlay) {
         fitsSystemWindows = true;
      } else {
         fitsSystemWindows = false;
      }

      // API 30 and newer use setDecorFitsSystemWindows; older versions set or clear the three
      // legacy layout flags to the same effect.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         WindowCompat.setDecorFitsSystemWindows(window, fitsSystemWindows);
      } else {
         View legacyDecorView = window.getDecorView();
         int visibility = legacyDecorView.getSystemUiVisibility();
         if (fitsSystemWindows) {
            visibility &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
         } else {
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
         }

         legacyDecorView.setSystemUiVisibility(visibility);
      }

      WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);

      controller.show(showTypes);
      controller.hide(hideTypes);
      boolean light;
      // LIGHT style asks for a light bar appearance, that is dark icons, on the status bar; the
      // same flag is then recomputed for the navigation bar.
      if (ContentsConfig.StatusBarStyle.LIGHT == statusBarRule.style) {
         light = true;
      } else {
         light = false;
      }

      controller.setAppearanceLightStatusBars(light);
      if (ContentsConfig.NavigationBarStyle.LIGHT == navigationBarRule.style) {
         light = true;
      } else {
         light = false;
      }

      controller.setAppearanceLightNavigationBars(light);
      // With both bars visible the behaviour depends only on the API level. Whenever a bar is
      // hidden, a swipe shows it only transiently.
      if (!statusBarRule.hidden && !navigationBarRule.hidden) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE);
         } else {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH);
         }
      } else {
         controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }

   }

   @Override
   public final boolean onKeyUp(int keyCode, KeyEvent event) {
      ContentsFragment fragment = this.contentsFragment;
      if (fragment != null) {
         // A matching back key rule decides whether the key is passed on to the activity.
         boolean passToActivity = false;
         // Rules are consulted only for a back key release while a web view exists; the first rule
         // whose pattern is found in the relative URL wins, in list order.
         if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == event.getKeyCode() && fragment.webViewCreated) {
            ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
            String url = manager.toRelativeUrl(fragment.webView.getUrl());
            ContentsConfig config = manager.config;
            if (config != null && url != null) {
               Iterator<ContentsConfig.BackKeyRule> rules = config.backKeyRules.iterator();

               while(rules.hasNext()) {
                  ContentsConfig.BackKeyRule rule = rules.next();
                  Pattern pattern = rule.urlPattern;
                  if (pattern != null && pattern.matcher(url).find()) {
                     passToActivity = rule.enabled;
                     break;
                  }
               }
            }
         }

         // A key the activity does not get is forwarded to the page as a named event and consumed.
         if (!passToActivity) {
            // Only back, volume up, volume down, menu and search produce events; any other key is
            // consumed without one.
            ApiBridge apiBridge = fragment.apiBridge;
            if (apiBridge != null) {
               if (keyCode != KeyEvent.KEYCODE_BACK) {
                  if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
                     if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
                        if (keyCode != KeyEvent.KEYCODE_MENU) {
                           if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                              apiBridge.dispatchEvent("searchbutton", null);
                           }
                        } else {
                           apiBridge.dispatchEvent("menubutton", null);
                        }
                     } else {
                        apiBridge.dispatchEvent("volumedownbutton", null);
                     }
                  } else {
                     apiBridge.dispatchEvent("volumeupbutton", null);
                  }
               } else {
                  apiBridge.dispatchEvent("backbutton", null);
               }
            }
         }

         if (!passToActivity) {
            return true;
         }
      }

      // Reached with no fragment at all, or when a matching back key rule is enabled.
      return super.onKeyUp(keyCode, event);
   }

   @Override
   public final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Later intents redirect the page already shown instead of setting pendingUrl.
      this.handleIntent(intent, false);
   }

   /**
    * Each code is what onSaveInstanceState stores and onCreate decodes, so a new constant needs a
    * matching branch there.
    */
   public static enum LaunchMode {
      NORMAL(0),
      INTERNAL(1),
      LAUNCHER_API(2),
      NOTIFICATION(3);

      public final int code;

      private LaunchMode(int code) {
         this.code = code;
      }
   }

   // Queues fragment transactions while the activity is paused and replays them on resume.
   public class PauseHandler extends Handler {
      /**
       * Copies of messages that arrived while paused, in arrival order; onResume empties it from
       * the front.
       */
      public final Vector<Message> pendingMessages;
      public boolean paused;

      public PauseHandler(Looper looper) {
         super(looper);
         this.pendingMessages = new Vector<>();
         this.paused = false;
      }

      /**
       * Builds a new fragment whose arguments carry the URL and web view option, adding it the
       * first time and replacing the current one afterwards; contentsFragment is set right after
       * commit, so the next call replaces this fragment even before the asynchronous transaction
       * runs.
       */
      public final void showContentsFragment(Message message) {
         if (message.what == 100) {
            String url = (String)message.obj;
            BaseActivity activity = BaseActivity.this;
            ContentsWebViewOption option = activity.webViewOption;
            ContentsFragment fragment = new ContentsFragment();
            Bundle arguments = new Bundle();
            if (url != null) {
               arguments.putString("BUNDLE_KEY_LOAD_URL", url);
            }

            if (option != null) {
               arguments.putParcelable("BUNDLE_KEY_WEBVIEW_OPTION", option);
            }

            fragment.setArguments(arguments);
            FragmentManager registry = activity.getSupportFragmentManager();
            registry.getClass();
            FragmentTransaction transaction = registry.beginTransaction();
            transaction.setReorderingAllowed(true);
            String tag = ContentsFragment.class.getName();
            if (activity.contentsFragment == null) {
               transaction.add(android.R.id.content, fragment, tag);
            } else {
               transaction.replace(android.R.id.content, fragment, tag);
            }

            transaction.commit();
            activity.contentsFragment = fragment;
         }

      }

      @Override
      public final void handleMessage(Message message) {
         if (this.paused) {
            // A copy is queued because the Looper recycles the original message once handleMessage
            // returns.
            Message copy = new Message();
            copy.copyFrom(message);
            this.pendingMessages.add(copy);
         } else {
            this.showContentsFragment(message);
         }

      }
   }
}
