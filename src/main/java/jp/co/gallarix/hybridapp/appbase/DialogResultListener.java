package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * @hide
 */
public final class DialogResultListener implements DialogInterface.OnClickListener {
    /**
     * The result callback.
     *
     * Note that this can be JsResult or its subclass JsPromptResult.
     */
    public final JsResult result;

    /**
     * The operation to perform.
     */
    public final int mode;

    /**
     * Constructor.
     * @param result  The result callback.
     * @param mode The operation to perform.
     */
    public DialogResultListener(JsResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Modes 0 and 1 confirm and mode 2 cancels. Any other mode needs a JsPromptResult, or the
        // cast throws.
        switch (mode) {
            case 0:
                result.confirm();
                break;
            case 1:
                result.confirm();
                break;
            case 2:
                result.cancel();
                break;
            default:
                ((JsPromptResult) result).cancel();
                break;
        }
    }
}
