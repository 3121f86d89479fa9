// Stand-in for the engine's com.ixledex.math.Color3: an RGB colour of floats in 0..1.
package com.ixledex.math;

import com.ixledex.util.IData;

public class Color3 implements IData<Color3>
{
    public float r;
    public float g;
    public float b;

    public Color3()
    {
    }

    public Color3(float r, float g, float b)
    {
        set(r, g, b);
    }

    public Color3(Color3 c)
    {
        set(c);
    }

    public Color3 set(float r, float g, float b)
    {
        this.r = r;
        this.g = g;
        this.b = b;
        return this;
    }

    @Override
    public Color3 set(Color3 c)
    {
        return set(c.r, c.g, c.b);
    }

    public Color3 setWhite()
    {
        return set(1, 1, 1);
    }

    public Color3 setBlack()
    {
        return set(0, 0, 0);
    }

    @Override
    public Color3 copy()
    {
        return new Color3(this);
    }

    @Override
    public Color3 clone()
    {
        return new Color3(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Color3)) return false;
        Color3 c = (Color3) o;
        return c.r == r && c.g == g && c.b == b;
    }

    @Override
    public int hashCode()
    {
        return (Float.floatToIntBits(r) * 31 + Float.floatToIntBits(g)) * 31 + Float.floatToIntBits(b);
    }

    @Override
    public String toString()
    {
        return "(" + r + ", " + g + ", " + b + ")";
    }
}
