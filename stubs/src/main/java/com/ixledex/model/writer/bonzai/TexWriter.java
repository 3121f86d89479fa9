// Stand-in for the engine's com.ixledex.model.writer.bonzai.TexWriter: writes a texture in the
// stand-in .tex layout (see TextureIO), whatever the stream's extension.
package com.ixledex.model.writer.bonzai;

import com.ixledex.io.Stream;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureWriterParam;

import java.io.IOException;

public class TexWriter implements ITextureIO
{
    @Override
    public void writeTexture(TextureWriterParam param, ITexture texture) throws IOException
    {
        TextureWriterParam tex = param;
        if (!param.stream.getExtension().equalsIgnoreCase("tex"))
        {
            tex = new TextureWriterParam(new Stream(param.stream.getPath() + ".tex"));
            tex.encryptionKey = param.encryptionKey;
        }
        TextureIO.get().writeTexture(tex, texture);
    }
}
