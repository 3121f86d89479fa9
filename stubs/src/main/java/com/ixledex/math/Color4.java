// Stand-in for the engine's com.ixledex.math.Color4: an RGBA colour of floats in 0..1.
package com.ixledex.math;

import com.ixledex.util.IData;

public class Color4 implements IData<Color4>
{
    public static final Color4 WHITE = new Color4(1, 1, 1, 1);
    public static final Color4 BLACK = new Color4(0, 0, 0, 1);
    public static final Color4 RED = new Color4(1, 0, 0, 1);
    public static final Color4 GREEN = new Color4(0, 1, 0, 1);
    public static final Color4 BLUE = new Color4(0, 0, 1, 1);
    public static final Color4 YELLOW = new Color4(1, 1, 0, 1);
    public static final Color4 CYAN = new Color4(0, 1, 1, 1);
    public static final Color4 MAGENTA = new Color4(1, 0, 1, 1);
    public static final Color4 GREY = new Color4(0.5f, 0.5f, 0.5f, 1);
    public static final Color4 LIGHT_GREY = new Color4(0.75f, 0.75f, 0.75f, 1);
    public static final Color4 DARK_GREY = new Color4(0.25f, 0.25f, 0.25f, 1);
    public static final Color4 TRANSPARENT = new Color4(0, 0, 0, 0);

    public float r;
    public float g;
    public float b;
    public float a = 1;

    public Color4()
    {
    }

    public Color4(float r, float g, float b, float a)
    {
        set(r, g, b, a);
    }

    public Color4(float r, float g, float b)
    {
        set(r, g, b, 1);
    }

    public Color4(Color4 c)
    {
        set(c);
    }

    public Color4 set(float r, float g, float b, float a)
    {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        return this;
    }

    @Override
    public Color4 set(Color4 c)
    {
        return set(c.r, c.g, c.b, c.a);
    }

    public Color4 set(Color3 c, float alpha)
    {
        return set(c.r, c.g, c.b, alpha);
    }

    @Override
    public Color4 copy()
    {
        return new Color4(this);
    }

    @Override
    public Color4 clone()
    {
        return new Color4(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Color4)) return false;
        Color4 c = (Color4) o;
        return c.r == r && c.g == g && c.b == b && c.a == a;
    }

    @Override
    public int hashCode()
    {
        return ((Float.floatToIntBits(r) * 31 + Float.floatToIntBits(g)) * 31 + Float.floatToIntBits(b)) * 31 + Float.floatToIntBits(a);
    }

    @Override
    public String toString()
    {
        return "(" + r + ", " + g + ", " + b + ", " + a + ")";
    }
}
