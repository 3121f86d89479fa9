// Stand-in for the engine's com.ixledex.texture.TextureUtils: pixel conversions on textures held in
// memory (channel reduction, copies between channel layouts, resizing, alpha test), done for real;
// mipmaps and cube maps are not built (one face, one level).
package com.ixledex.texture;

import com.ixledex.texture.format.TextureByte;

public final class TextureUtils
{
    private TextureUtils()
    {
    }

    private static int luminance(int c)
    {
        return ((c >> 16 & 0xFF) * 77 + (c >> 8 & 0xFF) * 150 + (c & 0xFF) * 29) >> 8;
    }

    private static int grey(int value, int alpha)
    {
        return alpha << 24 | value << 16 | value << 8 | value;
    }

    /**
     * Copies the source's pixels into the destination, converting channels: a one-channel
     * destination takes the source's alpha when it has one (glyph images are white on alpha) and
     * its luminance otherwise; two channels take luminance and alpha; three and four take the
     * colours. Gives the destination.
     */
    public static ITexture copy(ITexture dest, ITexture src)
    {
        int w = Math.min(dest.getWidth(), src.getWidth()), h = Math.min(dest.getHeight(), src.getHeight());
        int d = Math.min(dest.getDepth(), src.getDepth());
        boolean srcAlpha = src.hasAlpha();
        for (int z = 0; z < d; z++)
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                {
                    int c = src.getColor(0, 0, x, y, z);
                    switch (dest.getComponents())
                    {
                        case 1: c = grey(srcAlpha ? c >>> 24 : luminance(c), 0xFF); break;
                        case 2: c = grey(luminance(c), c >>> 24); break;
                        default: break;
                    }
                    dest.setColor(0, 0, x, y, z, c);
                }
        return dest;
    }

    /**
     * A copy with fewer channels: 1 is luminance, 2 luminance and alpha, 3 the colours without
     * alpha. The flag (average the channels) is how the engine names the same conversion.
     */
    public static ITexture reduce(ITexture texture, int channels, boolean average)
    {
        TextureByte out = new TextureByte(channels, texture.getWidth(), texture.getHeight(), texture.getDepth());
        for (int z = 0; z < texture.getDepth(); z++)
            for (int y = 0; y < texture.getHeight(); y++)
                for (int x = 0; x < texture.getWidth(); x++)
                {
                    int c = texture.getColor(0, 0, x, y, z);
                    if (channels <= 2) c = grey(luminance(c), c >>> 24);
                    out.setColor(0, 0, x, y, z, c);
                }
        return out;
    }

    /** A copy scaled to the size with bilinear filtering (nearest along depth). */
    public static ITexture resize(ITexture texture, int width, int height, int depth)
    {
        TextureByte out = new TextureByte(texture.getComponents(), width, height, depth);
        resample(texture, out);
        return out;
    }

    /**
     * Resamples one level into another; levels are not stored apart by the stand-in, so a texture
     * resized into itself is left as it is.
     */
    public static void resize(TextureByte dest, int destFace, int destLevel, TextureByte src, int srcFace, int srcLevel)
    {
        if (dest != src) resample(src, dest);
    }

    private static void resample(ITexture src, ITexture dest)
    {
        int sw = src.getWidth(), sh = src.getHeight(), sd = src.getDepth();
        for (int z = 0; z < dest.getDepth(); z++)
        {
            int srcZ = Math.min(sd - 1, z * sd / Math.max(1, dest.getDepth()));
            for (int y = 0; y < dest.getHeight(); y++)
                for (int x = 0; x < dest.getWidth(); x++)
                {
                    float fx = Math.max(0, (x + 0.5f) * sw / dest.getWidth() - 0.5f);
                    float fy = Math.max(0, (y + 0.5f) * sh / dest.getHeight() - 0.5f);
                    int x0 = Math.min((int) fx, sw - 1), y0 = Math.min((int) fy, sh - 1);
                    int x1 = Math.min(x0 + 1, sw - 1), y1 = Math.min(y0 + 1, sh - 1);
                    float ax = fx - x0, ay = fy - y0;
                    int c00 = src.getColor(0, 0, x0, y0, srcZ), c10 = src.getColor(0, 0, x1, y0, srcZ);
                    int c01 = src.getColor(0, 0, x0, y1, srcZ), c11 = src.getColor(0, 0, x1, y1, srcZ);
                    int c = 0;
                    for (int shift = 0; shift < 32; shift += 8)
                    {
                        float top = (c00 >>> shift & 0xFF) * (1 - ax) + (c10 >>> shift & 0xFF) * ax;
                        float bottom = (c01 >>> shift & 0xFF) * (1 - ax) + (c11 >>> shift & 0xFF) * ax;
                        c |= Math.round(top * (1 - ay) + bottom * ay) << shift;
                    }
                    dest.setColor(0, 0, x, y, z, c);
                }
        }
    }

    /** Sets every alpha to 0 below the middle and 255 from it. */
    public static void alphaChannelToAlphaTest(ITexture texture)
    {
        for (int z = 0; z < texture.getDepth(); z++)
            for (int y = 0; y < texture.getHeight(); y++)
                for (int x = 0; x < texture.getWidth(); x++)
                {
                    int c = texture.getColor(0, 0, x, y, z);
                    texture.setColor(0, 0, x, y, z, ((c >>> 24) < 128 ? 0 : 0xFF000000) | c & 0xFFFFFF);
                }
    }

    /** Mipmap levels are not stored by the stand-in: the texture as it is. */
    public static ITexture generateMipmap(ITexture texture)
    {
        return texture;
    }

    /** Cube maps are not stored by the stand-in (one face): the first face. */
    public static ITexture cubemap(ITexture[] faces)
    {
        return faces[0];
    }

    /** The stand-in writes no compressed DDS: no compression. */
    public static Dds.DdsFormat getFormat(ITexture texture)
    {
        return Dds.DdsFormat.NoCompression;
    }

    public static Dds.DdsSwizzling getSwizzling(ITexture texture)
    {
        return Dds.DdsSwizzling.NoSwizzling;
    }
}
