package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

/**
 * Receives the end of the security provider update (the activity).
 */
public interface SecurityProviderUpdateListener {
    /**
     * Takes no arguments, so success and failure look the same here.
     */
    void onSecurityProviderUpdated();
}
