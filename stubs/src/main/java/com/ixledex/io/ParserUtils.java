// Stand-in for the engine's com.ixledex.io.ParserUtils: parsing of attribute text and class lookup.
package com.ixledex.io;

public final class ParserUtils
{
    private static volatile ClassLoader context;

    private ParserUtils()
    {
    }

    public static void yield()
    {
        Thread.yield();
    }

    public static int parseInt(String value)
    {
        return Integer.parseInt(value.trim());
    }

    public static float parseFloat(String value)
    {
        return Float.parseFloat(value.trim());
    }

    public static double parseDouble(String value)
    {
        return Double.parseDouble(value.trim());
    }

    /** "true", "1" and "yes" (any case) are true; anything else, null included, is false. */
    public static boolean parseBool(String value)
    {
        if (value == null) return false;
        String v = value.trim();
        return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes");
    }

    /** The number, or null when the text is not one. */
    public static Float toFloat(String value)
    {
        try
        {
            return value == null ? null : Float.valueOf(value.trim());
        } catch (NumberFormatException ex)
        {
            return null;
        }
    }

    public static Integer toInt(String value)
    {
        try
        {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException ex)
        {
            return null;
        }
    }

    /** Compares strings with null first. */
    public static int compare(String a, String b)
    {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }

    /** The class loader forName tries first (null: only the default one). */
    public static void setContext(ClassLoader loader)
    {
        context = loader;
    }

    public static ClassLoader getContext()
    {
        return context;
    }

    public static Class<?> forName(String name) throws ClassNotFoundException
    {
        ClassLoader loader = context;
        if (loader != null)
        {
            try
            {
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException ignored)
            {
            }
        }
        return Class.forName(name);
    }
}
