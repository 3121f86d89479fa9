// Stand-in for the engine's com.ixledex.io.format.TagUtil: turns values into attribute strings and
// back. Vectors, colours and matrices are their components separated by commas.
package com.ixledex.io.format;

import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;

public final class TagUtil
{
    private TagUtil()
    {
    }

    public static String writeBool(boolean value)
    {
        return Boolean.toString(value);
    }

    public static String writeInt(int value)
    {
        return Integer.toString(value);
    }

    public static String writeFloat(float value)
    {
        return Float.toString(value);
    }

    public static String writeHexInt(int value)
    {
        return Integer.toHexString(value);
    }

    public static int parseHexInt(String value)
    {
        String s = value.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        else if (s.startsWith("#")) s = s.substring(1);
        return (int) Long.parseLong(s, 16);
    }

    public static String writeColor3(Color3 c)
    {
        return join(c.r, c.g, c.b);
    }

    public static Color3 parseColor3(String value)
    {
        float[] f = floats(value, 3);
        return new Color3(f[0], f[1], f[2]);
    }

    public static String writeVec2i(Vec2i v)
    {
        return v.x + "," + v.y;
    }

    public static Vec2i parseVec2i(String value)
    {
        String[] parts = split(value, 2);
        return new Vec2i(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    public static String writeVec3(Vec3 v)
    {
        return join(v.x, v.y, v.z);
    }

    public static Vec3 parseVec3(String value)
    {
        float[] f = floats(value, 3);
        return new Vec3(f[0], f[1], f[2]);
    }

    public static String writeVec4(Vec4 v)
    {
        return join(v.x, v.y, v.z, v.w);
    }

    public static Vec4 parseVec4(String value)
    {
        float[] f = floats(value, 4);
        return new Vec4(f[0], f[1], f[2], f[3]);
    }

    /** The 16 elements in the matrix's own storage order. */
    public static String writeMatrix(Mat4x4 m)
    {
        return join(m.m);
    }

    public static Mat4x4 parseMatrix(String value)
    {
        Mat4x4 m = new Mat4x4();
        System.arraycopy(floats(value, 16), 0, m.m, 0, 16);
        return m;
    }

    private static String join(float... values)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0) b.append(',');
            b.append(values[i]);
        }
        return b.toString();
    }

    private static String[] split(String value, int count)
    {
        String[] parts = value.trim().split("\\s*[,;\\s]\\s*");
        if (parts.length != count)
            throw new NumberFormatException("Expected " + count + " values: " + value);
        return parts;
    }

    private static float[] floats(String value, int count)
    {
        String[] parts = split(value, count);
        float[] f = new float[count];
        for (int i = 0; i < count; i++) f[i] = Float.parseFloat(parts[i]);
        return f;
    }
}
