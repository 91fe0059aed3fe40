// Stand-in for the maker's logging library com.wn.log, which no registry serves.
// It holds only the members that this library calls and hands on to java.util.logging.
package com.wn.log;

/**
 * Creates the loggers of the stand-in.
 */
public final class WNLoggerFactory
{
    /**
     * Disable constructor - only static methods are allowed.
     */
    private WNLoggerFactory()
    {
    }

    /**
     * Get the logger of the given name.
     *
     * @param name The logger name, usually the caller's class name.
     * @return The logger, which logs to the java.util.logging logger of the same name.
     */
    public static WNLogger getLogger(final String name)
    {
        return new WNLogger(java.util.logging.Logger.getLogger(name));
    }
}
