package app.firebase.messaging;

import H0.f_2;

import I.h;
import I.p_2;

import R0.i_2;
import R0.j_2;
import R0.q_2;
import R0.r_2;

import S0.g_2;

import V0.m_2;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import listeners.ListenerAdapter;

import n1.o_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance performs one call chosen by kind. No-arg kinds are 0, 1, 3 and 5, and any other
 * kind returns the stored messages. Object-arg kinds are 2, 4, 6 and 7, and any other kind deletes
 * a stored message by uuid. A missing plugin is rejected with code 1000, and unreadable options
 * with code 1.
 */
public final class FirebaseMessagingDispatcher
implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
  // selects which messaging call this instance performs
  public final int kind;

  public final FirebaseMessaging messaging;

  public FirebaseMessagingDispatcher(FirebaseMessaging messaging, int kind) {
    this.kind = kind;
    this.messaging = messaging;
  }

  /**
   * Reads "enable", defaulting to true when absent. A read failure rejects with code 1 before the
   * plugin is checked.
   */
  private final void setAutoInitEnabled(String requestId, JSONObject optionsValue) {
    ApiExecutor api = this.messaging;
    api.getClass();

    boolean enabled;
    try {
      enabled = (Boolean) JSONUtilities.readBooleanOrDefault(
        optionsValue, "enable", Boolean.TRUE).get();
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
      com.google.firebase.messaging.FirebaseMessaging pigeon = com.google.firebase.messaging.FirebaseMessaging.c();
      p_2 store = pigeon.e;
      // All of these steps run under store's lock, so the preference, the j() call and store.d
      // change together.
      synchronized (store) {
        store.d();
        if (((h)store.c) != null) {
          d1.b_2 reg = (d1.b_2) store.b;
          h fragment = (h) store.c;
          ((m_2) reg).b(fragment);
          // store.c is handed to reg.b once and then cleared, so later calls skip this branch.
          store.c = null;
        }
        g_2 fba = ((com.google.firebase.messaging.FirebaseMessaging)store.e).a;
        fba.a();
        SharedPreferences.Editor editor = fba.a
          .getSharedPreferences("com.google.firebase.messaging", 0).edit();
        // Persisted as "auto_init" in the "com.google.firebase.messaging" preferences. apply()
        // writes asynchronously.
        editor.putBoolean("auto_init", ((Boolean)enabled).booleanValue());
        editor.apply();
        // Only enabling calls j(). Disabling just records the flag.
        if (((Boolean)enabled).booleanValue()) {
          ((com.google.firebase.messaging.FirebaseMessaging)store.e).j();
        }

        // The in-memory flag is set after the preference write, still inside the lock.
        store.d = enabled;
      }
      
      api.invokeSuccessCallback(requestId);
    }
  }

  @Override
  public final void invoke(String requestId) {
    ApiExecutor api;
    switch (this.kind) {
      case 5:
        api = this.messaging;
        api.getClass();
        if (FirebaseMessaging.getPlugin() == null) {
          api.rejectWithCode(1000, requestId);
        } else {
          com.google.firebase.messaging.FirebaseMessaging pigeon = com.google.firebase.messaging.FirebaseMessaging.c();
          pigeon.getClass();
          api.invokeSuccessCallback(requestId, f_2.g());
        }
        return;
      case 3:
        api = this.messaging;
        api.getClass();
        if (FirebaseMessaging.getPlugin() == null) {
          api.rejectWithCode(1000, requestId);
        } else {
          com.google.firebase.messaging.FirebaseMessaging pigeon = com.google.firebase.messaging.FirebaseMessaging.c();
          api.invokeSuccessCallback(requestId, pigeon.e.e());
        }
        return;
      case 0:
        api = this.messaging;
        api.getClass();
        if (FirebaseMessaging.getPlugin() == null) {
          api.rejectWithCode(1000, requestId);
        } else {
          // Kind 2 has no case of its own in ResultCallback and takes its default branch.
          ResultCallback listener = new ResultCallback(this.messaging, requestId, 2);
          com.google.firebase.messaging.FirebaseMessaging pigeon = com.google.firebase.messaging.FirebaseMessaging.c();
          pigeon.getClass();
          i_2 source = new i_2();
          n1.p_2 work = new n1.p_2(pigeon, source, 0);
          pigeon.f.execute(work);
          ListenerAdapter adapter = new ListenerAdapter(16, listener);
          source.a.a(adapter);
        }
        return;
      case 1:
        api = this.messaging;
        api.getClass();
        if (FirebaseMessaging.getPlugin() == null) {
          api.rejectWithCode(1000, requestId);
        } else {
          ResultCallback listener = new ResultCallback(this.messaging, requestId, 0);
          com.google.firebase.messaging.FirebaseMessaging pigeon = com.google.firebase.messaging.FirebaseMessaging.c();
          r_2 task;
          // When f() returns null, no executor is started and the listener attaches to
          // S0.b_2.m(null).
          if (pigeon.f() == null) {
            task = S0.b_2.m(null);
          } else {
            i_2 source = new i_2();
            // The work runs on a single-thread executor created for this call.
            ExecutorService svc 
                = Executors.newSingleThreadExecutor(new E0.a_2("Firebase-Messaging-Network-Io"));
            n1.p_2 runnabke = new n1.p_2(pigeon, source, 1);
            svc.execute(runnabke);
            task = source.a;
          }
          ListenerAdapter adapter = new ListenerAdapter(14, listener);
          task.a(adapter);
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
      // Entries are copied under plugin.lock, and the result list is built and sent after the lock
      // is released.
      ArrayList<HashMap<String, Object>> retval = new ArrayList<>();
      HashMap<String, Object> events = new HashMap<>();
      synchronized (plugin.lock) {
        if (plugin.database != null) {
          ArrayList<String> keys = plugin.database.keyStrings();
          for (String key : keys) {
            String json = plugin.database.get(key);
            // Entries with null stored text or a null parse result are left out.
            if (json != null) {
              Object json2 = JSONUtilities.parseLiteral(json);
              if (json2 != null) {
                events.put(key, json2);
              }
            }
          }
        }
      }

      // Each item is {"uuid": key, "remoteMessage": parsed value}. Order follows HashMap
      // iteration, not the database. A null or empty database yields an empty list.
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
      case 7:
        api = this.messaging;
        api.getClass();
        try {
          // A missing "topic" makes get() throw NoSuchElementException, which is rejected with
          // code 1.
          topic = (String) JSONUtilities.readOptionalString("topic", optionsValue).get();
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
          ResultCallback listener = new ResultCallback(this.messaging, requestId, 1);
          com.google.firebase.messaging.FirebaseMessaging pigeon = com.google.firebase.messaging.FirebaseMessaging.c();
          pigeon.getClass();
          // Kinds 7 and 6 differ only in this first o_2 argument (1 here, 0 in kind 6) and in the
          // listener kinds.
          o_2 req = new o_2(1, topic);
          
          r_2 ret = pigeon.h_2;
          ret.getClass();
          q_2 exec = j_2.a;
          r_2 task = new r_2();
          R0.m_2 sink = new R0.m_2(exec, req, task);
          // The sink is added to ret.b before ret.o() runs. The listener attaches to task, not to
          // ret.
          ret.b.e(sink);
          ret.o();
          ListenerAdapter adapter = new ListenerAdapter(17, listener);
          task.a(adapter);
        }

        return;
      case 6:
        api = this.messaging;
        api.getClass();
        try {
          topic = (String) JSONUtilities.readOptionalString("topic", optionsValue).get();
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
          ResultCallback listener = new ResultCallback(this.messaging, requestId, 3);
          com.google.firebase.messaging.FirebaseMessaging pigeon = com.google.firebase.messaging.FirebaseMessaging.c();
          pigeon.getClass();
          o_2 req = new o_2(0, topic);

          r_2 ret = pigeon.h_2;
          ret.getClass();
          q_2 exec = j_2.a;
          r_2 task = new r_2();
          R0.m_2 sink = new R0.m_2(exec, req, task);
          ret.b.e(sink);
          ret.o();
          ListenerAdapter adapter = new ListenerAdapter(15, listener);
          task.a(adapter);
        }

        return;
      case 4:
        api = this.messaging;
        api.getClass();
        boolean enabled;
        try {
          enabled = (Boolean) JSONUtilities.readBooleanOrDefault(optionsValue, "enable", Boolean.TRUE).get();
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
          com.google.firebase.messaging.FirebaseMessaging pigeon = com.google.firebase.messaging.FirebaseMessaging.c();
          pigeon.getClass();
          g_2 fba = g_2.b();
          fba.a();
          SharedPreferences.Editor settings = fba.a
            .getSharedPreferences("com.google.firebase.messaging", 0).edit();
          // The preference is written before pigeon.i() is read and passed to F0.b_2.H.
          settings.putBoolean("export_to_big_query", enabled);
          settings.apply();
          boolean value = pigeon.i();
          F0.b_2.H(pigeon.b, pigeon.c, value);
          api.invokeSuccessCallback(requestId);
        }

        return;
      case 2:
        // Kind 2 shares the parse-then-check pattern, so it lives in its own method.
        setAutoInitEnabled(requestId, optionsValue);
        return;
    }

    // every other kind deletes the stored message with the given uuid
    api = this.messaging;
    api.getClass();
    FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
    if (plugin == null) {
      api.rejectWithCode(1000, requestId);
    } else {
      String messageId;
      // Here the plugin is checked before uuid is read, so a missing plugin gives 1000 even with
      // bad options.
      try {
        messageId = (String) JSONUtilities.readOptionalString("uuid", optionsValue).get();
      } catch (JSONException e) {
        api.rejectWithCode(1, requestId);
        return;
      } catch (NoSuchElementException e) {
        api.rejectWithCode(1, requestId);
        return;
      }

      synchronized (plugin.lock) {
        if (plugin.database != null) {
          // Success is still reported when database is null.
          plugin.database.delete(messageId);
        }
      }

      api.invokeSuccessCallback(requestId);
    }
  }
}
