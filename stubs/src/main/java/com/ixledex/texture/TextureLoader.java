// Stand-in for the engine's com.ixledex.texture.TextureLoader: uploads textures to the GPU, which
// the stand-in does not have: nothing is uploaded and no TextureID is made.
package com.ixledex.texture;

public class TextureLoader
{
    public TextureID loadTexture(Object gl, ITexture pixels, TextureParam param)
    {
        return null;
    }

    public void unloadTexture(Object gl, TextureID texture)
    {
    }

    public void loadTextureParams(Object gl, TextureID texture, TextureParam param)
    {
    }
}
