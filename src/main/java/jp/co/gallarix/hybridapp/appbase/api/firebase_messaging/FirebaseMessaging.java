/*
 * Connects Firebase Cloud Messaging to JavaScript in two directions. Ten calls are registered,
 * each handled by a FirebaseMessagingDispatcher. Plugin callbacks for a new token, a received
 * message and deleted messages are relayed as bridge events. The constructor adds this instance to
 * the three listener lists of the "firebase_messaging" plugin when that plugin is installed, and
 * shutdown removes it from the same three lists, so the two must stay paired. Events are dropped
 * without error when the bridge reference or the bridge itself is gone.
 */
package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

import android.content.Context;

import java.lang.ref.Reference;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import app.firebase.messaging.FirebaseMessagingDispatcher;

/**
 * プッシュ通知サービス FCM へアクセスするためのクラスです。
 */
public class FirebaseMessaging extends ApiExecutor implements
    FirebaseMessagingPlugin.OnNewTokenListener,
    FirebaseMessagingPlugin.OnMessageReceivedListener,
    FirebaseMessagingPlugin.OnDeletedMessagesListener {

  /**
   * コンストラクタ。
   *
   * @param context   Context インスタンス。
   */
  public FirebaseMessaging(Context context) {
    super(context);
    // The index passed to FirebaseMessagingDispatcher selects the operation there, so each name must
    // keep its number.
    registerNoArgMethod("getFcmToken", new FirebaseMessagingDispatcher(this, 0));
    registerNoArgMethod("deleteToken", new FirebaseMessagingDispatcher(this, 1));
    // Calls that take JS arguments are registered as object-argument methods; the rest are
    // no-argument methods.
    registerObjectArgsMethod("setAutoInitEnabled", new FirebaseMessagingDispatcher(this, 2));
    registerNoArgMethod("isAutoInitEnabled", new FirebaseMessagingDispatcher(this, 3));
    registerObjectArgsMethod(
        "setDeliveryMetricsExportToBigQuery", new FirebaseMessagingDispatcher(this, 4));
    registerNoArgMethod(
        "deliveryMetricsExportToBigQueryEnabled", new FirebaseMessagingDispatcher(this, 5));
    registerObjectArgsMethod("subscribeToTopic", new FirebaseMessagingDispatcher(this, 6));
    registerObjectArgsMethod("unsubscribeFromTopic", new FirebaseMessagingDispatcher(this, 7));
    registerNoArgMethod("getMessages", new FirebaseMessagingDispatcher(this, 8));
    registerObjectArgsMethod("deleteMessage", new FirebaseMessagingDispatcher(this, 9));

    // When the plugin is not installed, no listeners are added and no events are ever dispatched
    // from this instance.
    FirebaseMessagingPlugin plugin = getPlugin();
    if (null != plugin) {
      plugin.newTokenListeners.add(this);
      plugin.messageListeners.add(this);
      plugin.deletedMessagesListeners.add(this);
    }
  }

  // Exception → ApiError 変換
  public static ApiError toApiError(Exception exception) {
    // Every exception maps to the same code 1001, with the exception's message; a null exception
    // gives a null message.
    return new ApiError(1001, null != exception ? exception.getMessage() : null);
  }

  // プラグイン取得
  public static FirebaseMessagingPlugin getPlugin() {
    IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
    // instanceof also rejects a null lookup result, so callers only need to check for null.
    if (plugin instanceof FirebaseMessagingPlugin) {
      return (FirebaseMessagingPlugin)plugin;
    } else {
      return null;
    }
  }

  @Override
  public final void onNewToken(String token) {
    HashMap args = new HashMap();
    args.put("token", token);
    // bridgeRef is a Reference whose target can be cleared, so both the reference and its get()
    // result are checked before dispatching.
    Reference bridgeReference = this.bridgeRef;
    if (null != bridgeReference) {
      ApiBridge bridge = (ApiBridge)bridgeReference.get();
      if (null != bridge) {
        bridge.dispatchEvent("firebase_messaging_new_token", args);
      }
    }
  }

  @Override
  public final void onMessageReceived(String uuid, HashMap message) {
    HashMap args = new HashMap();
    args.put("uuid", uuid);
    // The message map is forwarded as-is under "remoteMessage", paired with its uuid.
    args.put("remoteMessage", message);
    Reference bridgeReference = this.bridgeRef;
    if (null != bridgeReference) {
      ApiBridge bridge = (ApiBridge)bridgeReference.get();
      if (null != bridge) {
        bridge.dispatchEvent("firebase_messaging_message_received", args);
      }
    }
  }

  @Override
  public final void onDeletedMessages() {
    Reference bridgeReference = this.bridgeRef;
    if (null != bridgeReference) {
      ApiBridge bridge = (ApiBridge)bridgeReference.get();
      if (null != bridge) {
        // This event carries no payload.
        bridge.dispatchEvent("firebase_messaging_deleted_messages", null);
      }
    }
  }

  @Override
  public final void shutdown() {
    // The plugin is looked up again rather than kept from construction; if it is absent now,
    // nothing is removed.
    FirebaseMessagingPlugin plugin = getPlugin();
    if (null != plugin) {
      plugin.newTokenListeners.remove(this);
      plugin.messageListeners.remove(this);
      plugin.deletedMessagesListeners.remove(this);
    }
  }

}
