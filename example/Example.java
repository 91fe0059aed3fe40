// The library's example: runs a command synchronously and then asynchronously, and prints the
// jar's version. Run it against the built jar:
// java -cp target/retail-utils-1.0.0.jar example/Example.java COMMAND [ARGS...]
import com.dn.retail.utils.CommandExecutor;
import com.dn.retail.utils.ManifestReader;
import com.dn.retail.utils.StringHelper;
import com.dn.retail.utils.TimeoutCalculator;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the command given on the command line with CommandExecutor.
 */
public final class Example
{
    /**
     * The entry point.
     *
     * @param args The command and its arguments.
     * @throws InterruptedException If the wait for the asynchronous result is interrupted.
     */
    public static void main(final String[] args) throws InterruptedException
    {
        if (args.length == 0)
        {
            System.err.println("No command given. Usage: java -cp <jar> example/Example.java COMMAND [ARGS...]");
            System.exit(2);
        }
        final String command = args[0];
        final String[] arguments = Arrays.copyOfRange(args, 1, args.length);
        System.out.println("Command: " + command + " " + StringHelper.toCharSequence(arguments));

        final BlockingQueue<Object> received = new ArrayBlockingQueue<>(1);
        try
        {
            print("execute", CommandExecutor.execute(command, arguments));
            CommandExecutor.executeAsynchronous(new CommandExecutor.ResultReceiver()
            {
                @Override
                public void onAsyncExecutionFinished(final CommandExecutor.Result result)
                {
                    received.offer(result);
                }

                @Override
                public void onAsyncExecutionFailed(final Throwable cause)
                {
                    received.offer(cause);
                }
            }, command, arguments);
        }
        catch (final IOException e)
        {
            System.err.println("The command can not be started: " + e.getMessage());
            System.exit(1);
        }

        // One total timeout of 10 s, shared over waits of at most 500 ms each.
        final TimeoutCalculator timeout = new TimeoutCalculator(10000, 500);
        Object answer = null;
        while (answer == null && !timeout.isTimeout())
        {
            answer = received.poll(timeout.getNextTimeout(), TimeUnit.MILLISECONDS);
        }
        if (answer instanceof CommandExecutor.Result)
        {
            print("executeAsynchronous", (CommandExecutor.Result) answer);
        }
        else
        {
            System.err.println("executeAsynchronous failed: " + (answer == null ? "timeout" : answer));
            System.exit(1);
        }
        System.out.println("Library version: " + ManifestReader.getAttributesValue(CommandExecutor.class, "Implementation-Version"));
    }

    /**
     * Print a command result.
     *
     * @param label The way the command was run.
     * @param result The result.
     */
    private static void print(final String label, final CommandExecutor.Result result)
    {
        System.out.println(label + ": exit code " + result.resultCode());
        System.out.println("  stdout: " + result.stdout().toString().trim());
        System.out.println("  stderr: " + result.stderr().toString().trim());
    }
}
