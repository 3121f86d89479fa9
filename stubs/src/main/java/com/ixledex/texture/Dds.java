// Stand-in for the engine's com.ixledex.texture.Dds: the DDS format names, and a writer of
// uncompressed DDS files (32-bit BGRA, one level); the compression and swizzling asked for are not
// applied.
package com.ixledex.texture;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Dds implements ITextureIO
{
    public enum DdsFormat
    {
        NoCompression, DXT1, DXT3, DXT5, ATI1, ATI2, ETC1;

        /** The format of that ordinal, or NoCompression. */
        public static DdsFormat get(int value)
        {
            return value >= 0 && value < values().length ? values()[value] : NoCompression;
        }

        /** The value stored in a TextureParam's compression, which get(int) reads back (the ordinal here). */
        public int getFourCC()
        {
            return ordinal();
        }
    }

    public enum DdsSwizzling
    {
        NoSwizzling, xGBR, RxBG, RBxG, xRBG, RGxB, xGxR, A2XY, A2D5;

        public static DdsSwizzling get(int value)
        {
            return value >= 0 && value < values().length ? values()[value] : NoSwizzling;
        }

        /** The value stored in a TextureParam's compression swizzling, which get(int) reads back (the ordinal here). */
        public int getRgbBitCount()
        {
            return ordinal();
        }
    }

    @Override
    public void writeTexture(TextureWriterParam param, ITexture texture) throws IOException
    {
        int w = texture.getWidth(), h = texture.getHeight();
        try (OutputStream raw = param.stream.openOut(); DataOutputStream out = new DataOutputStream(raw))
        {
            out.writeBytes("DDS ");
            int[] header = new int[31];
            header[0] = 124;                     // size
            header[1] = 0x1 | 0x2 | 0x4 | 0x1000 | 0x8; // caps, height, width, pixel format, pitch
            header[2] = h;
            header[3] = w;
            header[4] = w * 4;                   // pitch
            header[18] = 32;                     // pixel format size
            header[19] = 0x1 | 0x40;             // alpha pixels, RGB
            header[21] = 32;                     // bits per pixel
            header[22] = 0x00FF0000;
            header[23] = 0x0000FF00;
            header[24] = 0x000000FF;
            header[25] = 0xFF000000;
            header[26] = 0x1000;                 // texture
            for (int v : header) out.writeInt(Integer.reverseBytes(v));
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) out.writeInt(Integer.reverseBytes(texture.getColor(0, 0, x, y, 0)));
        }
    }
}
