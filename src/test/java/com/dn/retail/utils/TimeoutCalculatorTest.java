package com.dn.retail.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests of TimeoutCalculator.
 */
public class TimeoutCalculatorTest
{
    /**
     * Each wait is capped by maxWaitTime while the total time lasts.
     */
    @Test
    public void nextTimeoutIsCappedByMaxWaitTime()
    {
        final TimeoutCalculator calculator = new TimeoutCalculator(60000, 20);
        assertEquals(20, calculator.getNextTimeout());
        assertFalse(calculator.isTimeout());
    }

    /**
     * A timeout of zero is a timeout at the first call, which returns 1.
     */
    @Test
    public void zeroTimeoutIsATimeoutAtOnce()
    {
        final TimeoutCalculator calculator = new TimeoutCalculator(0);
        assertEquals(1, calculator.getNextTimeout());
        assertTrue(calculator.isTimeout());
    }

    /**
     * Once the total time has passed, the next call reports the timeout.
     */
    @Test
    public void timeoutIsReportedOnceTheTotalTimeHasPassed() throws InterruptedException
    {
        final TimeoutCalculator calculator = new TimeoutCalculator(20, 1000);
        Thread.sleep(50);
        assertEquals(1, calculator.getNextTimeout());
        assertTrue(calculator.isTimeout());
    }
}
