// Stand-in for the maker's logging library com.wn.log, which no registry serves.
// It holds only the members that this library calls and hands on to java.util.logging:
// trace as FINEST, debug as FINE, error as SEVERE.
package com.wn.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger of the stand-in, writing to a java.util.logging logger.
 */
public final class WNLogger
{
    /**
     * The java.util.logging logger that receives the messages.
     */
    private final Logger logger;

    /**
     * Creates the logger.
     *
     * @param logger The java.util.logging logger that receives the messages.
     */
    WNLogger(final Logger logger)
    {
        this.logger = logger;
    }

    /**
     * @return Whether trace messages reach the log.
     */
    public boolean isTraceEnabled()
    {
        return this.logger.isLoggable(Level.FINEST);
    }

    /**
     * Log a trace message.
     *
     * @param format The message in String.format style.
     * @param args The values for the format.
     */
    public void trace(final String format, final Object... args)
    {
        if (isTraceEnabled())
        {
            this.logger.finest(String.format(format, args));
        }
    }

    /**
     * Log a trace message with its cause.
     *
     * @param message The message.
     * @param t The cause.
     */
    public void trace(final String message, final Throwable t)
    {
        this.logger.log(Level.FINEST, message, t);
    }

    /**
     * Log a debug message.
     *
     * @param message The message.
     */
    public void debug(final String message)
    {
        this.logger.fine(message);
    }

    /**
     * Log an error message.
     *
     * @param message The message.
     */
    public void error(final String message)
    {
        this.logger.severe(message);
    }

    /**
     * Log an error message with its cause.
     *
     * @param message The message.
     * @param t The cause.
     */
    public void error(final String message, final Throwable t)
    {
        this.logger.log(Level.SEVERE, message, t);
    }
}
