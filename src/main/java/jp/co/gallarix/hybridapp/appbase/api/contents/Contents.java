/*
 * Executor for the page's contents namespace. Its constructor registers one object-args method,
 * update, handled by ContentsCommand. UpdateCallback turns the extraction outcome into a success
 * or a 1001 rejection under the saved callback id.
 */
package jp.co.gallarix.hybridapp.appbase.api.contents;

import android.content.Context;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.ContentsUpdateCallback;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * hybdrid.contents名前空間
 */
public final class Contents extends ApiExecutor {

	public Contents(@NonNull Context context) {
		super(context);
		registerObjectArgsMethod("update", new ContentsCommand(this));
	}

	/**
	 * Answers the page's update call: failure rejects with 1001, completion succeeds.
	 */
	public static final class UpdateCallback implements ContentsUpdateCallback {
		public final Contents contents;
		/**
		 * This is the id of the page call that started the update, and either outcome answers
		 * under it.
		 */
		public final String callbackId;

		public UpdateCallback(Contents contents, String callbackId) {
			this.contents = contents;
			this.callbackId = callbackId;
		}

		@Override
		public final void onCompleted() {
			contents.invokeSuccessCallback(callbackId);
		}

		@Override
		public final void onFailed() {
			contents.rejectWithCode(1001, callbackId);
		}
	}
}
