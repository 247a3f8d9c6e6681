package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;

import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;

/**
 * @hide
 */
public final class GooglePlayDialogCancelListener implements DialogInterface.OnCancelListener {
    /**
     * The owner activity.
     */
    public final BaseActivity activity;

    /**
     * The plugin.
     */
    public final IGooglePlayServicesPlugin plugin;

    /**
     * Constructor.
     *
     * @param activity The owner activity.
     * @param plugin The plugin.
     */
    public GooglePlayDialogCancelListener(BaseActivity activity, IGooglePlayServicesPlugin plugin) {
        this.activity = activity;
        this.plugin = plugin;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The plugin is held but unused here. Cancelling the dialog only continues by installing
        // the contents.
        activity.installContents();
    }
}
