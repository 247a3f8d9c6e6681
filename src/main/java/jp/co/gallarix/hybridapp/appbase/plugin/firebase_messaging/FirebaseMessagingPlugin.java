/*
 * Holds the shared state for push messaging: three synchronized listener lists and a LevelDB store
 * guarded by lock. onCreate opens the store in the app's no-backup files directory, and onDestroy
 * closes it and clears the field. MessagingReceiver stores each incoming message there and
 * notifies messageListeners. MessagingService notifies the token and deleted-messages lists.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

public class FirebaseMessagingPlugin implements IPluginBase {
    public interface OnCompleteListener {
        void onResult(Exception error);
    }

    public interface OnDeletedMessagesListener {
        void onDeletedMessages();
    }

    public interface OnGetTokenListener {
        void onGetToken(String token, Exception error);
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(String id, HashMap message);
    }

    public interface OnNewTokenListener {
        void onNewToken(String token);
    }

    public FirebaseMessagingPlugin() {
    }

    /**
     * Callers cast each element to the matching listener interface, so each list should contain
     * only that type. Code that iterates a list locks the list itself.
     */
    public final List newTokenListeners = Collections.synchronizedList(new ArrayList());
    public final List messageListeners = Collections.synchronizedList(new ArrayList());
    public final List deletedMessagesListeners = Collections.synchronizedList(new ArrayList());

    /**
     * Guards database, which is null before onCreate and after onDestroy; code that uses it checks
     * for null inside this lock.
     */
    public final Object lock = new Object();
    public LevelDB database;

    @Override
    public final void onCreate(BaseApplication application) {
        LevelDB.Options options = new LevelDB.Options(true);

        File dbFileDir = new File(application.getNoBackupFilesDir(), "databases/plugin_firebase_messaging/leveldb");
        if (!dbFileDir.exists()) {
            dbFileDir.mkdirs();
        }
        synchronized (this.lock) {
            this.database = LevelDB.open(dbFileDir.getPath(), options);
        }
    }

    @Override
    public final void onDestroy(BaseApplication application) {
        synchronized (this.lock) {
            if (this.database != null) {
                this.database.close();
                this.database = null;
            }
        }
    }

    @Override
    public final void onApplicationTrimMemory(BaseApplication application, int level) {
    }
}
