// Stand-in for the engine's com.ixledex.math.Vec3i: a 3D int vector.
package com.ixledex.math;

public class Vec3i
{
    public int x;
    public int y;
    public int z;

    public Vec3i()
    {
    }

    public Vec3i(int x, int y, int z)
    {
        set(x, y, z);
    }

    public Vec3i(Vec3i v)
    {
        set(v);
    }

    public Vec3i set(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3i set(Vec3i v)
    {
        return set(v.x, v.y, v.z);
    }

    @Override
    public Vec3i clone()
    {
        return new Vec3i(this);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Vec3i && ((Vec3i) o).x == x && ((Vec3i) o).y == y && ((Vec3i) o).z == z;
    }

    @Override
    public int hashCode()
    {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
