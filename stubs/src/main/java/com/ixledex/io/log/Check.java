// Stand-in for the engine's com.ixledex.io.log.Check: conditions that throw when false. Messages
// are String.format patterns.
package com.ixledex.io.log;

public final class Check
{
    private Check()
    {
    }

    public static void checkArgument(boolean condition)
    {
        if (!condition) throw new IllegalArgumentException();
    }

    public static void checkArgument(boolean condition, String message, Object... args)
    {
        if (!condition) throw new IllegalArgumentException(format(message, args));
    }

    public static void checkState(boolean condition)
    {
        if (!condition) throw new IllegalStateException();
    }

    public static void checkState(boolean condition, String message, Object... args)
    {
        if (!condition) throw new IllegalStateException(format(message, args));
    }

    public static <T> T checkNotNull(T value)
    {
        if (value == null) throw new NullPointerException();
        return value;
    }

    /** Logs the message as an error when the condition is false; gives the condition. */
    public static boolean logState(boolean condition, String message, Object... args)
    {
        if (!condition) Log.printError(format(message, args));
        return condition;
    }

    private static String format(String message, Object... args)
    {
        if (message == null) return null;
        if (args == null || args.length == 0) return message;
        try
        {
            return String.format(message, args);
        } catch (RuntimeException ex)
        {
            return message + " " + java.util.Arrays.toString(args);
        }
    }
}
