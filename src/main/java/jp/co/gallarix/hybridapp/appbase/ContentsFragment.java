/*
 * Hosts a WebView that shows pages from a localhost http server managed by ContentsManager. It
 * wires in a JavaScript bridge, optional top and bottom toolbars built from a
 * ContentsWebViewOption, and battery, orientation, foreground, keyboard and connectivity events
 * sent on to page scripts. onCreate reads the start URL and options from the arguments or saved
 * state and registers the fragment with the application and with ContentsManager. onCreateView
 * builds the constraint layout and, on restore, restarts the server on the saved port, falling
 * back to a redirect URL when another port is granted; onViewCreated installs clients and
 * settings, and onViewStateRestored starts loading. webViewCreated guards every WebView use
 * between onCreateView and onDestroyView, and onDestroy undoes the registrations and destroys the
 * WebView.
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.screenshot_detector.IScreenshotDetectorPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.screenshot_detector.OnScreenshotDetectedListener;

/**
 * Application lifecycle callbacks become "foreground" and "background" page events. Content-change
 * callbacks are moved onto the UI thread before the fragment is refreshed.
 */
public class ContentsFragment extends Fragment implements
        ApplicationLifecycleListener,
        ContentsManagerListener,
        OnScreenshotDetectedListener
{

    /**
     * Each key is read both from the arguments bundle on first creation and from saved state on
     * recreation, so onSaveInstanceState must keep writing all three under the same names.
     */
    private static final String BUNDLE_KEY_LOAD_URL              = "BUNDLE_KEY_LOAD_URL";
    private static final String BUNDLE_KEY_WEBVIEW_CLOSED_URL    = "BUNDLE_KEY_WEBVIEW_CLOSED_URL";
    private static final String BUNDLE_KEY_WEBVIEW_OPTION        = "BUNDLE_KEY_WEBVIEW_OPTION";

    /**
     * Holds -1 until onCreateView restores a port or loadStartUrl asks ContentsManager for one.
     * After a recreation where nothing was saved, getInt leaves it at 0.
     */
    public               int    serverPort        = -1;
    /**
     * On recreation this is replaced by the saved page URL, which may be a bare path after
     * onSaveInstanceState stripped the server scheme and authority. loadStartUrl turns such a path
     * back into a server URL.
     */
    public               String loadUrl;
    public               String webViewClosedUrl;
    /**
     * May be null; toolbars are built only when it is present.
     */
    public               ContentsWebViewOption webViewOption;

    public               ApiBridge apiBridge;
    /**
     * Null until onCreateView runs with a context, and set back to null in onDestroy. Between
     * onDestroyView and onDestroy the object still exists, but webViewCreated is false.
     */
    public               WebView   webView           = null;

    /**
     * Constrained to the WebView's four edges and added after it, so it covers exactly the web
     * area and draws above the page.
     */
    public               RelativeLayout overlayLayout;

    /**
     * True from onCreateView until onDestroyView. Toolbar buttons, pause, resume, save and
     * loadStartUrl check it before touching webView.
     */
    public               boolean   webViewCreated    = false;
    /**
     * Set only when a restored page's port could not be reused. onViewStateRestored then loads
     * this URL in place of the start URL.
     */
    public               String    redirectUrl       = null;
    /**
     * Captured from a fresh WebView before any custom agent is applied. Repeated loadStartUrl
     * calls therefore append the custom agent to the original string and never to an already
     * extended one.
     */
    public               String    defaultUserAgent  = null;

    private static final String WEBVIEW_KEY_SERVER_PORT = "server_port";
    private static final String WEBVIEW_KEY_URL         = "webview_url";

    /**
     * Created in onCreate and attached to the fragment lifecycle, so its launchers exist once the
     * fragment reaches CREATED.
     */
    public               MyLifeCycleObserver lifeCycleObserver;

    /**
     * Owns the two result launchers for the fragment. The handler fields are replaced for each
     * request, so only the most recently set handler receives a result.
     */
    public static class MyLifeCycleObserver
            implements DefaultLifecycleObserver
    {

        /**
         * onCreate appends the observer's hashCode to each key, so separate observer instances
         * register under distinct keys in the activity's shared registry.
         */
        public static final String ACTIVITY_RESULT_KEY           = MyLifeCycleObserver.class.getSimpleName() + ".startActivityForResult#";
        public static final String PERMISSION_RESULT_KEY         = MyLifeCycleObserver.class.getSimpleName() + ".requestPermissions#";

        public final ActivityResultRegistry activityResultRegistry;

        public ActivityResultLauncher<Intent> activityResultLauncher;
        public ActivityResultLauncher<String[]> permissionRequestLauncher;

        /**
         * Assigned by callers just before launching. The launcher callbacks check for null, so a
         * result arriving with no handler set is dropped.
         */
        public OnActivityResultHandler           activityResultHandler;
        public OnRequestPermissionsResultHandler permissionsResultHandler;

        public MyLifeCycleObserver(ActivityResultRegistry registry)
        {
            activityResultRegistry = registry;
        }

        @Override
        public final void onPause(LifecycleOwner owner)
        {
        }

        @Override
        public final void onDestroy(LifecycleOwner owner)
        {
            // Both launchers are unregistered here. They must have been registered in onCreate() first.
            activityResultLauncher.unregister();
            permissionRequestLauncher.unregister();
        }

        /**
         * Registering with the owner ties delivery to the owner's lifecycle. The registry refuses
         * registration once the owner is STARTED, so this must run at CREATED.
         */
        @Override
        public final void onCreate(LifecycleOwner owner)
        {
            activityResultLauncher =
                    activityResultRegistry.register(
                            ACTIVITY_RESULT_KEY + this.hashCode(),
                            owner,
                            new ActivityResultContracts.StartActivityForResult(),
                            result -> {
                                if (null != activityResultHandler)
                                    activityResultHandler.onActivityResult(result);
                            });
            permissionRequestLauncher =
                    activityResultRegistry.register(
                            PERMISSION_RESULT_KEY + this.hashCode(),
                            owner,
                            new ActivityResultContracts.RequestMultiplePermissions(),
                            map -> {
                                if (null != permissionsResultHandler)
                                    permissionsResultHandler.onPermissionsResult(map);
                            });
        }

        @Override
        public final void onResume(LifecycleOwner owner)
        {
        }

        @Override
        public final void onStop(LifecycleOwner owner)
        {
        }

        @Override
        public final void onStart(LifecycleOwner owner)
        {
        }
    }

    /**
     * Observes the bridge's page-title LiveData. onChanged casts the value to String, so it must
     * only observe String data.
     */
    public static class WebViewTitleView
            extends AppCompatTextView
            implements Observer
    {

        public WebViewTitleView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        @Override
        public final void onChanged(Object value)
        {
            this.setText((String) value);
        }
    }

    /**
     * Resolves imageUrl against the CONTENTS local directory and decodes it. Returns null for a
     * null URL, an unresolved or missing file, a directory, or a file that BitmapFactory cannot
     * decode.
     */
    public static Bitmap loadBitmap(Context context, String imageUrl)
    {
        if (null != imageUrl) {
            File file =
                    ContentsManager
                            .InstanceHolder
                            .INSTANCE
                            .resolveLocalFile(
                                    context,
                                    imageUrl,
                                    ContentsManager.LocalDirectoryRoot.CONTENTS
                            );
            if (null != file && file.exists() && file.isFile())
                return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return null;
    }

    /**
     * Declared as an inner class so clicks and enable checks can reach the fragment's webView and
     * webViewCreated.
     */
    public class WebViewToolBarButton
            extends AppCompatImageButton
            implements
            View.OnClickListener,
            Observer
    {

        public final ContentsWebViewToolBarButton buttonConfig;
        /**
         * Null when the config gives no patterns, meaning URLs never disable the button. An empty
         * list disables it for every relative URL, because nothing can match.
         */
        public final ArrayList<Pattern>           urlPatterns;

        public WebViewToolBarButton(
                Context                    context,
                ContentsWebViewToolBarButton config
        )
        {
            super(context);
            buttonConfig = config;
            setId(View.generateViewId());

            // Any of the three state images may be missing. The minimum size is the largest pixel
            // width and height among those present, unless the config gives a positive size in dp.
            Bitmap bmpNormal   = loadBitmap(context, config.image);
            Bitmap bmpActive   = loadBitmap(context, config.pressedImage);
            Bitmap bmpInactive = loadBitmap(context, config.disabledImage);
            float  minWidth    = 0.0f;
            float  minHeight   = 0.0f;
            if (null != bmpNormal) {
                minWidth  = Math.max(minWidth,  bmpNormal.getWidth());
                minHeight = Math.max(minHeight, bmpNormal.getHeight());
            }
            if (null != bmpActive) {
                minWidth  = Math.max(minWidth,  bmpActive.getWidth());
                minHeight = Math.max(minHeight, bmpActive.getHeight());
            }
            if (null != bmpInactive) {
                minWidth  = Math.max(minWidth,  bmpInactive.getWidth());
                minHeight = Math.max(minHeight, bmpInactive.getHeight());
            }
            // The context must be an Activity or the cast throws. A configured width of 44 at
            // density 3.0 gives a 132 px minimum width.
            float density = ((Activity) context).getResources().getDisplayMetrics().density;
            if (0.0f < config.width)
                minWidth = config.width * density;
            if (0.0f < config.height)
                minHeight = config.height * density;

            // StateListDrawable uses the first entry whose states match. Normal needs enabled and
            // not pressed, pressed matches whatever the enabled state, and disabled needs not
            // enabled. A missing image leaves its state without a drawable.
            StateListDrawable background = new StateListDrawable();
            if (null != bmpNormal)
                background.addState(
                        new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed},
                        new BitmapDrawable(getResources(), bmpNormal)
                );
            if (null != bmpActive)
                background.addState(
                        new int[]{android.R.attr.state_pressed},
                        new BitmapDrawable(getResources(), bmpActive)
                );
            if (null != bmpInactive)
                background.addState(
                        new int[]{-android.R.attr.state_enabled},
                        new BitmapDrawable(getResources(), bmpInactive)
                );
            setBackground(background);
            setClickable(true);

            setMinimumWidth((int) minWidth);
            setMinimumHeight((int) minHeight);

            String[] patternArray = config.urlPatterns;
            if (null != patternArray) {
                urlPatterns = new ArrayList<>();
                for (String pattern : patternArray) {
                    // A pattern that fails to compile is skipped and the remaining ones still
                    // apply.
                    try {
                        urlPatterns.add(Pattern.compile(pattern));
                    } catch (PatternSyntaxException e) {
                        // ignore
                    }
                }
            } else {
                urlPatterns = null;
            }

            setOnClickListener(this);
        }

        @Override
        public final void onChanged(Object value)
        {
            // The value is the page URL. When toRelativeUrl returns null, or no patterns are
            // configured, the URL check is skipped and the button starts out enabled. Patterns use
            // find(), so a partial match counts: "^/shop/" enables the button on "/shop/item".
            boolean activated = true;
            String relUrl = ((String) value);
            ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
            if (null != (relUrl = manager.toRelativeUrl(relUrl)) && null != urlPatterns) {
                activated = false;
                for (Pattern pattern : urlPatterns) {
                    Matcher matcher = pattern.matcher(relUrl);
                    if (matcher.find()) {
                        activated = true;
                        break;
                    }
                }
            }

            // BACK and FORWARD also need history in the matching direction; other button types
            // keep the URL result. The enabled state is only recomputed when the page URL changes.
            switch (buttonConfig.type) {

                // 戻る
                case BACK:
                    if (webViewCreated) {
                        activated &= webView.canGoBack();
                    }
                    break;

                // 進む
                case FORWARD:
                    if (webViewCreated) {
                        activated &= webView.canGoForward();
                    }
                    break;

            }
            setEnabled(activated);
        }

        @Override
        public final void onClick(View v)
        {
            Activity baseActivity = getBaseActivity();

            switch (buttonConfig.type) {

                // 閉じる
                case CLOSE:
                    if (baseActivity != null && webViewCreated) {
                        Intent data = new Intent();
                        String urlString = webView.getUrl();
                        if (urlString != null) {
                            Uri uri = Uri.parse(urlString);
                            ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
                            String serverBaseUrl = manager.getServerBaseUrl();
                            if (serverBaseUrl != null && urlString.startsWith(serverBaseUrl)) {
                                Uri.Builder builder = uri.buildUpon();
                                builder.scheme(null);
                                builder.authority(null);
                                uri = builder.build();
                            }
                            data.setData(uri);
                        }
                        baseActivity.setResult(Activity.RESULT_OK, data);
                        baseActivity.finish();
                    }
                    break;

                // 戻る
                case BACK:
                    if (webViewCreated && webView.canGoBack()) {
                        webView.goBack();
                    }
                    break;

                // 進む
                case FORWARD:
                    if (webViewCreated && webView.canGoForward()) {
                        webView.goForward();
                    }
                    break;

                // 再読み込み
                case RELOAD:
                    if (webViewCreated) {
                        webView.reload();
                    }
                    break;

                // URLを共有
                case SHARE:
                    // Sends the page URL and title as plain text through a system chooser with no
                    // title.
                    if (webViewCreated) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                        intent.putExtra(Intent.EXTRA_TITLE, webView.getTitle());
                        intent.setType("text/plain");
                        ContentsFragment.this.startActivity(Intent.createChooser(intent, null));
                    }
                    break;

            }
        }
    }

    /**
     * Returns null when the fragment has no context. In that case the fragment manager does not
     * call onViewCreated, and webView stays null.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Context context = getContext();
        ConstraintLayout rootLayout = null;
        if (null != context) {

            rootLayout = new ConstraintLayout(context);
            rootLayout.setId(View.generateViewId());
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootLayout);
            constraintSet.connect(rootLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            constraintSet.connect(rootLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            constraintSet.connect(rootLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(rootLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            // A throwaway WebView restores the saved history only to read the last URL. When
            // contents are not valid, or there is no saved state, a fresh WebView is used and
            // history is discarded.
            WebView tmpView = new WebView(context);
            if (null != savedInstanceState
                    && ContentsManager
                            .InstanceHolder
                            .INSTANCE
                            .hasValidContents(context)) {
                ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
                // 保存されていたURLを調べ、同じサーバーポートが使えるか確認する
                tmpView.restoreState(savedInstanceState);
                String urlString = tmpView.getUrl();
                if (null != urlString) {
                    Uri uri = Uri.parse(urlString);
                    if (null != uri) {
                        String scheme      = uri.getScheme();
                        String host        = uri.getHost();
                        int    restorePort = uri.getPort();
                        if ("http".equalsIgnoreCase(scheme) && "localhost".equalsIgnoreCase(host)) {
                            int resolvedPort;
                            synchronized (manager.lock) {
                                resolvedPort =
                                        manager
                                                .startServer(
                                                        context,
                                                        restorePort
                                                );
                            }
                            if (0 < resolvedPort) {
                                if (resolvedPort != restorePort) {
                                    tmpView.destroy();
                                    tmpView = new WebView(context);
                                    redirectUrl = uri.buildUpon().encodedAuthority(host + ":" + resolvedPort).build().toString();
                                }
                                serverPort = resolvedPort;
                            }
                        }
                    }
                }
            }
            webView = tmpView;
            webViewCreated = true;

            defaultUserAgent = webView.getSettings().getUserAgentString();

            webView.setId(View.generateViewId());
            rootLayout.addView(webView);

            // The bridge must exist before the toolbars are built, because buildToolBar observes
            // its pageTitle and pageUrl.
            apiBridge = new ApiBridge(this, webView);

            View topToolBar = null;
            View bottomToolBar = null;
            if (null != webViewOption) {
                if (null != webViewOption.topToolBar) {
                    topToolBar = buildToolBar(context, webViewOption.topToolBar);
                    if (null != topToolBar) {
                        rootLayout.addView(topToolBar);
                        constraintSet.constrainHeight(topToolBar.getId(), ConstraintSet.WRAP_CONTENT);
                        constraintSet.connect(topToolBar.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                        constraintSet.connect(topToolBar.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                        constraintSet.connect(topToolBar.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                    }
                }
                if (null != webViewOption.bottomToolBar) {
                    bottomToolBar = buildToolBar(context, webViewOption.bottomToolBar);
                    if (null != bottomToolBar) {
                        rootLayout.addView(bottomToolBar);
                        constraintSet.constrainHeight(bottomToolBar.getId(), ConstraintSet.WRAP_CONTENT);
                        constraintSet.connect(bottomToolBar.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                        constraintSet.connect(bottomToolBar.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                        constraintSet.connect(bottomToolBar.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                    }
                }
            }

            // The WebView fills the space between whichever toolbars exist, and otherwise reaches
            // the parent edge on that side.
            if (null != topToolBar && null != bottomToolBar) {
                constraintSet.connect(webView.getId(), ConstraintSet.TOP, topToolBar.getId(), ConstraintSet.BOTTOM);
                constraintSet.connect(webView.getId(), ConstraintSet.BOTTOM, bottomToolBar.getId(), ConstraintSet.TOP);
            } else if (null != topToolBar) {
                constraintSet.connect(webView.getId(), ConstraintSet.TOP, topToolBar.getId(), ConstraintSet.BOTTOM);
                constraintSet.connect(webView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            } else if (null != bottomToolBar) {
                constraintSet.connect(webView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                constraintSet.connect(webView.getId(), ConstraintSet.BOTTOM, bottomToolBar.getId(), ConstraintSet.TOP);
            } else {
                constraintSet.connect(webView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                constraintSet.connect(webView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            }
            constraintSet.connect(webView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            constraintSet.connect(webView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);

            overlayLayout = new RelativeLayout(context);
            overlayLayout.setId(View.generateViewId());
            rootLayout.addView(overlayLayout);

            constraintSet.connect(overlayLayout.getId(), ConstraintSet.TOP, webView.getId(), ConstraintSet.TOP);
            constraintSet.connect(overlayLayout.getId(), ConstraintSet.BOTTOM, webView.getId(), ConstraintSet.BOTTOM);
            constraintSet.connect(overlayLayout.getId(), ConstraintSet.START, webView.getId(), ConstraintSet.START);
            constraintSet.connect(overlayLayout.getId(), ConstraintSet.END, webView.getId(), ConstraintSet.END);

            // applyTo writes the constraints into the children's layout params. Clearing the
            // layout's own set afterwards leaves those params as the ones used.
            constraintSet.applyTo(rootLayout);
            rootLayout.setConstraintSet(null);
            rootLayout.requestLayout();
        }

        return rootLayout;
    }

    /**
     * This runs before onViewStateRestored, so the bridge and clients are in place before any page
     * is loaded. addJavascriptInterface makes the bridge visible to page scripts as the global
     * "Bridge".
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        if (null == webView)
            return;
        Context context = getContext();
        if (null == context)
            return;

        webView.addJavascriptInterface(apiBridge, "Bridge");
        ContentsWebChromeClient23 webChromeClient = new ContentsWebChromeClient23(context, apiBridge);
        ContentsWebViewClient23 webViewClient;
        // Picks the client subclass for the highest matching API level: 27 and up, 26, 24, or the
        // base class for older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            webViewClient = new ContentsWebViewClient27(context, apiBridge);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            webViewClient = new ContentsWebViewClient26(context, apiBridge);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            webViewClient = new ContentsWebViewClient24(context, apiBridge);
        else
            webViewClient = new ContentsWebViewClient23(context, apiBridge);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // JavaScript is needed by the bridge. Multiple-window support sends new-window requests to
        // the chrome client.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setGeolocationEnabled(true);
        settings.setSupportMultipleWindows(true);
    }

    /**
     * redirectUrl wins. Otherwise a WebView that restored a page keeps it, and a fresh one loads
     * the start URL through loadStartUrl.
     */
    @Override
    public final void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if (null != redirectUrl)
            webView.loadUrl(redirectUrl);
        else if (null == webView.getUrl())
            loadStartUrl(loadUrl);
    }

    /**
     * Returns null when there is neither a title (size 0 or less) nor any button. Otherwise it
     * builds an outer layout holding an optional title and a nested layout for the buttons.
     * apiBridge must already be set.
     */
    public final ConstraintLayout buildToolBar(
            Context                         context,
            ContentsWebViewToolBar bar
    )
    {
        if (0.0f >= bar.titleSize && 0 == bar.buttons.length)
            return null;

        ConstraintLayout rootLayout = new ConstraintLayout(context);
        rootLayout.setId(View.generateViewId());

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);

        // ====================================
        //  set background color
        // ==================================================
        int[] backgroundColors = bar.backgroundColors;
        // One color gives a flat background; two or more give a top-to-bottom gradient. An empty
        // array leaves the background unset.
        int numOfBgColors = backgroundColors.length;
        if (0 < numOfBgColors) {
            if (1 < numOfBgColors) {
                GradientDrawable gradientDrawable =
                        new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                backgroundColors
                        );
                rootLayout.setBackground(gradientDrawable);
            } else {
                rootLayout.setBackgroundColor(backgroundColors[0]);
            }
        }

        // ====================================
        //  ページタイトルの設置
        // ==================================================
        float titleTextSize = bar.titleSize;

        WebViewTitleView titleView = null;
        // The title is observed with the bridge's fragment as owner, so the observer is dropped
        // when that fragment is destroyed.
        if (0.0f < titleTextSize) {
            titleView = new WebViewTitleView(context, null);
            titleView.setId(View.generateViewId());
            rootLayout.addView(titleView);

            titleView.setTextColor(bar.titleColor);
            titleView.setTextSize(titleTextSize);
            switch (bar.titleEllipsize) {

                case START:
                    titleView.setEllipsize(TextUtils.TruncateAt.START);
                    break;

                case END:
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    break;

                case MIDDLE:
                    titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    break;

            }

            // 行数
            if (0 < bar.titleMaxLines) {
                titleView.setMaxLines(bar.titleMaxLines);
            }

            // タイトルの変更を反映する
            apiBridge.pageTitle.observe(apiBridge.fragment, titleView);

            constraintSet.connect(titleView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(titleView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            // MATCH_CONSTRAINT width with both sides constrained lets the title take the space left
            // between the bar edge and the buttons.
            constraintSet.constrainWidth(titleView.getId(), ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.constrainHeight(titleView.getId(), ConstraintSet.WRAP_CONTENT);

        }

        // The generated ids are collected in order so the chain can list the buttons left to
        // right.
        int buttonCount = bar.buttons.length;

        // ====================================
        //  ボタン表示領域のレイアウト作成
        // ==================================================
        int[] buttonIds = new int[buttonCount];

        // Buttons get their own ConstraintLayout with a separate constraint set, so the chain is
        // laid out independently of the title.
        ConstraintLayout buttonRootLayout = new ConstraintLayout(context);
        buttonRootLayout.setId(View.generateViewId());
        rootLayout.addView(buttonRootLayout);

        constraintSet.connect(buttonRootLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        constraintSet.connect(buttonRootLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        ConstraintSet buttonLayoutConstraint = new ConstraintSet();
        buttonLayoutConstraint.clone(buttonRootLayout);

        // ====================================
        //  ボタンを作成してレイアウト
        // ==================================================
        View    lastButton = null;
        // Each button is fixed to the minimum size worked out in its constructor. Each one
        // observes the page URL, so every navigation recomputes its enabled state.
        for (int i = 0; i < buttonCount; i++) {
            ContentsWebViewToolBarButton buttonConfig = bar.buttons[i];
            WebViewToolBarButton         button       = new WebViewToolBarButton(context, buttonConfig);

            // URLの変化に応じて有効状態を更新する
            apiBridge.pageUrl.observe(apiBridge.fragment, button);

            buttonRootLayout.addView(button);

            buttonIds[i] = button.getId();

            buttonLayoutConstraint.constrainWidth(button.getId(), button.getMinimumWidth());
            buttonLayoutConstraint.constrainHeight(button.getId(), button.getMinimumHeight());

            buttonLayoutConstraint.connect(button.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            buttonLayoutConstraint.connect(button.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            if (null != lastButton) {
                // 前のボタンの末尾を今のボタンの開始位置に接続
                buttonLayoutConstraint.connect(lastButton.getId(), ConstraintSet.RIGHT, button.getId(), ConstraintSet.LEFT);
                // 今のボタンの開始位置を前のボタンの末尾に接続
                buttonLayoutConstraint.connect(button.getId(),     ConstraintSet.LEFT, lastButton.getId(), ConstraintSet.RIGHT);

            } else {
                // 一番最初のボタンはラインの開始位置に接続
                buttonLayoutConstraint.connect(button.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            }
            lastButton = button;
        }
        if (null != lastButton) {
            // 最後のボタンはラインの末尾に接続
            buttonLayoutConstraint.connect(lastButton.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        }

        {
            // Integer.MIN_VALUE marks the alignments that build no chain, such as LEFT and RIGHT.
            // For those, the button container only wraps its content.
            int chainStyle;
            switch (bar.alignment) {

                case CENTER:
                    // packed
                    chainStyle = ConstraintSet.CHAIN_PACKED;
                    break;

                case SPREAD_INSIDE:
                    // spread inside
                    chainStyle = ConstraintSet.CHAIN_SPREAD_INSIDE;
                    break;

                case SPREAD:
                    // spread
                    chainStyle = ConstraintSet.CHAIN_SPREAD;
                    break;

                default:
                    chainStyle = Integer.MIN_VALUE;
            }

            constraintSet.constrainHeight(buttonRootLayout.getId(), ConstraintSet.WRAP_CONTENT);
            if (Integer.MIN_VALUE != chainStyle) {
                // A chain needs two or more buttons; a single button stays centred by its own
                // start and end constraints.
                if (2 <= buttonCount) {
                    buttonLayoutConstraint.createHorizontalChain(ConstraintSet.PARENT_ID, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, buttonIds, null, chainStyle);
                }

            } else {
                // 幅はWRAP_CONTENT
                constraintSet.constrainWidth(buttonRootLayout.getId(), ConstraintSet.WRAP_CONTENT);
            }
        }
        // The button constraints are applied before the outer set, so the buttons are in place
        // inside their container when it is measured.
        buttonLayoutConstraint.applyTo(buttonRootLayout);
        buttonRootLayout.setConstraintSet(null);
        buttonRootLayout.requestLayout();

        // ====================================
        //  ページタイトルとボタンの配置関係を調整する
        // ==================================================
        if (null != titleView) {
            // ボタンが右に配置された場合
            if (bar.alignment == ContentsWebViewOption.ToolBarButtonAlignment.RIGHT) {
                // ボタンを右端に配置
                constraintSet.connect(buttonRootLayout.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                // ボタンの左端をタイトルの右端に配置
                constraintSet.connect(buttonRootLayout.getId(), ConstraintSet.LEFT, titleView.getId(), ConstraintSet.RIGHT);

                // タイトルの右端をボタンの左端に配置
                constraintSet.connect(titleView.getId(), ConstraintSet.RIGHT, buttonRootLayout.getId(), ConstraintSet.LEFT);
                // タイトルを左端に配置
                constraintSet.connect(titleView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);

            } else if (bar.alignment == ContentsWebViewOption.ToolBarButtonAlignment.LEFT) {
                // ボタンを左端に配置
                constraintSet.connect(buttonRootLayout.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                // ボタンの右端をタイトルの左端に配置
                constraintSet.connect(buttonRootLayout.getId(), ConstraintSet.RIGHT, titleView.getId(), ConstraintSet.LEFT);

                // タイトルの左端をボタンの右端に配置
                constraintSet.connect(titleView.getId(), ConstraintSet.LEFT, buttonRootLayout.getId(), ConstraintSet.RIGHT);
                // タイトルを右端に配置
                constraintSet.connect(titleView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);

            } else {
                // タイトルのみの配置は行わない
            }
        } else {
            // タイトルも無い場合はCENTER寄せとする
            constraintSet.connect(buttonRootLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            constraintSet.connect(buttonRootLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        }

        // With a title, RIGHT pins the buttons right and stretches the title from the left edge up
        // to them, and LEFT mirrors this. Without a title, the button container is centered
        // between the bar edges.
        constraintSet.applyTo(rootLayout);
        rootLayout.setConstraintSet(null);
        rootLayout.requestLayout();

        return rootLayout;
    }

    /**
     * The observer's onCreate runs when this fragment reaches CREATED. That registers the
     * launchers before STARTED, when the registry would reject them.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        lifeCycleObserver = new MyLifeCycleObserver(requireActivity().getActivityResultRegistry());
        getLifecycle().addObserver(lifeCycleObserver);

        BaseApplication application = null;

        Context context = getContext();
        if (null != context) {
            context = context.getApplicationContext();
            if (context instanceof BaseApplication)
                application = (BaseApplication) context;
        }

        if (null != application)
            application.addLifecycleListener(this);

        ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        // Listeners are held through weak references, so the manager does not keep a dead fragment
        // alive; onDestroy() removes this one.
        synchronized (manager.listeners) {
            manager.listeners.add(new WeakReference<>(this));
        }

        // On first creation the values come from the arguments. On recreation they come from saved
        // state, where a saved page URL replaces loadUrl and the saved port is read back.
        if (null == savedInstanceState) {
            Bundle bundle = getArguments();
            if (null != bundle) {
                loadUrl         = bundle.getString(BUNDLE_KEY_LOAD_URL);
                webViewClosedUrl = bundle.getString(BUNDLE_KEY_WEBVIEW_CLOSED_URL);
                // On API 33 and later a typed bundle helper is used in place of the deprecated
                // untyped getParcelable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    webViewOption = (ContentsWebViewOption) BundleExtras.getWebViewOption(bundle);
                } else {
                    //noinspection deprecation
                    webViewOption = bundle.getParcelable(BUNDLE_KEY_WEBVIEW_OPTION);
                }
            }
        } else {
            loadUrl         = savedInstanceState.getString(BUNDLE_KEY_LOAD_URL);
            webViewClosedUrl = savedInstanceState.getString(BUNDLE_KEY_WEBVIEW_CLOSED_URL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                webViewOption = (ContentsWebViewOption) BundleExtras.getWebViewOption(savedInstanceState);
            } else {
                //noinspection deprecation
                webViewOption = savedInstanceState.getParcelable(BUNDLE_KEY_WEBVIEW_OPTION);
            }
            String urlString = savedInstanceState.getString(WEBVIEW_KEY_URL);
            if (null != urlString)
                loadUrl = urlString;
            serverPort = savedInstanceState.getInt(WEBVIEW_KEY_SERVER_PORT);
        }
    }

    /**
     * Clearing the flag stops buttons, pause and resume from touching the WebView once the view is
     * gone. The bridge is disabled, but the WebView object survives until onDestroy.
     */
    @Override
    public final void onDestroyView()
    {
        webViewCreated = false;
        if (null != apiBridge)
            apiBridge.enabled = false;
        super.onDestroyView();
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public final void onDetach()
    {
        super.onDetach();
    }

    /**
     * Pauses both the WebView and the bridge's activities; onResume reverses both in the same
     * order.
     */
    @Override
    public final void onPause()
    {
        super.onPause();

        if (webViewCreated)
            webView.onPause();

        if (null != apiBridge)
            apiBridge.pauseAll();
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        if (webViewCreated)
            webView.onResume();

        if (null != apiBridge)
            apiBridge.resumeAll();
    }

    /**
     * Saves the WebView history so onCreateView can read the last URL. The URL is also stored
     * separately, made relative when it is under the server base, so loadStartUrl can rebuild it
     * on whatever port the server then has. The port is saved only while the WebView exists.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        outState.putString(BUNDLE_KEY_LOAD_URL, loadUrl);
        outState.putString(BUNDLE_KEY_WEBVIEW_CLOSED_URL, webViewClosedUrl);
        outState.putParcelable(BUNDLE_KEY_WEBVIEW_OPTION, webViewOption);

        if (webViewCreated) {
            webView.saveState(outState);
            String urlString = webView.getUrl();
            if (null != urlString) {
                ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
                String serverBaseUrl = manager.getServerBaseUrl();
                if (null != serverBaseUrl && urlString.startsWith(serverBaseUrl)) {
                    Uri uri = Uri.parse(urlString);
                    Uri.Builder builder = uri.buildUpon();
                    builder.scheme(null);
                    builder.authority(null);
                    urlString = builder.toString();
                }
                outState.putString(WEBVIEW_KEY_URL, urlString);
            }
            outState.putInt(WEBVIEW_KEY_SERVER_PORT, serverPort);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The receiver is registered on every start and must be unregistered on every stop. Because
     * ACTION_BATTERY_CHANGED is sticky, registering delivers the current battery state at once, so
     * the page gets a "battery" event on each start.
     */
    @Override
    public final void onStart()
    {
        super.onStart();
        final Context context = getContext();
        if (null != context) {
            // ==================================================
            //  バッテリー変化を通知するレシーバーを登録する
            // ====================================
            IntentFilter filter = new IntentFilter();
            // 現在のバッテリー値
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // 低下
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            // 回復
            filter.addAction(Intent.ACTION_BATTERY_OKAY);
            // 充電開始
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            // 充電終了
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            // バッテリー使用量
            filter.addAction(Intent.ACTION_POWER_USAGE_SUMMARY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The receiver is registered with RECEIVER_NOT_EXPORTED on API 26 and later.
                // Older systems pass a permission string instead of flags.
                context.registerReceiver(batteryReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(batteryReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // noinspection UnspecifiedRegisterReceiverFlag
                context.registerReceiver(batteryReceiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
            // ====================================
        }

        BaseActivity baseActivity = getBaseActivity();
        if (null != baseActivity) {
            // Screenshot detection runs only when the plugin is present and is of the detector
            // type; stopping in onStop() mirrors this.
            IPluginBase plugin = PluginManager.getInstance().getPlugin("screenshot_detector");
            if (plugin instanceof IScreenshotDetectorPlugin) {
                IScreenshotDetectorPlugin screenshotDetectorPlugin = (IScreenshotDetectorPlugin) plugin;
                screenshotDetectorPlugin.startDetection();
            }
        }

        // Both observers are the same field instances each time, so removeObserver in onStop
        // matches what was added here.
        baseActivity = getBaseActivity();
        if (null != baseActivity) {
            // Observers are added with the activity as owner and removed explicitly in onStop(), so
            // they are active only between onStart() and onStop().
            baseActivity.keyboardVisible.observe(baseActivity, keyboardObserver);
            baseActivity.networkAvailable.observe(baseActivity, connectivityObserver);
        }
    }

    /**
     * Mirrors onStart step by step: unregisters the receiver, stops screenshot detection, and
     * removes both observers.
     */
    @Override
    public final void onStop()
    {
        super.onStop();
        final Context context = getContext();
        if (null != context) {
            // ==================================================
            //  バッテリー変化を通知するレシーバーを登録解除する
            // ====================================
            context.unregisterReceiver(batteryReceiver);
        }

        BaseActivity baseActivity = getBaseActivity();
        if (null != baseActivity) {
            IPluginBase plugin = PluginManager.getInstance().getPlugin("screenshot_detector");
            if (plugin instanceof IScreenshotDetectorPlugin) {
                IScreenshotDetectorPlugin screenshotDetectorPlugin = (IScreenshotDetectorPlugin) plugin;
                screenshotDetectorPlugin.stopDetection();
            }
        }

        baseActivity = getBaseActivity();
        if (null != baseActivity) {
            baseActivity.keyboardVisible.removeObserver(keyboardObserver);
            baseActivity.networkAvailable.removeObserver(connectivityObserver);
        }
    }

    /**
     * Removes only the listener entry whose reference points to this fragment, comparing by
     * identity.
     */
    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        Context         context     = getContext();
        BaseApplication application = null;
        if (null != context)
            context = context.getApplicationContext();
        if (context instanceof BaseApplication)
            application = (BaseApplication) context;

        if (null != application)
            application.removeLifecycleListener(this);

        ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        synchronized (manager.listeners) {
            Iterator<?> iterator = manager.listeners.iterator();
            while (iterator.hasNext()) {
                if (((WeakReference<?>) iterator.next()).get() == this)
                    iterator.remove();
            }
        }

        if (null != apiBridge)
            apiBridge.reset();

        // The chrome client is detached before destroy, and the field is nulled so later calls see
        // no WebView.
        if (null != webView) {
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Loads the config and ensures a server port before anything depends on them. It then applies
     * the user agent and autoplay settings and picks the URL to load. With overriding off and a
     * custom agent "Custom/1", the agent becomes the default string plus " Custom/1".
     */
    public final void loadStartUrl(String startUrl)
    {
        Context context = getContext();
        if (null == context)
            return;

        ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        manager.loadConfig(context);
        serverPort = manager.ensureServerPort(context);
        ContentsConfig config = manager.getConfig(context);
        WebSettings settings = webView.getSettings();
        String customUA = null;
        if (null != config)
            customUA = config.customUserAgent;
        if (null != customUA) {
            if (config.overrideUserAgent)
                settings.setUserAgentString(customUA);
            else
                settings.setUserAgentString(defaultUserAgent + " " + customUA);
        }
        // 設定を適用する
        boolean mediaPlaybackRequiresUserGesture = true;
        // Autoplay of either video or audio lifts the user-gesture requirement for all media.
        if (null != config && (config.allowAutoPlayVideo || config.allowAutoPlayAudio))
            mediaPlaybackRequiresUserGesture = false;
        settings.setMediaPlaybackRequiresUserGesture(mediaPlaybackRequiresUserGesture);

        // This local shadows the field loadUrl, which stays unchanged. A URL without a scheme is
        // treated as a path on the local server and expanded by the manager.
        String loadUrl = null;
        if (null != startUrl) {
            startUrl = resolveUrlModifiers(startUrl);
            Uri uri = Uri.parse(startUrl);
            if (null != uri) {
                if (null == uri.getScheme())
                    startUrl = manager.getServerUrl(startUrl);
                loadUrl = startUrl;
            }
        }

        String currentUrl = null;
        if (webViewCreated)
            currentUrl = webView.getUrl();

        // 読み込むURLが無い場合は現在のURLのポートを合わせる
        if (null == loadUrl && null != currentUrl) {
            Uri uri = Uri.parse(currentUrl);
            if (null != uri && Objects.equals(uri.getScheme(), "http") && Objects.equals(uri.getHost(), "localhost")
                    && uri.getPort() != serverPort) {
                uri = uri.buildUpon().encodedAuthority("localhost:" + serverPort).build();
            }
            if (null != uri) {
                loadUrl = uri.toString();
            }
        }
        // The last fallback is the server's default URL. Loading is skipped when the chosen URL
        // equals the current one, so calling this again does not reload the page.
        if (null == loadUrl) {
            loadUrl = manager.getServerUrl(null);
        }
        if (null != loadUrl && !loadUrl.equals(currentUrl)) {
            webView.loadUrl(loadUrl);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Only portrait and landscape send an "orientationchanged" event; undefined sends nothing.
        switch (newConfig.orientation) {

            case Configuration.ORIENTATION_UNDEFINED:
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                if (null != apiBridge) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("orientation", "portrait");
                    apiBridge.dispatchEvent("orientationchanged", data);
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                if (null != apiBridge) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("orientation", "landscape");
                    apiBridge.dispatchEvent("orientationchanged", data);
                }
                break;

        }
    }

    /**
     * Only ACTION_BATTERY_CHANGED produces a page event. The other registered actions are received
     * and ignored.
     */
    public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        @SuppressWarnings("deprecation")
        public final void onReceive(Context context, Intent intent)
        {
            if (null == apiBridge)
                return;

            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // 現在のバッテリー容量
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // スケール（バッテリー容量を比較できる単位）
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // 充電状態
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                boolean isPlugged = false;
                if (BatteryManager.BATTERY_PLUGGED_AC == plugged || BatteryManager.BATTERY_PLUGGED_USB == plugged || BatteryManager.BATTERY_PLUGGED_WIRELESS == plugged)
                    isPlugged = true;

                HashMap<String, Object> data = new HashMap<>();
                // The level is scaled to a percentage with integer division: level 45 on scale 50
                // gives 90. A scale of zero or less passes the raw level through.
                data.put("level", (scale > 0) ? level * 100 / scale : level);
                data.put("plugged", isPlugged);
                apiBridge.dispatchEvent("battery", data);

            } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                // HIGH -> LOW

            } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
                // LOW -> HIGH

            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                // 充電開始

            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                // 充電停止

            } else if (Intent.ACTION_POWER_USAGE_SUMMARY.equals(action)) {
                // バッテリー使用量

            }
        }
    };

    @SuppressWarnings(value = {"SpellCheckingInspection", "StringConcatenationMissingWhitespace"})
    private String resolveUrlModifiers(String urlString)
    {
        // Reads the config field directly. loadStartUrl calls loadConfig first, so it is present
        // on that path.
        ContentsConfig config = ContentsManager.InstanceHolder.INSTANCE.config;

        if (null != config) {
            // The first rule whose pattern matches the whole URL rewrites it, and later rules are
            // not tried. The target may use group references: "(.*)\.htm" with "$1.html" turns
            // "a.htm" into "a.html".
            for (ContentsConfig.UrlModifierRule rule : config.urlModifierRules) {
                Matcher matcher = rule.urlPattern.matcher(urlString);
                if (matcher.matches()) {
                    urlString = matcher.replaceAll(rule.target);
                    break;
                }
            }
        }
        return urlString;
    }

    /**
     * Replaces any earlier handler before launching. Does nothing when called before onCreate has
     * created the observer.
     */
    public final void startActivityForResult(Intent intent, OnActivityResultHandler handler)
    {
        if (null == lifeCycleObserver)
            return;
        lifeCycleObserver.activityResultHandler = handler;
        lifeCycleObserver.activityResultLauncher.launch(intent);
    }

    public interface OnActivityResultHandler
    {
        void onActivityResult(ActivityResult result);
    }

    public interface OnRequestPermissionsResultHandler
    {
        void onPermissionsResult(Map<String, Boolean> permissionsSet);
    }

    /**
     * Application lifecycle callback that sends a "foreground" event with no data once the bridge
     * exists; onTerminate sends "background" the same way.
     */
    @Override
    public final void onCreate(BaseApplication application)
    {
        if (null == apiBridge)
            return;
        apiBridge.dispatchEvent("foreground", null);
    }

    @Override
    public final void onTerminate()
    {
        if (null == apiBridge)
            return;
        apiBridge.dispatchEvent("background", null);
    }

    /**
     * Posts the refresh to the UI thread, because the manager may call this from another thread.
     * Does nothing while the fragment is detached.
     */
    @Override
    public final void onContentsChanged()
    {
        final Activity baseActivity = getActivity();
        if (null == baseActivity)
            return;
        baseActivity.runOnUiThread(new FragmentRefreshRunnable(ContentsFragment.this, 0));
    }

    /**
     * Created together with the fragment, so onStart and onStop add and remove the same instances.
     */
    public final ConnectivityObserver keyboardObserver = new ConnectivityObserver(this, 0);
    public final ConnectivityObserver connectivityObserver = new ConnectivityObserver(this, 1);

    /**
     * Returns null when the fragment is detached or its host is not a BaseActivity.
     */
    public final BaseActivity getBaseActivity()
    {
        Activity baseActivity = getActivity();
        return baseActivity instanceof BaseActivity ? (BaseActivity) baseActivity : null;
    }
}
