/*
 * Checks how RetryBackoff's delay grows and where it is capped, and how repeated failures block
 * attempts.
 */
package app.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetryBackoffTest {

    @Test
    public void delaysGrowAndAreCapped() {
        RetryBackoff backoff = new RetryBackoff();
        // With no failures recorded, status 400 gives the default delay.
        assertEquals(RetryBackoff.DEFAULT_DELAY_MILLIS, backoff.getRetryDelay(400));
        backoff.failureCount = 3;
        long delay = backoff.getRetryDelay(503);
        // With three failures the delay must be at least 8 ms and under 1008 ms.
        assertTrue(delay >= 8 && delay < 1008);
        backoff.failureCount = 40;
        assertEquals(RetryBackoff.MAX_DELAY_MILLIS, backoff.getRetryDelay(429));
    }

    @Test
    public void failuresBlockAttemptsUntilSuccess() {
        RetryBackoff backoff = new RetryBackoff();
        assertTrue(backoff.isAttemptAllowed());
        backoff.failureCount = 30;
        // A 500 raises the count from 30 to 31, past the point where attempts are allowed; a 404
        // then resets it to 0.
        backoff.onResult(500);
        assertEquals(31, backoff.failureCount);
        assertFalse(backoff.isAttemptAllowed());
        backoff.onResult(404);
        assertEquals(0, backoff.failureCount);
        assertTrue(backoff.isAttemptAllowed());
    }
}
