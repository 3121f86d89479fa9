// Stand-in for the engine's com.ixledex.math.Vec2i: a 2D int vector, usable as a map key.
package com.ixledex.math;

public class Vec2i implements Comparable<Vec2i>
{
    public int x;
    public int y;

    public Vec2i()
    {
    }

    public Vec2i(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public Vec2i(Vec2i v)
    {
        this(v.x, v.y);
    }

    public Vec2i set(int x, int y)
    {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vec2i set(Vec2i v)
    {
        return set(v.x, v.y);
    }

    @Override
    public int compareTo(Vec2i o)
    {
        return x != o.x ? Integer.compare(x, o.x) : Integer.compare(y, o.y);
    }

    @Override
    public Vec2i clone()
    {
        return new Vec2i(this);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Vec2i && ((Vec2i) o).x == x && ((Vec2i) o).y == y;
    }

    @Override
    public int hashCode()
    {
        return x * 31 + y;
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ")";
    }
}
