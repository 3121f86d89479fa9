// Stand-in for the engine's com.ixledex.math.Color4b: an RGBA colour of unsigned bytes; the float
// forms take 0..1.
package com.ixledex.math;

public class Color4b
{
    public static final Color4b WHITE = new Color4b().set(1f, 1f, 1f, 1f);
    public static final Color4b BLACK = new Color4b().set(0f, 0f, 0f, 1f);
    public static final Color4b RED = new Color4b().set(1f, 0f, 0f, 1f);
    public static final Color4b GREEN = new Color4b().set(0f, 1f, 0f, 1f);
    public static final Color4b BLUE = new Color4b().set(0f, 0f, 1f, 1f);
    public static final Color4b YELLOW = new Color4b().set(1f, 1f, 0f, 1f);
    public static final Color4b CYAN = new Color4b().set(0f, 1f, 1f, 1f);
    public static final Color4b MAGENTA = new Color4b().set(1f, 0f, 1f, 1f);
    public static final Color4b GREY = new Color4b().set(0.5f, 0.5f, 0.5f, 1f);
    public static final Color4b LIGHT_GREY = new Color4b().set(0.75f, 0.75f, 0.75f, 1f);
    public static final Color4b DARK_GREY = new Color4b().set(0.25f, 0.25f, 0.25f, 1f);
    public static final Color4b LIGHT_DARK_GREY = new Color4b().set(0.375f, 0.375f, 0.375f, 1f);
    public static final Color4b DARK_LIGHT_GREY = new Color4b().set(0.3f, 0.3f, 0.3f, 1f);
    public static final Color4b TRANSPARENT = new Color4b().set(0f, 0f, 0f, 0f);

    public byte r;
    public byte g;
    public byte b;
    public byte a = (byte) 255;

    public Color4b()
    {
    }

    public Color4b(Color4b c)
    {
        set(c);
    }

    public Color4b set(byte r, byte g, byte b, byte a)
    {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        return this;
    }

    public Color4b set(float r, float g, float b, float a)
    {
        return set(toByte(r), toByte(g), toByte(b), toByte(a));
    }

    /** From a packed 0xRRGGBBAA value. */
    public Color4b set(int rgba)
    {
        return set((byte) (rgba >>> 24), (byte) (rgba >>> 16), (byte) (rgba >>> 8), (byte) rgba);
    }

    public Color4b set(Color4b c)
    {
        return set(c.r, c.g, c.b, c.a);
    }

    public Color4b set(Color4 c)
    {
        return set(c.r, c.g, c.b, c.a);
    }

    /** The packed 0xRRGGBBAA value. */
    public int toInt()
    {
        return (r & 0xff) << 24 | (g & 0xff) << 16 | (b & 0xff) << 8 | (a & 0xff);
    }

    public Color4 get(Color4 out)
    {
        return out.set((r & 0xff) / 255f, (g & 0xff) / 255f, (b & 0xff) / 255f, (a & 0xff) / 255f);
    }

    public Color4b copy()
    {
        return new Color4b(this);
    }

    private static byte toByte(float v)
    {
        return (byte) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    @Override
    public Color4b clone()
    {
        return new Color4b(this);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Color4b && ((Color4b) o).toInt() == toInt();
    }

    @Override
    public int hashCode()
    {
        return toInt();
    }
}
