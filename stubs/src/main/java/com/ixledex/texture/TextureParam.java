// Stand-in for the engine's com.ixledex.texture.TextureParam: how a texture is sampled on the GPU,
// which this stand-in does not use.
package com.ixledex.texture;

public class TextureParam
{
}
