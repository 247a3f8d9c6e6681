package callbacks;

/**
 * Type of ApiClassSpec.activityCallback. It declares no members: BaseApplication.onTerminate only
 * checks whether a spec carries one.
 */
public interface ActivityCallbacks {
}
