package jp.co.gallarix.hybridapp.appbase.api.device;

import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

/**
 * Deferred UI-thread work that replies with an empty success. Mode 0 sets window attributes
 * through a Device executor. Any other mode sets WebView text zoom through a WebView executor, so
 * value must be an Integer there.
 */
public final class DeviceDeferredTask implements Runnable {

	public final ApiExecutor executor;
	public final Object target;
	public final Object value;
	public final String callbackId;
	public final int mode;

	public DeviceDeferredTask(@NonNull ApiExecutor apiExecutor, @NonNull Object target,
			@NonNull Object oValue, @NonNull String callbackId, int mode) {
		this.mode = mode;
		this.executor = apiExecutor;
		this.target = target;
		this.value = oValue;
		this.callbackId = callbackId;
	}

	@UiThread
	@Override
	public final void run() {
		String callbackId;
		Object oValue;
		Object[] objArr;
		switch (this.mode) {
		case 0:
		{
			Device apiExecutor = (Device) this.executor;
			Object target = this.target;
			oValue = this.value;
			((Window) target).setAttributes((WindowManager.LayoutParams) oValue);
			callbackId = this.callbackId;
			objArr = new Object[0];
			apiExecutor.invokeSuccessCallback(callbackId, objArr);
			return;
		}
		// The executor must really be the WebView API executor and target an
		// android.webkit.WebView, or the casts throw.
		default:
		{
			WebView apiExecutor = (WebView) this.executor;
			Object target = this.target;
			oValue = this.value;
			((android.webkit.WebView) target).getSettings().setTextZoom(
					(int) oValue);
			callbackId = this.callbackId;
			objArr = new Object[0];
			apiExecutor.invokeSuccessCallback(callbackId, objArr);
			return;
		}
		}
	}
}
