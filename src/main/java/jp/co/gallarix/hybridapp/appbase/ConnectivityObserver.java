/*
 * Each Boolean the observer receives becomes one named event, sent to the page through the
 * fragment's ApiBridge. The mode is fixed at construction, so an observer reports only one kind of
 * change. The bridge is looked up again on every change, so events that arrive while it is null
 * are dropped.
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.lifecycle.Observer;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * Dispatches keyboard visibility (mode 0) or connectivity (other modes) changes to the contents.
 * @hide
 */
public final class ConnectivityObserver implements Observer<Boolean> {
    public final int mode;
    public final ContentsFragment fragment;

    public ConnectivityObserver(ContentsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Boolean value) {
        // Both branches use str: true picks the first name and false the second.
        String str;
        switch (mode) {
            case 0:
                // This is read on each change rather than stored, so a bridge attached later still
                // gets events.
                ApiBridge apiBridge = this.fragment.apiBridge;
                if (apiBridge != null) {
                    // The value is unboxed here, so a null Boolean throws NullPointerException.
                    if (value) {
                        str = "keyboardshown";
                    } else {
                        str = "keyboardhidden";
                    }
                    apiBridge.dispatchEvent(str, null);
                }
                break;
            // Every mode other than 0, including negative ones, reports online or offline.
            default:
                ApiBridge apiBridge2 = this.fragment.apiBridge;
                if (apiBridge2 != null) {
                    if (value) {
                        str = "online";
                    } else {
                        str = "offline";
                    }
                    apiBridge2.dispatchEvent(str, null);
                }
                break;
        }
    }
}
