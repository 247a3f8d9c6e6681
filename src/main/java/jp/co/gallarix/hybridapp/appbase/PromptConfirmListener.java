/*
 * Dialog button listener that resolves a pending JavaScript prompt with the text in the input
 * field.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

/**
 * Confirms a JavaScript prompt with the entered text.
 * @hide
 */
public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final JsPromptResult result;
    public final EditText input;

    public PromptConfirmListener(JsPromptResult result, EditText input) {
        this.result = result;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The text is read at click time, so every edit made before the click is included. An
        // empty field confirms with an empty string.
        result.confirm(input.getText().toString());
    }
}
