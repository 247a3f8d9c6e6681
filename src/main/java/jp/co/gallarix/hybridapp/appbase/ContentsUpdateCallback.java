package jp.co.gallarix.hybridapp.appbase;

/**
 * Told once how an extraction started by ContentsManager.startExtraction ended.
 */
public interface ContentsUpdateCallback {
    /**
     * Success; onFailed reports the other outcome.
     */
    void onCompleted();

    void onFailed();
}
