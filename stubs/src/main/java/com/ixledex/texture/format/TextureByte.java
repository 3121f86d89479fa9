// Stand-in for the engine's com.ixledex.texture.format.TextureByte: 8-bit pixels, one to four
// components (luminance, luminance-alpha, RGB, RGBA), one face and one level.
package com.ixledex.texture.format;

import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;

public class TextureByte extends PixelTexture implements ITexture
{
    private final byte[] data;
    private TextureID.RgbMode rgbMode;
    private TextureID.AlphaMode alphaMode;

    public TextureByte(int components, int width, int height, int depth)
    {
        super(components, width, height, depth);
        this.data = new byte[size()];
    }

    /** Faces and levels are not stored apart by the stand-in: one face, one level. */
    public TextureByte(int components, int width, int height, int depth, boolean cubemap, int numFaces, int numLevels)
    {
        this(components, width, height, depth);
    }

    public byte[] getData()
    {
        return data;
    }

    public byte[] getRaw()
    {
        return data;
    }

    @Override
    int getComponent(int index)
    {
        return data[index] & 0xFF;
    }

    @Override
    void setComponent(int index, int value)
    {
        data[index] = (byte) value;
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
