package time;

/**
 * The clock that RetryBackoff shares through {@link #instance}.
 */
public class Clock {
    public static Clock instance;

    /** The kind of clock, as the caller numbers it. */
    public final int kind;

    public Clock(int kind) {
        this.kind = kind;
    }
}
