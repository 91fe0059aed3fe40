package com.dn.retail.utils;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for executing any command.
 * The execute public methods block only for the time needed for the OS to execute the command and they do not handle
 * timeouts at all.
 */
public final class CommandExecutor
{
    /**
     * Wait time for stdout/stderr stream reading threads.
     */
    private static final int STREAM_READER_WAIT_TIME = 50;

    /**
     * Maximum time to wait for finishing the stdout/stderr stream reading threads.
     */
    private static final int STREAM_READER_JOIN_TIME = 1000;

    /**
     * The result of synchronous and asynchronous executions.
     */
    public static final class Result
    {
        /** The result code */
        private final int resultCode;
        /** The text output of the process. */
        private final CharSequence stdout;
        /** The text error output of the process. */
        private final CharSequence stderr;

        private Result(final int resultCode, final CharSequence stdout, final CharSequence stderr)
        {
            this.resultCode = resultCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }

        public int resultCode() {
            return this.resultCode;
        }

        public CharSequence stdout() {
            return this.stdout;
        }

        public CharSequence stderr() {
            return this.stderr;
        }
    }

    private static final WNLogger classLogger = WNLoggerFactory.getLogger(CommandExecutor.class.getName());

    /**
     * Make the constructor private - only static methods are allowed.
     */
    private CommandExecutor()
    {
    }

    /**
     * Execute the shell command (including the arguments) synchronously.
     *
     * @param command The command to execute.
     * @param arguments The command arguments.
     * @return The result containing the result code and the standard output stream contents. Never return null.
     * @throws IOException If the process can not be started.
     */
    public static Result execute(final String command, final String ... arguments) throws IOException
    {
        if (classLogger.isTraceEnabled()) {
            classLogger.trace("execute(%s,%s) called", command, StringHelper.toCharSequence(arguments));
        }
        return waitForResult(createProcess(command, arguments));
    }

    /**
     * Create and start the process.
     *
     * @param command The command.
     * @param arguments The arguments.
     * @return The started process.
     * @throws java.io.IOException If the process can not be started.
     */
    private static Process createProcess(final String command, final String ... arguments) throws IOException
    {
        if (classLogger.isTraceEnabled()) {
            classLogger.trace("createProcess(...) called");
        }

        try
        {
            // No shell is involved, so pipes, redirections and wildcards in the arguments are not
            // interpreted.
            return new ProcessBuilder(toList(command, arguments)).start();
        }
        catch(IOException e)
        {
            if (classLogger.isTraceEnabled()) {
                classLogger.trace("createProcess(...) failed", e);
            }

            // The trace only records the failure; the same exception reaches the caller.
            throw e;
        }
    }

    /**
     * Make the list of strings in format as needed by Runtime.exec() or Process.start()
     *
     * @param command The command.
     * @param arguments The arguments.
     * @return The list of strings in format as needed by Runtime.exec() or Process.start()
     */
    private static List<String> toList(final String command, final String[] arguments)
    {
        final List<String> ret = new ArrayList<String>();
        ret.add(command);

        // arguments must not be null, because the loop throws NullPointerException for a null
        // array. Null elements are copied as they are and make start() fail.
        for (final String argument : arguments)
        {
            ret.add(argument);
        }
        return ret;
    }

    /**
     * Waits for the process to be finished and returns the result.
     * The output streams are read concurrently so that the process does not block on full buffers.
     *
     * @param p The process to wait for.
     * @return The result containing the command result code and the standard output stream contents.
     */
    private static Result waitForResult(final Process p)
    {
        if (classLogger.isTraceEnabled()) {
            classLogger.trace("waitForResult(...) called");
        }

        // Both readers start before waiting for the exit. The pipes are drained while the process
        // runs, so it never blocks on a full buffer.
        final StreamReader stdOutReader=new StreamReader(p.getInputStream());
        final StreamReader stdErrReader=new StreamReader(p.getErrorStream());
        boolean interrupted = false;

        while (true)
        {
            try
            {
                final int result = p.waitFor();

                if (classLogger.isTraceEnabled()) {
                    classLogger.trace("Process.waitFor() returned %d", result);
                }

                // The readers are stopped only after the exit. Each getOutput() waits up to
                // STREAM_READER_JOIN_TIME, so collecting stdout and then stderr can add up to two
                // seconds. The returned sequences are the readers' own builders.
                final Result ret = new Result(p.exitValue(), stdOutReader.getOutput(), stdErrReader.getOutput());
                if (interrupted) {
                    Thread.currentThread().interrupt(); // Restore the interrupt status lost when InterruptedException was thrown
                }
                return ret;
            }
            catch(InterruptedException e)
            {
                // The status is restored only once the output is collected: set now, it would make
                // waitFor() throw again at once and the loop would spin until the process exits.
                interrupted = true;
                if (classLogger.isTraceEnabled()) {
                    classLogger.trace("Process.waitFor() has been interrupted...");
                }
            }
        }
    }

    /**
     * The interface used by client to get information about asynchronously making command execution.
     */
    public interface ResultReceiver
    {
        /**
         * Called when the execution is finished properly. Called in the working thread.
         * @param result The command execution result.
         */
        void onAsyncExecutionFinished(Result result);
        /**
         * Called when execution failed unexpectedly. Called in the working thread.
         * @param cause The problem which caused the execution to fail.
         */
        void onAsyncExecutionFailed(Throwable cause);
    }

    /**
     * Executes the command asynchronously in a new thread using the resultReceiver as a callback for communicating the results.
     *
     * @param resultReceiver Something (e.g. a Handler) that is ready to receive the results.
     * @param command The command to execute.
     * @param arguments The command arguments.
     * @throws IOException If the process can not be started.
     */
    public static void executeAsynchronous(final ResultReceiver resultReceiver, final String command, final String ... arguments) throws IOException
    {
        if (classLogger.isTraceEnabled()) {
            classLogger.trace("executeAsynchronous(%s,%s) called", command, StringHelper.toCharSequence(arguments));
        }

        // This is checked before the process is started, so a null receiver fails without leaving
        // a running process behind.
        if (resultReceiver == null) {
            throw new NullPointerException();
        }

        // The process is started on the caller's thread, so start failures reach the caller as
        // IOException. Only failures after that go to onAsyncExecutionFailed.
        final Process p = createProcess(command, arguments);

        final Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final Result result = waitForResult(p);
                    // An exception thrown by onAsyncExecutionFinished is also caught below and
                    // passed to onAsyncExecutionFailed, so one receiver can get both calls.
                    resultReceiver.onAsyncExecutionFinished(result);
                }
                catch (Throwable t)
                {
                    if (classLogger.isTraceEnabled()) {
                        classLogger.trace("executeAsynchronous(...) failed unexpectedly", t);
                    }

                    resultReceiver.onAsyncExecutionFailed(t);
                }
                finally
                {
                    if (classLogger.isTraceEnabled()) {
                        classLogger.trace("executeAsynchronous(...) executing thread finished");
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Used internally for capturing stdout and stderr of the executed commands.
     * It MUST be used because streams must be read as soon they are available,
     * otherwise the process internal buffers would be filled
     * and the application would hang.
     */
    private static final class StreamReader
    {
        /**
         * Flag used for synchronizing between the threads requesting the output and reading the output stream.
         */
        private volatile boolean shouldFinish = false;

        /**
         * Used for synchronizing between the threads requesting the output and reading the output stream.
         */
        private final Object syncWait = new Object();

        /**
         * The StringBuilder used for reading the thread output.
         */
        private final StringBuilder sb=new StringBuilder();

        /**
         * The thread reading the output stream.
         */
        private final Thread thread;

        private StreamReader(final InputStream stream)
        {
            this.thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A null stream leaves the output empty and ends the thread at once.
                        if (stream != null)
                        {
                            final InputStreamReader reader = new InputStreamReader(stream);
                            do
                            {
                                // Reads up to end of stream one char at a time, decoded with the
                                // platform's default charset.
                                for(int ret=reader.read(); ret >= 0; ret=reader.read())
                                {
                                    sb.append((char) ret);
                                }
                                // After end of stream, the reader polls again every
                                // STREAM_READER_WAIT_TIME ms until getOutput() sets shouldFinish.
                                synchronized(syncWait)
                                {
                                    // The flag is checked under the lock. getOutput() sets it
                                    // before taking the lock to notify, so a request that arrives
                                    // first skips the wait, and one that arrives during wait()
                                    // wakes it.
                                    if (!shouldFinish)
                                    {
                                        try
                                        {
                                            syncWait.wait(STREAM_READER_WAIT_TIME);
                                        }
                                        catch(InterruptedException e)
                                        {
                                            Thread.currentThread().interrupt(); // Set the interrupt status for the current thread (which is lost when InterruptedException is thrown)
                                        }
                                    }
                                }
                            } while(!shouldFinish);
                        }
                    }
                    catch(final Throwable t)
                    {
                        // A read failure only ends the thread; whatever was appended so far stays
                        // in the output.
                        if (classLogger.isTraceEnabled()) {
                            classLogger.trace("StreamReader terminated unexpectedly", t);
                        }
                    }
                }
            });
            this.thread.start();
        }

        public CharSequence getOutput()
        {
            // Set before notifying, so the reader sees it whether it is reading, about to wait or
            // already waiting.
            this.shouldFinish = true;
            synchronized(this.syncWait)
            {
                this.syncWait.notifyAll();
            }
            try
            {
                // The join is bounded: if the reader has not finished in time, the output
                // collected so far is returned anyway.
                this.thread.join(STREAM_READER_JOIN_TIME);
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt(); // Set the interrupt status for the current thread (which is lost when InterruptedException is thrown)
            }
            return this.sb;
        }
    }
}
