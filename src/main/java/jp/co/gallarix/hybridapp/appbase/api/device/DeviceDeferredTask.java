/*
 * Applies one deferred change on the UI thread and then reports success to the caller. Mode 0
 * treats the executor as Device and sets the window's layout params; resetScreenBrightnessLevel
 * uses it this way. Any other mode treats the executor as the WebView API and sets the android
 * WebView's text zoom. The fields are typed Object, so the caller must pass types that match the
 * mode, or run fails on a cast.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

public final class DeviceDeferredTask implements Runnable {

	public final ApiExecutor executor;
	public final Object target;
	public final Object value;
	public final String callbackId;
	public final int mode;

	public DeviceDeferredTask(@NonNull ApiExecutor executor, @NonNull Object target,
			@NonNull Object value, @NonNull String callbackId, int mode) {
		this.mode = mode;
		this.executor = executor;
		this.target = target;
		this.value = value;
		this.callbackId = callbackId;
	}

	/**
	 * Window and WebView settings are changed here, so callers post this through runOnUiThread.
	 */
	@UiThread
	@Override
	public final void run() {
		switch (this.mode) {
		case 0:
		{
			Device device = (Device) this.executor;
			((Window) this.target).setAttributes((WindowManager.LayoutParams) this.value);
			device.invokeSuccessCallback(this.callbackId);
			return;
		}
		default:
		{
			WebView webViewApi = (WebView) this.executor;
			((android.webkit.WebView) this.target).getSettings().setTextZoom(
					(int) this.value);
			webViewApi.invokeSuccessCallback(this.callbackId);
			return;
		}
		}
	}
}
