/*
 * Registers the seven localStorage calls that script code can make, mapping each name to a
 * LocalStorageCall that carries this executor and a distinct index from 0 to 6. getLength, clear
 * and migrate take no arguments, and the rest take a JSON object.
 */
package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import android.content.Context;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import localstoragecall.LocalStorageCall;

/**
 * LocalStorage
 */
public final class LocalStorage extends ApiExecutor {
    /** Storage database. */
    public static LevelDB database;

    /**
     * Constructor.
     *
     * @param context
     *        Application Context
     */
    public LocalStorage(final Context context) {
        super(context);
        // Registration happens in the constructor, so each instance is ready once built. The
        // static database field is shared by all instances and is not set here.
        registerMethod();
    }

    /**
     * Call method registration
     */
    private void registerMethod() {
        registerNoArgMethod("getLength",
                new LocalStorageCall(this, 0));
        registerObjectArgsMethod("getKey",
                new LocalStorageCall(this, 1));
        registerObjectArgsMethod("getItem",
                new LocalStorageCall(this, 2));
        registerObjectArgsMethod("setItem",
                new LocalStorageCall(this, 3));
        registerObjectArgsMethod("removeItem",
                new LocalStorageCall(this, 4));
        registerNoArgMethod("clear",
                new LocalStorageCall(this, 5));
        registerNoArgMethod("migrate",
                new LocalStorageCall(this, 6));
    }
}
