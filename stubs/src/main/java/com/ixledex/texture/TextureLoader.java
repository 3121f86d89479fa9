// Stand-in for the engine's com.ixledex.texture.TextureLoader: uploads textures to the GPU, which
// the stand-in does not have: nothing is uploaded; the TextureID made holds no GL id (0) and the
// pixels' size, so the callers that size a frame cache from it go on.
package com.ixledex.texture;

public class TextureLoader
{
    public TextureID loadTexture(Object gl, ITexture pixels, TextureParam param)
    {
        return new TextureID(null, pixels.getWidth(), pixels.getHeight(), 0, TextureID.AlphaMode.No);
    }

    public void unloadTexture(Object gl, TextureID texture)
    {
    }

    public void loadTextureParams(Object gl, TextureID texture, TextureParam param)
    {
    }
}
