// Stand-in for the engine's com.ixledex.texture.TextureWriterParam: where and how a texture is
// written. The encryption key applies to .tex files; the DDS and compression settings are held but
// ignored by the stand-in writers.
package com.ixledex.texture;

import com.ixledex.io.Stream;

public class TextureWriterParam
{
    public final Stream stream;
    /** Encrypts a .tex file with this key; null writes it plain. */
    public byte[] encryptionKey;
    public Dds.DdsFormat ddsFormat = Dds.DdsFormat.NoCompression;
    public Dds.DdsSwizzling ddsSwizzling = Dds.DdsSwizzling.NoSwizzling;
    public boolean useDefaultCompression, openGLEsCompression, useLzmaCompression;

    public TextureWriterParam(Stream stream)
    {
        this.stream = stream;
    }
}
