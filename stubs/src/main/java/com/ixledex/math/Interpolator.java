// Stand-in for the engine's com.ixledex.math.Interpolator: interpolation functions.
package com.ixledex.math;

public final class Interpolator
{
    private Interpolator()
    {
    }

    /** Linear: a at t = 0, b at t = 1. */
    public static float interpolate(float a, float b, float t)
    {
        return a + (b - a) * t;
    }
}
