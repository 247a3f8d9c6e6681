/*
 * Tracks consecutive failed HTTP attempts and decides when the next attempt may run. onResult
 * records each status: 2xx, 401 or 404 clears the count, and any other status raises it and stores
 * an absolute nextAttemptTime from getRetryDelay. isAttemptAllowed compares the wall clock with
 * that time.
 */
package app.retry;

import time.Clock;
import util.TimeUtils;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class RetryBackoff {

    public final TimeUtils helper;

    public static final long DEFAULT_DELAY_MILLIS = TimeUnit.HOURS.toMillis(24);
    public static final long MAX_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(30);

    public int failureCount;
    public long nextAttemptTime;

    /**
     * Creates the shared Clock and TimeUtils singletons on first use, and reuses them afterwards.
     */
    public RetryBackoff() {
        if (Clock.instance == null) {
            // touches TimeUtils so its static initializer runs
            Pattern pattern = TimeUtils.PATTERN;
            Clock.instance = new Clock(9);
        }
        Clock clock = Clock.instance;
        if (TimeUtils.instance == null) {
            TimeUtils.instance = new TimeUtils(clock);
        }
        this.helper = TimeUtils.instance;
    }

    public final synchronized long getRetryDelay(int statusCode) {
        boolean shouldRetry = statusCode == 429 || (statusCode >= 500 && statusCode < 600);
        if (!shouldRetry) {
            return DEFAULT_DELAY_MILLIS;
        }

        // The exponential base is in milliseconds, plus 0 to 999 ms of jitter; for example,
        // failureCount 3 gives 8 ms plus the jitter.
        double millis = Math.pow(2, failureCount) + (long) (Math.random() * 1000.0);

        // The cap is 30 minutes (1,800,000 ms), which the base alone passes at failureCount 21
        // (2,097,152).
        return (long) Math.min(millis, MAX_DELAY_MILLIS);
    }

    public final synchronized boolean isAttemptAllowed() {
        // reset leaves nextAttemptTime unchanged, so this early return is what makes a reset take
        // effect.
        if (failureCount == 0) {
            return true;
        }
        return System.currentTimeMillis() > nextAttemptTime;
    }

    public final synchronized void reset() {
        failureCount = 0;
    }

    public final synchronized void onResult(int statusCode) {
        boolean isOk = statusCode >= 200 && statusCode < 300;
        boolean isAuthError = statusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
        boolean isNotFound = statusCode == HttpURLConnection.HTTP_NOT_FOUND;

        if (isOk || isAuthError || isNotFound) {
            reset();
            return;
        }

        // The count rises before the delay is computed, so the first failure already uses a base
        // of 2 ms. A status that is not retried, such as 400, schedules the 24-hour default.
        failureCount++;
        long msDelay = getRetryDelay(statusCode);
        nextAttemptTime = System.currentTimeMillis() + msDelay;
    }
}
