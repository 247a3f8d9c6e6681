package callbacks;

import java.io.File;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;

/**
 * Callbacks of the localstorage spec. Kind 22 is its application-create callback: it opens
 * LocalStorage.database. Kind 23 is its activity callback, whose presence makes
 * BaseApplication.onTerminate close that database.
 */
public final class ApiSpecCallback implements ApiClassSpec.OnApplicationCreate, ActivityCallbacks {
    public final int kind;

    public ApiSpecCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onCreate(BaseApplication application) {
        // Only kind 22 opens the database on create; kind 23 and any other kind return here
        // without touching LocalStorage.database.
        if (this.kind != 22) {
            return;
        }
        LevelDB.Options options = new LevelDB.Options(true);

        // Stored under the no-backup directory, so the data stays out of device backups.
        File dbFileDir = new File(application.getNoBackupFilesDir(), "databases/api_localstorage/leveldb");
        // The whole directory chain is made first, so the path handed to LevelDB.open already
        // exists.
        if (!dbFileDir.exists()) {
            dbFileDir.mkdirs();
        }
        LocalStorage.database = LevelDB.open(dbFileDir.getPath(), options);
    }
}
