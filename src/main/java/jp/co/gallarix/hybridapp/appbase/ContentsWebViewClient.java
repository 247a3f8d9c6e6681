/*
 * Decides, for a URL a WebView is about to load, whether the app handles it natively or lets
 * WebView load it. mailto: links become an ACTION_SEND email intent and tel: links a view intent.
 * Other URLs are scanned for control query parameters named _native_..., which are removed from
 * the URL and then choose one action: open externally, open in a new WebViewActivity, open in
 * Custom Tabs, close the current activity with a result, or reload the contents fragment with a
 * new URL. Activities start through apiBridge, and context must be a BaseActivity for the
 * internal, close and load-url paths.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

abstract class ContentsWebViewClient extends WebViewClient {

    /**
     * Pattern to use to parse the query parameters.
     */
    public static final Pattern QUERY_PATTERN = Pattern.compile("([^?=&]+)(=([^&]*))?");

    /**
     * 電話発信のURLスキーム
     */
    public static final String[] TEL_SCHEMES = {"tel"};

    /**
     * Cast to BaseActivity by the internal, close and load-url paths of handleUri.
     */
    public final Context context;
    public final ApiBridge apiBridge;

    public ContentsWebViewClient(final Context context, final ApiBridge apiBridge) {
        this.context = context;
        this.apiBridge = apiBridge;
    }

    /**
     * URI uri をアプリで開けるか判定し、アプリを起動・処理を行う。
     *
     * @param uri WebView からロードされた URI
     * @return WebView 側でロード処理を行うなら false、アプリで処理を行うなら true
     */
    public final boolean handleUri(final Uri uri) {
        if(MailTo.isMailTo(uri.toString())) {
            final MailTo mailto = MailTo.parse(uri.toString());
            // To and Cc may hold several comma-separated addresses; each is split because
            // EXTRA_EMAIL and EXTRA_CC take String arrays.
            final String to = mailto.getTo();
            final String cc = mailto.getCc();
            final String subject = mailto.getSubject();
            final String body = mailto.getBody();

            final Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            if(null != to) {
                email.putExtra(Intent.EXTRA_EMAIL, to.split(","));
            }
            if(null != cc) {
                email.putExtra(Intent.EXTRA_CC, cc.split(","));
            }
            if(null != subject) {
                email.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if(null != body) {
                email.putExtra(Intent.EXTRA_TEXT, body);
            }

            // false on failure lets WebView try to load the mailto URL itself.
            try {
                apiBridge.fragment.startActivity(email);
                return true;
            } catch(final ActivityNotFoundException e) {
                return false;
            }
        }

        final String scheme = uri.getScheme();

        // 電話発信SCHEMEならば、ACTION_VIEWのインテントで通話アプリを起動
        for(final String telScheme : TEL_SCHEMES) {
            if(telScheme.equalsIgnoreCase(scheme)) {
                final Intent dial = new Intent(Intent.ACTION_VIEW, uri);
                // If no app handles the dial intent the loop goes on, and the URL falls through to
                // the query processing below rather than returning.
                try {
                    apiBridge.fragment.startActivity(dial);
                    return true;
                } catch(final ActivityNotFoundException e) {

                }
            }
        }

        // コンテンツ設定ファイルに従った処理
        Uri newUrl = null;
        boolean nativeOpenExternal = false;
        boolean nativeOpenInternal = false;
        boolean nativeOpenEmbedded = false;
        boolean nativeClose = false;

        // The rebuilt URI starts with no query and only non-control parameters are put back, so
        // "/p?a=1&_native_close&b=2" becomes "/p?a=1&b=2" with nativeClose set.
        Uri.Builder builder = uri.buildUpon();
        builder = builder.clearQuery();

        final String encodedQuery = uri.getEncodedQuery();
        if(encodedQuery != null) {
            final Matcher matcher = QUERY_PATTERN.matcher(encodedQuery);
            final ArrayList<String> parameters = new ArrayList<>();
            while(matcher.find()) {
                // groupCount is the number of groups in the pattern, 3 here, not how many matched,
                // so the three-group branch is taken for every match.
                final int count = matcher.groupCount();
                if(1 == count || 3 == count) {
                    final String key = matcher.group(1);
                    String value = null;
                    if(3 == count) {
                        value = Uri.decode(matcher.group(3));
                    }
                    // Keys compare case-insensitively; a repeated key keeps its flag set, and
                    // _native_load_url keeps the last occurrence that has a value.
                    if("_native_open_external".equalsIgnoreCase(key)) {
                        nativeOpenExternal = true;
                    } else if("_native_open_internal".equalsIgnoreCase(key)) {
                        nativeOpenInternal = true;
                    } else if("_native_open_embedded".equalsIgnoreCase(key)) {
                        nativeOpenEmbedded = true;
                    } else if("_native_close".equalsIgnoreCase(key)) {
                        nativeClose = true;
                    } else if("_native_load_url".equalsIgnoreCase(key)) {
                        if(value != null) {
                            newUrl = Uri.parse(value);
                        }
                    } else if("_native_fullscreen".equalsIgnoreCase(key) || "_native_safari_reader".equalsIgnoreCase(key) || "_native_safari_bar_collapsing".equalsIgnoreCase(key)) {
                        // 未サポート
                    } else {
                        // _native判定以外を追加
                        parameters.add(matcher.group(0));
                    }
                }
            }

            // If every parameter was a control key the result has no query at all.
            if(!parameters.isEmpty()) {
                builder = builder.encodedQuery(TextUtils.join("&", parameters));
            }
        }
        final Uri processedUri = builder.build();

        // uriがローカルサーバー(localhost)のURLかを調べる
        final ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        final String processedUrlString = processedUri.toString();
        boolean isServerUrl = false;
        if(processedUrlString != null) {
            final Uri parsedUri = Uri.parse(processedUrlString);
            isServerUrl = manager.port == parsedUri.getPort()
                    && "http".equalsIgnoreCase(parsedUri.getScheme())
                    && "localhost".equalsIgnoreCase(parsedUri.getHost());
        }

        // For local-server URLs the external open is skipped and the flags below are checked
        // instead.
        if(nativeOpenExternal && !isServerUrl) {
            // 外部ブラウザで開く(アプリから外にエクスポートする)
            final Intent intent = new Intent(Intent.ACTION_VIEW, processedUri);
            try {
                apiBridge.fragment.startActivity(intent);
                return true;
            } catch(final ActivityNotFoundException e) {
                return false;
            }
        }

        // The remaining actions form one else-if chain in this order, so internal wins over
        // embedded, close and load-url when several flags are present.
        if(nativeOpenInternal) {
            final BaseActivity activity = (BaseActivity) context;
            final BaseActivity.LaunchMode mode = activity.launchMode;
            // In an activity already in INTERNAL mode nothing starts, the rest of the chain is
            // skipped, and handleUri returns false so WebView loads the URL itself.
            if(BaseActivity.LaunchMode.INTERNAL != mode) {
                final Intent intent = new Intent(context, WebViewActivity.class);
                intent.setAction("action.VIEW_INTERNAL");
                intent.setData(processedUri);
                // Request code 0 marks the internal activity for NativeOpenResultHandler; the
                // Custom Tabs branch uses 1.
                int requestCode = 0;
                try {
                    apiBridge.startActivityForResult(intent, new NativeOpenResultHandler(ContentsWebViewClient.this, requestCode));
                    return true;
                } catch(final ActivityNotFoundException e) {
                    // return (false) で WebView への load を継続する
                    return false;
                }
            }
        } else if(nativeOpenEmbedded && !isServerUrl) {
            // Custom Tabs で開く
            final Intent customTabsIntent = new CustomTabsIntent.Builder().build().intent;
            customTabsIntent.setData(processedUri);
            int requestCode = 1;
            try {
                apiBridge.startActivityForResult(customTabsIntent, new NativeOpenResultHandler(ContentsWebViewClient.this, requestCode));
                return true;
            } catch(final ActivityNotFoundException e) {
                return false;
            }
        } else if(nativeClose) {
            final BaseActivity activity = (BaseActivity) context;
            final BaseActivity.LaunchMode mode = activity.launchMode;
            // Only INTERNAL or LAUNCHER_API activities close; in any other mode the method ends
            // with false and WebView loads the URL.
            if(BaseActivity.LaunchMode.INTERNAL == mode || BaseActivity.LaunchMode.LAUNCHER_API == mode) {
                // 終了処理
                final Intent intent = new Intent();
                final String urlString = processedUri.toString();

                // サーバーのベースURLで始まる場合はスキームとオーソリティを取り除く
                boolean corrected = false;
                final String serverBaseUrl = manager.getServerBaseUrl();
                if(serverBaseUrl != null) {
                    if(urlString.startsWith(serverBaseUrl)) {
                        builder = processedUri.buildUpon();
                        builder = builder.scheme(null);
                        builder = builder.authority(null);
                        corrected = true;
                    }
                }
                if(!corrected) {
                    builder = processedUri.buildUpon();
                }

                intent.setData(builder.build());
                // The result is set before finish so the caller receives RESULT_OK with this URL.
                activity.setResult(Activity.RESULT_OK, intent);

                activity.finish();
                return true;
            }
        } else if(newUrl != null) {
            // _native_load_urlだった場合にURLを切り替える
            final BaseActivity activity = (BaseActivity) context;
            final String newUrlString = newUrl.toString();
            final ContentsFragment fragment = activity.contentsFragment;
            // true is returned even when the fragment is missing or its WebView is not created
            // yet, so the original URL is not loaded in that case.
            if(fragment != null && fragment.webViewCreated) {
                fragment.loadUrl = newUrlString;
                Activity act = fragment.getActivity();
                // A fragment without an activity gets only its loadUrl updated; no refresh is run.
                if(act != null) {
                    act.runOnUiThread(new FragmentRefreshRunnable(fragment, 1));
                }
            }
            return true;
        }

        return false;
    }
}
