// Stand-in for the engine's com.ixledex.texture.format.TextureFloat: float pixels, one to four
// components in 0..1 (luminance, luminance-alpha, RGB, RGBA), one face and one level.
package com.ixledex.texture.format;

import com.ixledex.texture.ITexture;

public class TextureFloat extends PixelTexture implements ITexture
{
    private final float[] data;

    public TextureFloat(int components, int width, int height, int depth)
    {
        super(components, width, height, depth);
        this.data = new float[size()];
    }

    public float[] getRaw()
    {
        return data;
    }

    @Override
    int getComponent(int index)
    {
        return Math.round(Math.max(0, Math.min(1, data[index])) * 255);
    }

    @Override
    void setComponent(int index, int value)
    {
        data[index] = value / 255f;
    }
}
