// Stand-in for the engine's com.ixledex.texture.format.TextureByte: 8-bit pixels, one to four
// components (luminance, luminance-alpha, RGB, RGBA), one face and one level.
package com.ixledex.texture.format;

import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;

public class TextureByte implements ITexture
{
    private final int components, width, height, depth;
    private final byte[] data;
    private TextureID.RgbMode rgbMode;
    private TextureID.AlphaMode alphaMode;

    public TextureByte(int components, int width, int height, int depth)
    {
        this.components = components;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.data = new byte[components * width * height * depth];
    }

    /** Faces and levels are not stored apart by the stand-in: one face, one level. */
    public TextureByte(int components, int width, int height, int depth, boolean cubemap, int numFaces, int numLevels)
    {
        this(components, width, height, depth);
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

    public byte[] getData()
    {
        return data;
    }

    public byte[] getRaw()
    {
        return data;
    }

    private int offset(int x, int y, int z)
    {
        return ((z * height + y) * width + x) * components;
    }

    @Override
    public int getColor(int face, int level, int x, int y, int z)
    {
        int o = offset(x, y, z);
        int c0 = data[o] & 0xFF;
        switch (components)
        {
            case 1: return 0xFF000000 | c0 << 16 | c0 << 8 | c0;
            case 2: return (data[o + 1] & 0xFF) << 24 | c0 << 16 | c0 << 8 | c0;
            case 3: return 0xFF000000 | c0 << 16 | (data[o + 1] & 0xFF) << 8 | data[o + 2] & 0xFF;
            default: return (data[o + 3] & 0xFF) << 24 | c0 << 16 | (data[o + 1] & 0xFF) << 8 | data[o + 2] & 0xFF;
        }
    }

    @Override
    public void setColor(int face, int level, int x, int y, int z, int color)
    {
        int o = offset(x, y, z);
        data[o] = (byte) (color >> 16);
        if (components == 2) data[o + 1] = (byte) (color >>> 24);
        if (components >= 3)
        {
            data[o + 1] = (byte) (color >> 8);
            data[o + 2] = (byte) color;
        }
        if (components == 4) data[o + 3] = (byte) (color >>> 24);
    }

    /** Declares the channel content so it is not computed from the pixels. */
    public void setChannelMode(TextureID.RgbMode rgb, TextureID.AlphaMode alpha)
    {
        rgbMode = rgb;
        alphaMode = alpha;
    }

    @Override
    public TextureID.RgbMode getRgbMode(int level)
    {
        return rgbMode != null ? rgbMode : ITexture.super.getRgbMode(level);
    }

    @Override
    public TextureID.AlphaMode getAlphaMode(int level)
    {
        return alphaMode != null ? alphaMode : ITexture.super.getAlphaMode(level);
    }
}
