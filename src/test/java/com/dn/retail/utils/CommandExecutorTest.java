package com.dn.retail.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Tests of CommandExecutor, run with real OS commands.
 */
public class CommandExecutorTest
{
    /**
     * A receiver that queues what it gets and the thread it got it on.
     */
    private static final class QueueReceiver implements CommandExecutor.ResultReceiver
    {
        /** The results and failures received. */
        private final BlockingQueue<Object> received = new ArrayBlockingQueue<>(4);
        /** The thread of the last call. */
        private volatile Thread thread;

        @Override
        public void onAsyncExecutionFinished(final CommandExecutor.Result result)
        {
            this.thread = Thread.currentThread();
            this.received.offer(result);
        }

        @Override
        public void onAsyncExecutionFailed(final Throwable cause)
        {
            this.thread = Thread.currentThread();
            this.received.offer(cause);
        }
    }

    /**
     * The exit code, stdout and stderr of a command all come back, also when the command ends before
     * the stream readers have started; repeated because that race does not show every time.
     */
    @Test
    public void executeReturnsExitCodeAndBothStreams() throws IOException
    {
        for (int i = 0; i < 20; i++)
        {
            final CommandExecutor.Result result = CommandExecutor.execute("sh", "-c", "echo out; echo err >&2; exit 3");
            assertEquals(3, result.resultCode());
            assertEquals("out\n", result.stdout().toString());
            assertEquals("err\n", result.stderr().toString());
        }
    }

    /**
     * Text beyond ASCII, here UTF-8 in a UTF-8 locale, comes back decoded, not one char per byte.
     */
    @Test
    public void executeDecodesNonAsciiOutput() throws IOException
    {
        assertEquals("caf\u00e9 \u20ac", CommandExecutor.execute("printf", "caf\\303\\251 \\342\\202\\254").stdout().toString());
    }

    /**
     * A caller that is interrupted still gets the whole result once the command ends, without
     * spinning on the CPU while it waits, and keeps its interrupt status.
     */
    @Test(timeout = 20000)
    public void executeWaitsQuietlyWhenTheCallerIsInterrupted() throws IOException
    {
        final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        final long cpuBefore = threads.getCurrentThreadCpuTime();
        Thread.currentThread().interrupt();
        final CommandExecutor.Result result;
        try
        {
            result = CommandExecutor.execute("sh", "-c", "sleep 1; echo out");
        }
        finally
        {
            assertTrue("the interrupt status was lost", Thread.interrupted());
        }
        assertEquals("out\n", result.stdout().toString());
        final long cpuMillis = (threads.getCurrentThreadCpuTime() - cpuBefore) / 1000000;
        assertTrue("waiting used " + cpuMillis + " ms of CPU", cpuMillis < 500);
    }

    /**
     * Output larger than the pipe buffer comes back whole, because it is read while the process runs.
     */
    @Test(timeout = 20000)
    public void executeReadsOutputLargerThanThePipeBuffer() throws IOException
    {
        final CommandExecutor.Result result = CommandExecutor.execute("sh", "-c", "yes 0123456789 | head -c 400000; yes x | head -c 300000 >&2");
        assertEquals(0, result.resultCode());
        assertEquals(400000, result.stdout().length());
        assertEquals(300000, result.stderr().length());
    }

    /**
     * A command that does not exist can not be started.
     */
    @Test(expected = IOException.class)
    public void executeThrowsForAMissingCommand() throws IOException
    {
        CommandExecutor.execute("no-such-command-here");
    }

    /**
     * The receiver gets the result on another thread.
     */
    @Test
    public void executeAsynchronousDeliversTheResultOnAnotherThread() throws IOException, InterruptedException
    {
        final QueueReceiver receiver = new QueueReceiver();
        CommandExecutor.executeAsynchronous(receiver, "sh", "-c", "echo out; exit 2");
        final Object answer = receiver.received.poll(10, TimeUnit.SECONDS);
        assertTrue("got " + answer, answer instanceof CommandExecutor.Result);
        assertEquals(2, ((CommandExecutor.Result) answer).resultCode());
        assertEquals("out\n", ((CommandExecutor.Result) answer).stdout().toString());
        assertNotSame(Thread.currentThread(), receiver.thread);
    }

    /**
     * A null receiver and a command that can not be started fail on the caller's thread, and the
     * receiver is not called.
     */
    @Test
    public void executeAsynchronousFailsOnTheCallersThread() throws IOException, InterruptedException
    {
        try
        {
            CommandExecutor.executeAsynchronous(null, "true");
            fail("a null receiver was accepted");
        }
        catch (final NullPointerException e)
        {
            // expected
        }
        final QueueReceiver receiver = new QueueReceiver();
        try
        {
            CommandExecutor.executeAsynchronous(receiver, "no-such-command-here");
            fail("a missing command was started");
        }
        catch (final IOException e)
        {
            // expected
        }
        assertEquals(null, receiver.received.poll(50, TimeUnit.MILLISECONDS));
    }
}
