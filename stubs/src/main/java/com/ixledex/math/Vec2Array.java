// Stand-in for the engine's com.ixledex.math.Vec2Array: 2D vectors packed in one float array.
package com.ixledex.math;

public class Vec2Array
{
    private float[] data;
    public int length;

    public Vec2Array(int count)
    {
        data = new float[count * 2];
        length = count;
    }

    /** Wraps packed values (2 per vector). */
    public Vec2Array(float[] values)
    {
        data = values;
        length = values.length / 2;
    }

    public int size()
    {
        return length;
    }

    public float[] raw()
    {
        return data;
    }

    public Vec2 get(int i, Vec2 out)
    {
        return out.set(data[i * 2 + 0], data[i * 2 + 1]);
    }

    public Vec2Array set(int i, float x, float y)
    {
        data[i * 2 + 0] = x;
        data[i * 2 + 1] = y;
        return this;
    }

    public Vec2Array set(int i, Vec2 v)
    {
        return set(i, v.x, v.y);
    }
}
