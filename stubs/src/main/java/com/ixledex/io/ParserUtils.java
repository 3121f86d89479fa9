// Stand-in for the engine's com.ixledex.io.ParserUtils.
package com.ixledex.io;

public final class ParserUtils
{
    private ParserUtils()
    {
    }

    public static void yield()
    {
        Thread.yield();
    }
}
