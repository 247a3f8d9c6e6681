/*
 * Writes messages from the web side to the Android log. Each registered name is bound to a
 * ConsoleCommand whose index picks a MethodName. That command calls writeLog, which reads the tag
 * and message from the JSON data, writes one log line at the chosen level, then reports success.
 * Bad input reports an error through sendError and writes nothing.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * hybdrid.console名前空間
 */
public class Console extends ApiExecutor {
    /**
     * Log levels reachable through writeLog; LOG has no level of its own and is written as
     * verbose.
     */
    public enum MethodName {
        VERBOSE, DEBUG, INFO, WARN, ERROR, LOG
    }

    public Console(@NonNull Context context) {
        super(context);

        // The indices 0 to 5 must stay in step with the switch in ConsoleCommand.invoke, which
        // maps them to VERBOSE through ERROR and sends anything else to LOG.
        registerObjectArgsMethod("verbose", new ConsoleCommand(this,0));
        registerObjectArgsMethod("debug", new ConsoleCommand(this,1));
        registerObjectArgsMethod("info", new ConsoleCommand(this,2));
        registerObjectArgsMethod("warn", new ConsoleCommand(this,3));
        registerObjectArgsMethod("error", new ConsoleCommand(this,4));
        registerObjectArgsMethod("log", new ConsoleCommand(this,5));
    }

    /**
     * Both tag and message are resolved before anything is logged, so a failure in either step
     * ends in the catch below and no partial log line is written.
     */
    public final void writeLog(@NonNull MethodName methodName, @NonNull String callbackId, @NonNull JSONObject data) {
        String tag;
        String message;

        try {
            tag = JSONUtilities.readOptionalString("tag", data).orNull();

            // An absent tag falls back to the application label from PackageManager. For example,
            // data {"message":"hi"} logs "hi" under the app's label.
            if (tag == null) {
                // no tag given: use the application label
                Context context = this.context.getApplicationContext();
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                tag = (String) packageManager.getApplicationLabel(applicationInfo);
            }

            // Unlike tag, message is read with get() rather than orNull(), so it is required; an
            // absent message ends in the NoSuchElementException branch.
            message = JSONUtilities.readOptionalString("message", data).get();

        } catch (JSONException | NoSuchElementException | PackageManager.NameNotFoundException ex) {
            // The failure is reported with a null payload, and the return skips both the logging
            // and the success callback.
            sendError(callbackId, null);
            return;
        }

        switch (methodName) {
            case VERBOSE:
                Log.v(tag, message);
                break;

            case DEBUG:
                Log.d(tag, message);
                break;

            case INFO:
                Log.i(tag, message);
                break;

            case WARN:
                Log.w(tag, message);
                break;

            case ERROR:
                Log.e(tag, message);
                break;

            case LOG:
                Log.v(tag, message);     // fallback
                break;
        }

        // Reached only after a message was written, so success always means a log line was
        // produced.
        invokeSuccessCallback(callbackId);
    }
}
