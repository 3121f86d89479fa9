// Stand-in for the engine's com.ixledex.texture.TextureWriterParam: where and how a texture is written.
package com.ixledex.texture;

import com.ixledex.io.Stream;

public class TextureWriterParam
{
    public final Stream stream;

    public TextureWriterParam(Stream stream)
    {
        this.stream = stream;
    }
}
