// Stand-in for the engine's com.ixledex.math.MathFunc: float maths helpers.
package com.ixledex.math;

import java.util.Collection;
import java.util.Random;

public final class MathFunc
{
    public static final float PI = (float) Math.PI;

    private static final Random RANDOM = new Random();

    private MathFunc()
    {
    }

    public static int max(int a, int b)
    {
        return Math.max(a, b);
    }

    public static float max(float a, float b)
    {
        return Math.max(a, b);
    }

    public static double max(double a, double b)
    {
        return Math.max(a, b);
    }

    public static int min(int a, int b)
    {
        return Math.min(a, b);
    }

    public static float min(float a, float b)
    {
        return Math.min(a, b);
    }

    public static double min(double a, double b)
    {
        return Math.min(a, b);
    }

    public static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max)
    {
        return Math.max(min, Math.min(max, value));
    }

    public static double clamp(double value, double min, double max)
    {
        return Math.max(min, Math.min(max, value));
    }

    public static int abs(int value)
    {
        return Math.abs(value);
    }

    public static float abs(float value)
    {
        return Math.abs(value);
    }

    public static double abs(double value)
    {
        return Math.abs(value);
    }

    public static float sign(float value)
    {
        return Math.signum(value);
    }

    public static int compare(int a, int b)
    {
        return Integer.compare(a, b);
    }

    public static int compare(float a, float b)
    {
        return Float.compare(a, b);
    }

    public static float floor(float value)
    {
        return (float) Math.floor(value);
    }

    public static float ceil(float value)
    {
        return (float) Math.ceil(value);
    }

    public static float sqrt(float value)
    {
        return (float) Math.sqrt(value);
    }

    public static float pow(float base, float exponent)
    {
        return (float) Math.pow(base, exponent);
    }

    public static float sin(float radians)
    {
        return (float) Math.sin(radians);
    }

    public static float cos(float radians)
    {
        return (float) Math.cos(radians);
    }

    public static float tan(float radians)
    {
        return (float) Math.tan(radians);
    }

    public static float asin(float value)
    {
        return (float) Math.asin(value);
    }

    public static float acos(float value)
    {
        return (float) Math.acos(value);
    }

    public static float atan2(float y, float x)
    {
        return (float) Math.atan2(y, x);
    }

    public static float toRadians(float degrees)
    {
        return (float) Math.toRadians(degrees);
    }

    public static float toDegrees(float radians)
    {
        return (float) Math.toDegrees(radians);
    }

    /** Rounds to the given number of decimal digits. */
    public static float roundByDigits(float value, int digits)
    {
        double f = Math.pow(10, digits);
        return (float) (Math.round(value * f) / f);
    }

    public static float lerp(float a, float b, float t)
    {
        return a + (b - a) * t;
    }

    /** The smallest power of two not below value. */
    public static int greaterPowerOfTwo(int value)
    {
        int result = 1;
        while (result < value) result <<= 1;
        return result;
    }

    public static Random random()
    {
        return RANDOM;
    }

    /** The times in the set's order. */
    public static float[] timeSetToArray(Collection<Float> times)
    {
        float[] result = new float[times.size()];
        int i = 0;
        for (Float t : times) result[i++] = t;
        return result;
    }

    public static boolean isVectorValid(Vec3 v)
    {
        return v != null && Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }

    public static boolean isQuaternionValid(Quat q)
    {
        return q != null && Float.isFinite(q.x) && Float.isFinite(q.y) && Float.isFinite(q.z) && Float.isFinite(q.w);
    }
}
