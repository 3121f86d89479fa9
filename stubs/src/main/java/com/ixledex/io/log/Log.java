// Stand-in for the engine's com.ixledex.io.log.Log: prints to the standard streams.
package com.ixledex.io.log;

public final class Log
{
    private Log()
    {
    }

    public static void println(Object message)
    {
        System.out.println(message);
    }

    public static void printError(Object message)
    {
        System.err.println(message);
    }

    public static void printStack(Throwable ex)
    {
        ex.printStackTrace();
    }
}
