package jp.co.gallarix.hybridapp.appbase.api;

/**
 * Receives the value that the page's success function returns for a callback script; the value
 * is not used.
 */
public final class ScriptResultCallback implements ApiExecutor.CallbackResult<String> {
    /**
     * The value is ignored, so a page that returns nothing changes nothing here.
     */
    @Override
    public final void onReceiveValue(String value) {
    }
}
