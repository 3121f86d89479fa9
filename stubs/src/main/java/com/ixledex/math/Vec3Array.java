// Stand-in for the engine's com.ixledex.math.Vec3Array: 3D vectors packed in one float array.
package com.ixledex.math;

public class Vec3Array
{
    private float[] data;
    public int length;

    public Vec3Array(int count)
    {
        data = new float[count * 3];
        length = count;
    }

    /** Wraps packed values (3 per vector). */
    public Vec3Array(float[] values)
    {
        data = values;
        length = values.length / 3;
    }

    public int size()
    {
        return length;
    }

    public float[] raw()
    {
        return data;
    }

    public Vec3 get(int i, Vec3 out)
    {
        return out.set(data[i * 3 + 0], data[i * 3 + 1], data[i * 3 + 2]);
    }

    public Vec3Array set(int i, float x, float y, float z)
    {
        data[i * 3 + 0] = x;
        data[i * 3 + 1] = y;
        data[i * 3 + 2] = z;
        return this;
    }

    public Vec3Array set(int i, Vec3 v)
    {
        return set(i, v.x, v.y, v.z);
    }
}
