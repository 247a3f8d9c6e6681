package util;

import java.util.regex.Pattern;

import time.Clock;

/**
 * Time helper, made with the shared {@link Clock} and shared through {@link #instance}.
 */
public class TimeUtils {
    /** A delay in whole seconds, as an HTTP Retry-After header gives it. */
    public static final Pattern PATTERN = Pattern.compile("\\d+");

    /**
     * Static, so it stays null until some caller assigns it.
     */
    public static TimeUtils instance;

    public TimeUtils(Clock clock) {
    }
}
