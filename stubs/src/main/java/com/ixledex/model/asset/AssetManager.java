// Stand-in for the engine's com.ixledex.model.asset.AssetManager: the asset libraries and finders.
package com.ixledex.model.asset;

public class AssetManager
{
    public final TextureLibrary textures = new TextureLibrary();
    private final Finder textureFinder = new Finder();

    public Finder getTextureFinder()
    {
        return textureFinder;
    }
}
