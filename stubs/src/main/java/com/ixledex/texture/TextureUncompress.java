// Stand-in for the engine's com.ixledex.texture.TextureUncompress: how a compressed texture's
// channels are expanded in the shader.
package com.ixledex.texture;

public enum TextureUncompress
{
    None, RGB, RG, GA, AG
}
