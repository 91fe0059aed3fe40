package com.dn.retail.utils;

/**
 * Class for the calculation of the timeouts for activities which can consist of many blocking operations e.g.
 * waiting for an InputStream to receive data. Such class provides correct timeout usage across multiple call sequences.
 */
public final class TimeoutCalculator
{
    /**
     * The factor used to convert nanoseconds to milliseconds.
     */
    private static final long NANO_TO_MILLI_FACTOR = 1000L * 1000L;

    /**
     * The value marking a detected timeout.
     */
    private static final long TIMEOUT = -1L;

    /**
     * The maximum timeout provided with the getNextTimeout(...) call.
     */
    private final long maxWaitTimeMilliseconds;

    /**
     * The point of time when the wait should be stopped.
     */
    private final long stopNanoTime ;

    /**
     * The time remaining for the last call to the getNextTimeout function.
     */
    private long lastRemainingMilliseconds = 0L;

    /**
     * The timeout flag. Is true if the timeout is detected.
     */
    private boolean isTimeout = false;

    /**
     * Creates the Timeout Calculator.
     *
     * @param timeout The max real-time in milliseconds to wait for all items.
     *                It must be small enough that timeout * 1000000 does not overflow.
     * @param maxWaitTime The max allowed wait timeout each call to getNextTimeout.
     */
    public TimeoutCalculator(long timeout, final long maxWaitTime)
    {
        // A zero or negative timeout still gives a deadline 1 ns ahead, so the first
        // getNextTimeout() call already reports the timeout.
        this.stopNanoTime = System.nanoTime() + positiveTimeout(timeout * NANO_TO_MILLI_FACTOR);
        this.maxWaitTimeMilliseconds = maxWaitTime;
        // Starts at the full timeout, so the first remaining value, which is truncated below it,
        // is accepted.
        this.lastRemainingMilliseconds = positiveTimeout(timeout);
    }

    /**
     * Creates the Timeout Calculator.
     *
     * @param timeout The max real-time in milliseconds to wait for all items.
     *                It must be small enough that timeout * 1000000 does not overflow.
     */
    public TimeoutCalculator(long timeout)
    {
        this(timeout, Long.MAX_VALUE);
    }

    private static long positiveTimeout(long timeout)
    {
        return (timeout > 0 ? timeout : 1);
    }

    /**
     * @return The state of the timeout - whether the timeout has occurred.
     */
    public boolean isTimeout()
    {
        return this.isTimeout;
    }

    /**
     * Get the timeout for the next of the total reply events that can come. The timeout does not exceed maxWaitTimeMilliseconds milliseconds.
     *
     * @return The timeout for the next of the total reply events that can come.
     */
    public long getNextTimeout()
    {
        // Counted in whole milliseconds, truncated: 1,999,999 ns left gives 1 ms.
        long remainingMilliseconds = (this.stopNanoTime - System.nanoTime()) / NANO_TO_MILLI_FACTOR;

        // Remaining time must not grow between calls. A larger value than last time means time did
        // not pass consistently, so it counts as a timeout.
        if (remainingMilliseconds <= 0 || remainingMilliseconds > this.lastRemainingMilliseconds)
        {
            remainingMilliseconds = TIMEOUT; // Return the TIMEOUT value if correct time passage can not be assured
        }
        else
        {
            this.lastRemainingMilliseconds = remainingMilliseconds;
            if (remainingMilliseconds > this.maxWaitTimeMilliseconds)
            {
                remainingMilliseconds = this.maxWaitTimeMilliseconds;
            }
        }
        // A maxWaitTime of zero or less also marks a timeout.
        if (remainingMilliseconds <= 0)
        {
            this.isTimeout = true;
        }
        // Never returns less than 1, so a timeout shows up as 1 ms and callers must check
        // isTimeout(). With timeout 5000 and maxWaitTime 1000, the first call returns 1000.
        return positiveTimeout(remainingMilliseconds);
    }
}
