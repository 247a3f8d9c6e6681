/*
 * Forwards the completion of a Firebase task to the executor for the one request it was created
 * for. onResult handles completions that carry no value, and onGetToken passes the fetched token
 * along. In both methods a null error means success, and any other error is converted with
 * FirebaseMessaging.toApiError and sent as an error.
 */
package app.firebase.messaging;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

public final class ResultCallback
implements FirebaseMessagingPlugin.OnCompleteListener, FirebaseMessagingPlugin.OnGetTokenListener {
  /**
   * The dispatcher passes 0, 1 or 3 for onResult completions and 2 for the token fetch. onResult
   * behaves the same for every kind.
   */
  public final int kind;

  public final FirebaseMessaging messaging;

  /**
   * This request id ties the later asynchronous answer back to the call that started it.
   */
  public final String requestId;

  public ResultCallback(FirebaseMessaging messaging, String requestId, int kind) {
    this.kind = kind;
    this.messaging = messaging;
    this.requestId = requestId;
  }

  @Override
  public final void onResult(Exception err) {
    ApiExecutor retval;
    switch (this.kind) {
      case 1:
        retval = this.messaging;
        retval.getClass();
        {
          if (err == null) {
            retval.invokeSuccessCallback(this.requestId);
          } else {
            retval.sendError(this.requestId, FirebaseMessaging.toApiError(err));
          }
        }
        return;
      case 0:
        retval = this.messaging;
        retval.getClass();
        {
          if (err == null) {
            retval.invokeSuccessCallback(this.requestId);
          } else {
            retval.sendError(this.requestId, FirebaseMessaging.toApiError(err));
          }
        }
        return;
    }

    retval = this.messaging;
    retval.getClass();
    {
      if (err == null) {
        retval.invokeSuccessCallback(this.requestId);
      } else {
        retval.sendError(this.requestId, FirebaseMessaging.toApiError(err));
      }
    }
  }

  /**
   * Completion of the token request (kind 2): a null error sends success with the token.
   */
  @Override
  public final void onGetToken(String token, Exception err) {
    ApiExecutor retval = this.messaging;
    if (err == null) {
      retval.invokeSuccessCallback(this.requestId, token);
    } else {
      retval.sendError(this.requestId, FirebaseMessaging.toApiError(err));
    }
  }
}
