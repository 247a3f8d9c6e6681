/*
 * Routes bridge API requests to Firebase Cloud Messaging, with the instance's kind choosing the
 * operation. The no-argument invoke handles kinds 0, 1, 3 and 5, and any other kind returns the
 * stored messages. The options invoke handles kinds 2, 4, 6 and 7, and any other kind deletes one
 * stored message by uuid. Every path reports through the executor: code 1000 when no plugin is
 * registered, code 1 when options cannot be read, and otherwise success. Asynchronous Firebase
 * tasks finish through a ListenerAdapter wrapping a ResultCallback, and the stored-message paths
 * touch the plugin database only while holding plugin.lock.
 */
package app.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import listeners.ListenerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one operation, and the executor decides which of the two invoke
 * methods it calls.
 */
public final class FirebaseMessagingDispatcher
implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
  // selects which messaging call this instance performs
  public final int kind;

  /**
   * Every success, rejection and error for a request is sent through this executor.
   */
  public final FirebaseMessaging messaging;

  public FirebaseMessagingDispatcher(FirebaseMessaging messaging, int kind) {
    this.kind = kind;
    this.messaging = messaging;
  }

  /**
   * Reads "enable", defaulting to true when the key is absent, then sets Firebase auto-init and
   * reports success with no value.
   */
  private final void setAutoInitEnabled(String requestId, JSONObject optionsValue) {
    ApiExecutor api = this.messaging;
    // getClass() dereferences the executor, so a null messaging field fails here with
    // NullPointerException before any other work.
    api.getClass();

    boolean enabled;
    try {
      enabled = JSONUtilities.readBooleanOrDefault(
        optionsValue, "enable", Boolean.TRUE).get();
    } catch (JSONException e) {
      api.rejectWithCode(1, requestId);
      return;
    } catch (NoSuchElementException e) {
      api.rejectWithCode(1, requestId);
      return;
    }

    // The plugin is checked only after the options parse, so bad options reject with code 1 even
    // when no plugin is registered.
    if (FirebaseMessaging.getPlugin() == null) {
      api.rejectWithCode(1000, requestId);
    } else {
      com.google.firebase.messaging.FirebaseMessaging firebaseMessaging = com.google.firebase.messaging.FirebaseMessaging.getInstance();
      firebaseMessaging.setAutoInitEnabled(enabled);
      api.invokeSuccessCallback(requestId);
    }
  }

  @Override
  public final void invoke(String requestId) {
    ApiExecutor api;
    switch (this.kind) {
      // Reports the BigQuery delivery-metrics export flag as the result value.
      case 5:
        api = this.messaging;
        api.getClass();
        if (FirebaseMessaging.getPlugin() == null) {
          api.rejectWithCode(1000, requestId);
        } else {
          com.google.firebase.messaging.FirebaseMessaging firebaseMessaging = com.google.firebase.messaging.FirebaseMessaging.getInstance();
          firebaseMessaging.getClass();
          api.invokeSuccessCallback(requestId, firebaseMessaging.deliveryMetricsExportToBigQueryEnabled());
        }
        return;
      // Reports Firebase's current auto-init flag as the result value.
      case 3:
        api = this.messaging;
        api.getClass();
        if (FirebaseMessaging.getPlugin() == null) {
          api.rejectWithCode(1000, requestId);
        } else {
          com.google.firebase.messaging.FirebaseMessaging firebaseMessaging = com.google.firebase.messaging.FirebaseMessaging.getInstance();
          api.invokeSuccessCallback(requestId, firebaseMessaging.isAutoInitEnabled());
        }
        return;
      // Fetches the token asynchronously, so this method returns before the caller is answered.
      case 0:
        api = this.messaging;
        api.getClass();
        if (FirebaseMessaging.getPlugin() == null) {
          api.rejectWithCode(1000, requestId);
        } else {
          // Kind 2 answers through onGetToken of ResultCallback, which passes the token on.
          ResultCallback listener = new ResultCallback(this.messaging, requestId, 2);
          com.google.firebase.messaging.FirebaseMessaging firebaseMessaging = com.google.firebase.messaging.FirebaseMessaging.getInstance();
          firebaseMessaging.getClass();
          ListenerAdapter adapter = new ListenerAdapter(16, listener);
          firebaseMessaging.getToken().addOnCompleteListener(adapter);
        }
        return;
      // Deletes the token, and ResultCallback kind 0 answers through onResult with a plain success
      // or a mapped error.
      case 1:
        api = this.messaging;
        api.getClass();
        if (FirebaseMessaging.getPlugin() == null) {
          api.rejectWithCode(1000, requestId);
        } else {
          ResultCallback listener = new ResultCallback(this.messaging, requestId, 0);
          com.google.firebase.messaging.FirebaseMessaging firebaseMessaging = com.google.firebase.messaging.FirebaseMessaging.getInstance();
          Task<Void> task = firebaseMessaging.deleteToken();
          ListenerAdapter adapter = new ListenerAdapter(14, listener);
          task.addOnCompleteListener(adapter);
        }
        return;
    }

    // every other kind returns the stored messages
    api = this.messaging;
    api.getClass();
    FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
    if (plugin == null) {
      api.rejectWithCode(1000, requestId);
    } else {
      ArrayList<HashMap<String, Object>> retval = new ArrayList<>();
      HashMap<String, Object> events = new HashMap<>();
      // Entries are only copied while holding the lock, and the result list is built after the
      // lock is released.
      synchronized (plugin.lock) {
        if (plugin.database != null) {
          ArrayList<String> keys = plugin.database.keyStrings();
          for (String key : keys) {
            String json = plugin.database.get(key);
            // A key whose stored JSON is null, or parses to null, is skipped silently rather than
            // failing the request.
            if (json != null) {
              Object parsed = JSONUtilities.parseLiteral(json);
              if (parsed != null) {
                events.put(key, parsed);
              }
            }
          }
        }
      }

      // Entries come out in HashMap order, not storage order. For example, key "a" holding a
      // parsed message M gives the element {uuid: "a", remoteMessage: M}.
      for (Map.Entry<String, Object> event : events.entrySet()) {
        HashMap<String, Object> innerMap = new HashMap<>();
        innerMap.put("uuid", event.getKey());
        innerMap.put("remoteMessage", event.getValue());
        retval.add(innerMap);
      }

      api.invokeSuccessCallback(requestId, retval);
    }
  }

  @Override
  public final void invoke(String requestId, JSONObject optionsValue) {
    ApiExecutor api;
    String topic;
    switch (this.kind) {
      // Reads a required "topic". A missing value makes get() throw NoSuchElementException, which
      // rejects with code 1 just like malformed JSON.
      case 7:
        api = this.messaging;
        api.getClass();
        try {
          topic = JSONUtilities.readOptionalString("topic", optionsValue).get();
        } catch (JSONException e) {
          api.rejectWithCode(1, requestId);
          return;
        } catch (NoSuchElementException e) {
          api.rejectWithCode(1, requestId);
          return;
        }

        if (FirebaseMessaging.getPlugin() == null) {
          api.rejectWithCode(1000, requestId);
        } else {
          // ResultCallback kind 1 reports the unsubscribe result through onResult.
          ResultCallback listener = new ResultCallback(this.messaging, requestId, 1);
          com.google.firebase.messaging.FirebaseMessaging firebaseMessaging = com.google.firebase.messaging.FirebaseMessaging.getInstance();
          firebaseMessaging.getClass();
          Task<Void> task = firebaseMessaging.unsubscribeFromTopic(topic);
          ListenerAdapter adapter = new ListenerAdapter(17, listener);
          task.addOnCompleteListener(adapter);
        }

        return;
      case 6:
        api = this.messaging;
        api.getClass();
        try {
          topic = JSONUtilities.readOptionalString("topic", optionsValue).get();
        } catch (JSONException e) {
          api.rejectWithCode(1, requestId);
          return;
        } catch (NoSuchElementException e) {
          api.rejectWithCode(1, requestId);
          return;
        }

        if (FirebaseMessaging.getPlugin() == null) {
          api.rejectWithCode(1000, requestId);
        } else {
          // Kind 3 is not a named case in onResult, so it takes that method's fallback path, which
          // reports success or the mapped error.
          ResultCallback listener = new ResultCallback(this.messaging, requestId, 3);
          com.google.firebase.messaging.FirebaseMessaging firebaseMessaging = com.google.firebase.messaging.FirebaseMessaging.getInstance();
          firebaseMessaging.getClass();
          Task<Void> task = firebaseMessaging.subscribeToTopic(topic);
          ListenerAdapter adapter = new ListenerAdapter(15, listener);
          task.addOnCompleteListener(adapter);
        }

        return;
      // Parses "enable" exactly as setAutoInitEnabled does, but toggles BigQuery delivery-metrics
      // export instead.
      case 4:
        api = this.messaging;
        api.getClass();
        boolean enabled;
        try {
          enabled = JSONUtilities.readBooleanOrDefault(optionsValue, "enable", Boolean.TRUE).get();
        } catch (JSONException e) {
          api.rejectWithCode(1, requestId);
          return;
        } catch (NoSuchElementException e) {
          api.rejectWithCode(1, requestId);
          return;
        }

        if (FirebaseMessaging.getPlugin() == null) {
          api.rejectWithCode(1000, requestId);
        } else {
          com.google.firebase.messaging.FirebaseMessaging firebaseMessaging = com.google.firebase.messaging.FirebaseMessaging.getInstance();
          firebaseMessaging.getClass();
          firebaseMessaging.setDeliveryMetricsExportToBigQuery(enabled);
          api.invokeSuccessCallback(requestId);
        }

        return;
      case 2:
        setAutoInitEnabled(requestId, optionsValue);
        return;
    }

    // every other kind deletes the stored message with the given uuid
    api = this.messaging;
    api.getClass();
    // Unlike the topic cases, the plugin is checked before the options are read, so a missing
    // plugin yields 1000 even when the uuid is absent.
    FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
    if (plugin == null) {
      api.rejectWithCode(1000, requestId);
    } else {
      String messageId;
      try {
        messageId = JSONUtilities.readOptionalString("uuid", optionsValue).get();
      } catch (JSONException e) {
        api.rejectWithCode(1, requestId);
        return;
      } catch (NoSuchElementException e) {
        api.rejectWithCode(1, requestId);
        return;
      }

      // Deletes under the same lock the listing path uses. Success is reported whether or not a
      // database is present.
      synchronized (plugin.lock) {
        if (plugin.database != null) {
          plugin.database.delete(messageId);
        }
      }

      api.invokeSuccessCallback(requestId);
    }
  }
}
