// Stand-in for the engine's com.ixledex.math.MathFunc.
package com.ixledex.math;

public final class MathFunc
{
    private MathFunc()
    {
    }

    public static int max(int a, int b)
    {
        return Math.max(a, b);
    }

    public static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    /** The smallest power of two not below value. */
    public static int greaterPowerOfTwo(int value)
    {
        int result = 1;
        while (result < value) result <<= 1;
        return result;
    }
}
