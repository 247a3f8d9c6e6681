package notificationcall;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.Reference;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.LocationPermissionCallback;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;

import org.json.JSONObject;

import callbacksupport.PermissionsResultHandler;

/**
 * One instance per registered name; index selects the operation and must match the numbers used
 * in Notification's constructor: 0 showNotificationSettings, 1 requestAuthorization,
 * 2 getNotificationStatus.
 */
public final class NotificationCall implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final Notification notification;
    public final int index;

    public NotificationCall(final Notification notification, final int index) {
        this.notification = notification;
        this.index = index;
    }

    @Override
    public void invoke(final String callbackId) {
        switch (index) {
        case 0: // open the notification settings of this application
            {
                Context context = notification.context;
                Intent intent;
                // From API 26 the app's own notification screen can be opened; before that, only
                // the general app details screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                } else {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + context.getPackageName()));
                }
                context.startActivity(intent);
                notification.invokeSuccessCallback(callbackId);
            }
            break;
        // Index 2, and any index other than 0, answers the status.
        default: // the notification status
            notification.invokeSuccessCallback(callbackId, getNotificationStatus());
            break;
        }
    }

    /**
     * requestAuthorization: asks for POST_NOTIFICATIONS when it can be asked for (status 4). Status
     * 0 succeeds at once, any other status rejects with 1000. No argument is read.
     */
    @Override
    public void invoke(final String callbackId, final JSONObject params) {
        // The status is worked out afresh here, so it reflects the state at this call.
        int status = getNotificationStatus();
        if (4 == status) {
            Reference bridgeReference = notification.bridgeRef;
            // Without a live bridge the call ends here and is never answered.
            if (null == bridgeReference) {
                return;
            }
            ApiBridge bridge = (ApiBridge) bridgeReference.get();
            if (null == bridge) {
                return;
            }
            // The answer comes later through LocationPermissionCallback, the callback geolocation
            // uses, carrying this call's callbackId.
            bridge.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    new PermissionsResultHandler(5, new LocationPermissionCallback(notification,
                            Manifest.permission.POST_NOTIFICATIONS, callbackId, 0)));
        } else if (0 == status) {
            notification.invokeSuccessCallback(callbackId);
        } else {
            notification.rejectWithCode(1000, callbackId);
        }
    }

    /**
     * Status codes as Geolocation's: 0 notifications are shown, 1 refused (the user may be asked
     * again with a rationale, or has turned them off in settings), 4 POST_NOTIFICATIONS can be
     * requested, 5 POST_NOTIFICATIONS is not declared (API 33 and up).
     */
    public int getNotificationStatus() {
        Context context = notification.context;
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return 0;
        }
        // Below API 33 there is no runtime permission, so disabled notifications always give 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String permission = Manifest.permission.POST_NOTIFICATIONS;
            // Requesting a permission the manifest does not declare is denied without a dialog, so
            // this is checked first.
            if (!notification.hasRequestedPermission(permission)) {
                return 5;
            }
            // If the permission is granted but notifications are still disabled (turned off in
            // settings), this falls through to 1.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, permission)) {
                // Assumes the context is an Activity, as Geolocation does.
                return ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission) ? 1 : 4;
            }
        }
        return 1;
    }
}
