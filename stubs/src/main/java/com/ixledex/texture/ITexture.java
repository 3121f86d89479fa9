// Stand-in for the engine's com.ixledex.texture.ITexture: pixels held in memory. Colours are
// packed as 0xAARRGGBB.
package com.ixledex.texture;

public interface ITexture
{
    int getWidth();

    int getHeight();

    int getDepth();

    int getComponents();

    int getColor(int face, int level, int x, int y, int z);

    void setColor(int face, int level, int x, int y, int z, int color);

    default int getNumChannels()
    {
        return getComponents();
    }

    default int getNumLevels()
    {
        return 1;
    }

    default boolean hasAlpha()
    {
        return getComponents() == 2 || getComponents() == 4;
    }

    /** No when every alpha is opaque, AlphaTest when alphas are only 0 or 255, else AlphaBlend. */
    default TextureID.AlphaMode getAlphaMode(int level)
    {
        if (!hasAlpha()) return TextureID.AlphaMode.No;
        boolean opaque = true, binary = true;
        for (int z = 0; z < getDepth(); z++)
            for (int y = 0; y < getHeight(); y++)
                for (int x = 0; x < getWidth(); x++)
                {
                    int a = getColor(0, level, x, y, z) >>> 24;
                    opaque &= a == 255;
                    binary &= a == 0 || a == 255;
                }
        return opaque ? TextureID.AlphaMode.No : binary ? TextureID.AlphaMode.AlphaTest : TextureID.AlphaMode.AlphaBlend;
    }

    /** Grey when red, green and blue are equal everywhere, BlackWhite when they are also 0 or 255. */
    default TextureID.RgbMode getRgbMode(int level)
    {
        boolean grey = true, bw = true;
        for (int z = 0; z < getDepth(); z++)
            for (int y = 0; y < getHeight(); y++)
                for (int x = 0; x < getWidth(); x++)
                {
                    int c = getColor(0, level, x, y, z);
                    int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                    grey &= r == g && g == b;
                    bw &= (r == 0 || r == 255) && (g == 0 || g == 255) && (b == 0 || b == 255);
                }
        return grey && bw ? TextureID.RgbMode.BlackWhite : grey ? TextureID.RgbMode.Grey : TextureID.RgbMode.Rgb;
    }
}
