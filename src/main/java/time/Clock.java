package time;

/**
 * The clock that RetryBackoff shares through {@link #instance}.
 */
public class Clock {
    /**
     * Static, so it stays null until some caller assigns it.
     */
    public static Clock instance;

    public Clock(int kind) {
    }
}
