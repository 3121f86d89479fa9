// Stand-in for the engine's com.ixledex.texture.TextureID: a texture uploaded to the GPU, which the
// stand-in never creates; it holds the GL id, target, size and format given to it.
package com.ixledex.texture;

public class TextureID
{
    public enum AlphaMode
    {
        No, AlphaTest, AlphaBlend, AdditiveMax
    }

    public enum RgbMode
    {
        Rgb, Grey, BlackWhite
    }

    public int id;
    public int target = 0x0DE1;
    private final String name;
    private final int width, height, format;
    private final AlphaMode alphaMode;

    public TextureID(String name, int width, int height, int format, AlphaMode alphaMode)
    {
        this.name = name;
        this.width = width;
        this.height = height;
        this.format = format;
        this.alphaMode = alphaMode;
    }

    public String getName()
    {
        return name;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getFormat()
    {
        return format;
    }

    /** Four bytes per pixel. */
    public int getSizeInBytes()
    {
        return width * height * 4;
    }

    public AlphaMode getAlphaChannelMode()
    {
        return alphaMode;
    }

    public boolean hasAlphaChannel()
    {
        return alphaMode != AlphaMode.No;
    }

    public boolean isAlphaBlendChannel()
    {
        return alphaMode == AlphaMode.AlphaBlend;
    }

    public void bind(Object gl)
    {
    }

    public void unbind(Object gl)
    {
    }
}
