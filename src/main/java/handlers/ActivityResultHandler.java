package handlers;

import androidx.activity.result.ActivityResult;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Activity result handler of an executor's startActivityForResult: hands the result's Intent
 * (null when there is none) to the callback, then ends it.
 */
public final class ActivityResultHandler implements ContentsFragment.OnActivityResultHandler {

    public final ApiExecutor.ActivityResultCallback callback;

    public ActivityResultHandler(int kind, ApiExecutor.ActivityResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // onResult always comes before onEnd, and both run for every result, including one whose
        // data is null.
        this.callback.onResult(result.getData());
        this.callback.onEnd();
    }
}
