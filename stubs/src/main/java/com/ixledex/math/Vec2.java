// Stand-in for the engine's com.ixledex.math.Vec2: a 2D float vector; operations change it and
// return it.
package com.ixledex.math;

import com.ixledex.util.IData;

public class Vec2 implements IData<Vec2>
{
    public static final Vec2 ZERO = new Vec2();
    public static final Vec2 ONE = new Vec2(1, 1);

    public float x;
    public float y;

    public Vec2()
    {
    }

    public Vec2(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public Vec2(Vec2 v)
    {
        this(v.x, v.y);
    }

    public Vec2 set(float x, float y)
    {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vec2 set(Vec2 v)
    {
        return set(v.x, v.y);
    }

    public Vec2 setZero()
    {
        return set(0, 0);
    }

    public Vec2 add(float vx, float vy)
    {
        return set(x + vx, y + vy);
    }

    public Vec2 add(Vec2 v)
    {
        return set(x + v.x, y + v.y);
    }

    public Vec2 add(Vec2 a, Vec2 b)
    {
        return set(a.x + b.x, a.y + b.y);
    }

    /** a + v * s */
    public Vec2 addScale(Vec2 a, Vec2 v, float s)
    {
        return set(a.x + v.x * s, a.y + v.y * s);
    }

    public Vec2 subtract(Vec2 v)
    {
        return set(x - v.x, y - v.y);
    }

    public Vec2 subtract(Vec2 a, Vec2 b)
    {
        return set(a.x - b.x, a.y - b.y);
    }

    public Vec2 multiply(float s)
    {
        return set(x * s, y * s);
    }

    public Vec2 multiply(Vec2 v)
    {
        return set(x * v.x, y * v.y);
    }

    public Vec2 divide(float s)
    {
        return set(x / s, y / s);
    }

    public float dot(Vec2 v)
    {
        return x * v.x + y * v.y;
    }

    public float magnitude()
    {
        return (float) Math.sqrt(x * x + y * y);
    }

    public Vec2 normalize()
    {
        float m = magnitude();
        return m == 0 ? this : set(x / m, y / m);
    }

    public float distance(Vec2 v)
    {
        float dx = x - v.x, dy = y - v.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public Vec2 clone()
    {
        return new Vec2(this);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Vec2 && ((Vec2) o).x == x && ((Vec2) o).y == y;
    }

    @Override
    public int hashCode()
    {
        return Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y);
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ")";
    }

    @Override
    public Vec2 copy()
    {
        return new Vec2(this);
    }
}
