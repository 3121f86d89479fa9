// Stand-in for the engine's com.ixledex.texture.format.TextureFloat: float pixels, one to four
// components in 0..1 (luminance, luminance-alpha, RGB, RGBA), one face and one level.
package com.ixledex.texture.format;

import com.ixledex.texture.ITexture;

public class TextureFloat implements ITexture
{
    private final int components, width, height, depth;
    private final float[] data;

    public TextureFloat(int components, int width, int height, int depth)
    {
        this.components = components;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.data = new float[components * width * height * depth];
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    @Override
    public int getHeight()
    {
        return height;
    }

    @Override
    public int getDepth()
    {
        return depth;
    }

    @Override
    public int getComponents()
    {
        return components;
    }

    public float[] getRaw()
    {
        return data;
    }

    private int offset(int x, int y, int z)
    {
        return ((z * height + y) * width + x) * components;
    }

    private static int b(float f)
    {
        return Math.round(Math.max(0, Math.min(1, f)) * 255);
    }

    @Override
    public int getColor(int face, int level, int x, int y, int z)
    {
        int o = offset(x, y, z);
        int c0 = b(data[o]);
        switch (components)
        {
            case 1: return 0xFF000000 | c0 << 16 | c0 << 8 | c0;
            case 2: return b(data[o + 1]) << 24 | c0 << 16 | c0 << 8 | c0;
            case 3: return 0xFF000000 | c0 << 16 | b(data[o + 1]) << 8 | b(data[o + 2]);
            default: return b(data[o + 3]) << 24 | c0 << 16 | b(data[o + 1]) << 8 | b(data[o + 2]);
        }
    }

    @Override
    public void setColor(int face, int level, int x, int y, int z, int color)
    {
        int o = offset(x, y, z);
        data[o] = (color >> 16 & 0xFF) / 255f;
        if (components == 2) data[o + 1] = (color >>> 24) / 255f;
        if (components >= 3)
        {
            data[o + 1] = (color >> 8 & 0xFF) / 255f;
            data[o + 2] = (color & 0xFF) / 255f;
        }
        if (components == 4) data[o + 3] = (color >>> 24) / 255f;
    }
}
