// Stand-in for the engine's com.ixledex.model.asset.TextureLibrary: named textures and the pixels
// read for them.
package com.ixledex.model.asset;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureParam;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TextureLibrary
{
    private final Map<String, Texture> textures = new HashMap<>();
    private final Map<Texture, ITexture[]> pixels = new HashMap<>();

    public synchronized Texture get(String name)
    {
        return textures.computeIfAbsent(name, Texture::new);
    }

    /** Reads the texture's file found by the finder; false when it is not found or not readable. */
    public boolean read(Finder finder, Texture texture, TextureParam param)
    {
        Stream stream = finder.find(texture.name);
        if (stream == null) return false;
        try
        {
            read(texture, new ITexture[]{TextureIO.get().readTexture(stream)}, param);
            return true;
        } catch (IOException ex)
        {
            Log.printStack(ex);
            return false;
        }
    }

    public synchronized void read(Texture texture, ITexture[] buffers, TextureParam param)
    {
        pixels.put(texture, buffers);
    }

    public synchronized ITexture[] getTextureSw(Texture texture)
    {
        return pixels.get(texture);
    }
}
