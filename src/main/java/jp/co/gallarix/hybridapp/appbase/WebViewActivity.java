package jp.co.gallarix.hybridapp.appbase;

/**
 * The activity that internal and launcher-API pages open in (action.VIEW_INTERNAL,
 * action.VIEW_LAUNCHER); it behaves as BaseActivity.
 */
public class WebViewActivity extends BaseActivity {
}
