package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

/**
 * Marks a receiver of the security provider update (the activity).
 */
public interface SecurityProviderUpdateListener {
}
