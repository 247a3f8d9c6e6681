/*
 * Holds a fixed description of an API class: its name, the Class to instantiate for it, and
 * optional application and activity callbacks. The Builder takes the required name and type in its
 * constructor and exposes the optional callbacks as public fields. build then copies all four
 * values into a new spec.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import callbacks.ActivityCallbacks;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public final class ApiClassSpec {
    public final OnApplicationCreate applicationCreateCallback;
    public final String name;
    public final ActivityCallbacks activityCallback;
    public final Class type;

    /**
     * A functional interface, so a lambda or method reference can serve as the callback.
     */
    @FunctionalInterface
    public interface OnApplicationCreate {
        void onCreate(BaseApplication application);
    }

    @FunctionalInterface
    public interface OnApplicationTerminate {
        void onTerminate(BaseApplication application);
    }

    public interface OnActivityCreate {
    }

    public interface OnActivityResume {
    }

    public interface OnActivityPause {
    }

    public static final class Builder {
        public OnApplicationCreate applicationCreateCallback;
        public ActivityCallbacks activityCallback;
        public final String name;
        public final Class type;

        public Builder(String name, Class type) {
            this.name = name;
            this.type = type;
        }

        /**
         * Callbacks left unset stay null in the built spec, so code reading them must check for
         * null.
         */
        public final ApiClassSpec build() {
            return new ApiClassSpec(this.name, this.type, this.applicationCreateCallback, this.activityCallback);
        }
    }

    public ApiClassSpec(String name, Class type, OnApplicationCreate applicationCreateCallback, ActivityCallbacks activityCallback) {
        this.name = name;
        this.type = type;
        this.applicationCreateCallback = applicationCreateCallback;
        this.activityCallback = activityCallback;
    }
}
