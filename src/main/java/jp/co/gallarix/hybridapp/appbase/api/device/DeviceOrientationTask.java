/*
 * Carries a window change to the UI thread and reports the result through the Device callback. The
 * constructor used sets the mode. Mode 0 holds an Activity, an orientation constant and the
 * orientation string; it sets the requested orientation and returns the string. Mode 1 holds a
 * Window, its layout params and a brightness level; it applies the params and returns the level.
 * The fields are shared Object slots, and their meaning depends on the mode.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

public final class DeviceOrientationTask implements Runnable {

	public final Device device;
	public final Object target;
	public final Object extra;
	public final String callbackId;
	/**
	 * In mode 0 this is an ActivityInfo orientation constant; in mode 1 it is the clamped
	 * brightness level from 1 to 100.
	 */
	public final int intValue;
	public final int mode;

	public DeviceOrientationTask(@NonNull Device device,
			@NonNull Activity activity, int requestedOrientation,
			@NonNull String callbackId, @NonNull String orientation) {
		this.mode = 0;
		this.device = device;
		this.target = activity;
		this.intValue = requestedOrientation;
		this.callbackId = callbackId;
		this.extra = orientation;
	}

	/**
	 * Mode 1: target is the window and extra is the params. The level argument is the value returned
	 * on success.
	 */
	public DeviceOrientationTask(@NonNull Device device,
			@NonNull Window window, @NonNull WindowManager.LayoutParams params,
			@NonNull String callbackId, int level) {
		this.mode = 1;
		this.device = device;
		this.target = window;
		this.extra = params;
		this.callbackId = callbackId;
		this.intValue = level;
	}

	@Override
	public final void run() {
		switch (this.mode) {
		case 0:
			Activity activity = (Activity) this.target;
			String orientation = (String) this.extra;
			activity.setRequestedOrientation(this.intValue);
			// The caller gets back the string it requested, not the constant that was applied.
			this.device.invokeSuccessCallback(this.callbackId, orientation);
			return;
		default:
			Window window = (Window) this.target;
			WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.extra;
			// Changing the window belongs on the UI thread, which is why DeviceMethod posts this
			// task through runOnUiThread rather than running it directly.
			window.setAttributes(layoutParams);
			this.device.invokeSuccessCallback(this.callbackId, this.intValue);
			return;
		}
	}
}
