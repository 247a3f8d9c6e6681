/*
 * Handles a request to install newer web contents. It reads version, source and an optional
 * loadUrl, and rejects with code 1 on bad input or a version that is not newer than
 * ContentsManager's current one. The source is then resolved to a local file, and code 1000 is
 * sent when none exists or it is a directory. Otherwise the file goes to
 * BaseActivity.updateContents with a Contents.UpdateCallback, which carries the callbackId so the
 * result can be reported later.
 */
package jp.co.gallarix.hybridapp.appbase.api.contents;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * hybdrid.contents名前空間
 */
public final class ContentsCommand implements ApiExecutor.ObjectArgsMethod {
	
	public final Contents contents;
	
	public ContentsCommand(@NonNull Contents contents) {
		this.contents = contents;
	}

	@Override
	public final void invoke(String callbackId, JSONObject data) {
		Contents contents = this.contents;
		int version;
		String source;
		String loadUrl;
		try {
			// version and source are required through get(); loadUrl may be absent and becomes
			// null.
			version = JSONUtilities.readOptionalInt("version", data).get();
			source = JSONUtilities.readOptionalString("source", data).get();
			loadUrl = JSONUtilities.readOptionalString("loadUrl", data).orNull();
		} catch (JSONException | NoSuchElementException e) {
			contents.rejectWithCode(1, callbackId);
			return;
		}
		ContentsManager manager = ContentsManager.getInstance();
		// only newer contents are accepted
		if (manager.currentVersion >= version) {
			contents.rejectWithCode(1, callbackId);
		} else {
			// This context is later cast to BaseActivity, so the Contents executor must have been
			// built with a BaseActivity.
			Context context = contents.context;
			File file = manager.resolveLocalFile(context, source, null);
			if (file == null) {
				contents.rejectWithCode(1000, callbackId);
			} else if (file.exists() && !file.isDirectory()) {
				// A null loadUrl skips the parse check and is passed to updateContents as null.
				if (loadUrl != null && Uri.parse(loadUrl) == null) {
					contents.rejectWithCode(1, callbackId);
				} else {
					((BaseActivity) context).updateContents(file, version, loadUrl, new Contents.UpdateCallback(contents, callbackId));
				}
			} else {
				contents.rejectWithCode(1000, callbackId);
			}
		}
	}

}
