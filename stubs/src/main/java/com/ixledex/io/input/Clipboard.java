// Stand-in for the engine's com.ixledex.io.input.Clipboard: the text clipboard, kept in memory (no system clipboard).
package com.ixledex.io.input;

public final class Clipboard
{
    private static String text;

    private Clipboard()
    {
    }

    public static void set(String value)
    {
        text = value;
    }

    public static String get()
    {
        return text;
    }
}
