package listeners;

import app.firebase.messaging.ResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Hands a finished messaging Task to the request's ResultCallback. Kind 16 is the token request,
 * whose result is the token; the other kinds (14 delete token, 15 subscribe, 17 unsubscribe) only
 * report the error, null on success.
 */
public final class ListenerAdapter implements OnCompleteListener {
  public final int kind;

  public final ResultCallback callback;

  public ListenerAdapter(int kind, ResultCallback callback) {
    this.kind = kind;
    this.callback = callback;
  }

  @Override
  public final void onComplete(Task task) {
    Exception error = task.getException();
    // Only kind 16 carries a result; every other kind ends in onResult.
    switch (this.kind) {
      case 16:
        // Task.getResult throws on a failed task, so it is read only when getException is null.
        this.callback.onGetToken(error == null ? (String) task.getResult() : null, error);
        return;
    }

    this.callback.onResult(error);
  }
}
