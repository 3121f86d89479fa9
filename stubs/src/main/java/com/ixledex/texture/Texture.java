// Stand-in for the engine's com.ixledex.texture.Texture: a named texture of an asset library.
package com.ixledex.texture;

public class Texture
{
    public final String name;

    public Texture(String name)
    {
        this.name = name;
    }
}
