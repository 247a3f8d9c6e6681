/*
 * Executes one localStorage operation, chosen by the code given at construction, against the
 * LevelDB store that LocalStorage holds statically. Codes without arguments go through
 * invoke(callbackId), and codes with a JSON object go through invoke(callbackId, data). Each
 * answers the page through the LocalStorage success callback. A missing or malformed argument
 * makes the argument path reject with code 1.
 */
package localstoragecall;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Codes: 0 getLength, 1 getKey {index}, 2 getItem {key}, 3 setItem {key, value}, 4 removeItem
 * {key}, 5 clear, 6 migrate. As in Web Storage, an index out of range or an unknown key gives
 * null.
 */
public final class LocalStorageCall implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {
    public final LocalStorage localStorage;
    public final int code;

    public LocalStorageCall(LocalStorage localStorage, int code) {
        this.code = code;
        this.localStorage = localStorage;
    }

    @Override
    public final void invoke(String callbackId) {
        LevelDB database = LocalStorage.database;
        switch (this.code) {
            case 0:
                // The length is the number of stored keys, counted from the raw key list.
                this.localStorage.invokeSuccessCallback(callbackId, database.keys().size());
                break;
            case 5:
                // Deleted by their raw bytes, so keys that do not decode as text go too.
                for (Object key : database.keys()) {
                    database.deleteBytes((byte[]) key);
                }
                this.localStorage.invokeSuccessCallback(callbackId);
                break;
            default:
                // Nothing names an earlier store to move from, so there is nothing to migrate.
                this.localStorage.invokeSuccessCallback(callbackId);
                break;
        }
    }

    @Override
    public final void invoke(String callbackId, JSONObject data) {
        LevelDB database = LocalStorage.database;
        try {
            switch (this.code) {
                case 1: {
                    // get() throws NoSuchElementException when "index" is absent; the catch below
                    // turns that into a rejection with code 1.
                    int index = JSONUtilities.readOptionalInt("index", data).get();
                    ArrayList keys = database.keyStrings();
                    this.localStorage.invokeSuccessCallback(callbackId,
                            0 <= index && index < keys.size() ? keys.get(index) : null);
                    break;
                }
                case 2: {
                    String key = JSONUtilities.readOptionalString("key", data).get();
                    this.localStorage.invokeSuccessCallback(callbackId, database.get(key));
                    break;
                }
                case 3: {
                    String key = JSONUtilities.readOptionalString("key", data).get();
                    String value = JSONUtilities.readOptionalString("value", data).get();
                    database.put(key, value);
                    this.localStorage.invokeSuccessCallback(callbackId);
                    break;
                }
                // Every code other than 1, 2 and 3 lands here and is treated as removeItem,
                // reading only "key".
                default: {
                    String key = JSONUtilities.readOptionalString("key", data).get();
                    database.delete(key);
                    this.localStorage.invokeSuccessCallback(callbackId);
                    break;
                }
            }
        } catch (JSONException | NoSuchElementException e) {
            // A malformed argument and a missing argument both map to the same rejection code 1.
            this.localStorage.rejectWithCode(1, callbackId);
        }
    }
}
