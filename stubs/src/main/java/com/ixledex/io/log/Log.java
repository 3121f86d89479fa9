// Stand-in for the engine's com.ixledex.io.log.Log: prints messages to the log output (standard
// output unless a LogOutputStream is attached); errors and stacks go to standard error.
package com.ixledex.io.log;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public final class Log
{
    private static volatile PrintStream output = System.out;

    private Log()
    {
    }

    public static PrintStream getOutput()
    {
        return output;
    }

    /** Sends the messages to out from now on. */
    public static void attachOutput(LogOutputStream out)
    {
        output = new PrintStream(out, true, StandardCharsets.UTF_8);
    }

    public static void attachOutput(PrintStream out)
    {
        output = out;
    }

    public static void println(Object message)
    {
        output.println(message);
    }

    public static void print(Object message)
    {
        output.print(message);
        output.flush();
    }

    public static void printf(String format, Object... args)
    {
        output.printf(format, args);
        output.flush();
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
