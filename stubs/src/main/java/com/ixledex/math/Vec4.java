// Stand-in for the engine's com.ixledex.math.Vec4: a 4D float vector.
package com.ixledex.math;

import com.ixledex.util.IData;

public class Vec4 implements IData<Vec4>
{
    public float x;
    public float y;
    public float z;
    public float w;

    public Vec4()
    {
    }

    public Vec4(float x, float y, float z, float w)
    {
        set(x, y, z, w);
    }

    public Vec4(Vec4 v)
    {
        set(v);
    }

    public Vec4(Vec3 v, float w)
    {
        set(v.x, v.y, v.z, w);
    }

    public Vec4 set(float x, float y, float z, float w)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Vec4 set(Vec4 v)
    {
        return set(v.x, v.y, v.z, v.w);
    }

    public Vec4 set(Vec3 v, float w)
    {
        return set(v.x, v.y, v.z, w);
    }

    public Vec4 multiply(float s)
    {
        return set(x * s, y * s, z * s, w * s);
    }

    public float dot(Vec4 v)
    {
        return x * v.x + y * v.y + z * v.z + w * v.w;
    }

    @Override
    public Vec4 clone()
    {
        return new Vec4(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Vec4)) return false;
        Vec4 v = (Vec4) o;
        return x == v.x && y == v.y && z == v.z && w == v.w;
    }

    @Override
    public int hashCode()
    {
        return ((Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y)) * 31 + Float.floatToIntBits(z)) * 31 + Float.floatToIntBits(w);
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ", " + w + ")";
    }

    @Override
    public Vec4 copy()
    {
        return new Vec4(this);
    }
}
