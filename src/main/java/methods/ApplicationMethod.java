/*
 * Runs the no-argument hybdrid.application calls against the Activity that the Application
 * executor holds as its context. Index 0 answers and then ends the task. Any other index opens
 * this app's system settings page and answers after starting it.
 */
package methods;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.application.Application;

/**
 * hybdrid.application: index 0 terminate, any other index openApplicationSettings.
 */
public final class ApplicationMethod implements ApiExecutor.NoArgMethod {
    public final Application application;
    public final int index;

    public ApplicationMethod(@NonNull Application application, int index) {
        this.index = index;
        this.application = application;
    }

    @Override
    public final void invoke(@NonNull String callbackId) {
        Activity activity = (Activity) this.application.context;
        switch (this.index) {
            case 0:
                // Answered first, since finishing the task takes the page away.
                this.application.invokeSuccessCallback(callbackId);
                // Posted to the UI thread so that the task is finished there rather than on the
                // calling thread.
                activity.runOnUiThread(activity::finishAndRemoveTask);
                break;
            default:
                // The "package:" URI followed by this app's own package name scopes the details
                // screen to this app.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                this.application.invokeSuccessCallback(callbackId);
                break;
        }
    }
}
