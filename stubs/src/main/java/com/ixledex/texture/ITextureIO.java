// Stand-in for the engine's com.ixledex.texture.ITextureIO: writes pixels where the parameters say.
package com.ixledex.texture;

import java.io.IOException;

public interface ITextureIO
{
    void writeTexture(TextureWriterParam param, ITexture texture) throws IOException;
}
