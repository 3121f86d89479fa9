// Stand-in for the engine's com.ixledex.model.asset.TextureLibrary: named textures and the pixels
// read for them, and texture parameters by name.
package com.ixledex.model.asset;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureParam;

import java.io.IOException;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TextureLibrary
{
    private final Map<String, Texture> textures = new HashMap<>();
    private final Map<Texture, ITexture[]> pixels = new HashMap<>();
    private final Map<String, TextureParam> params = new LinkedHashMap<>();
    private final TextureLoader loader = new TextureLoader();
    private TextureLibrary library;
    private TextureParam defaultParam;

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
        // The library of parameters that goes with this one keeps a copy of those the texture is first
        // read with (else the defaults); edits made to them stay.
        if (library != null && library.getParam(texture.name) == null)
            library.add(texture.name, param != null ? param.copy() : defaultParam != null ? defaultParam.copy() : new TextureParam());
    }

    /**
     * Takes the texture's GPU copy out of the library so the caller frees it; none is ever uploaded
     * here, so null.
     */
    public synchronized com.ixledex.texture.TextureID unloadExternal(Texture texture)
    {
        return texture.get();
    }

    public synchronized ITexture[] getTextureSw(Texture texture)
    {
        return pixels.get(texture);
    }

    /** The texture of that name, created when missing. */
    public Texture use(String name)
    {
        return get(name);
    }

    public synchronized Iterable<Texture> textureIterable()
    {
        return new ArrayList<>(textures.values());
    }

    /** Reads as read(finder, texture, param); the flag (reload) changes nothing here. */
    public boolean read(Finder finder, Texture texture, TextureParam param, boolean reload)
    {
        return read(finder, texture, param);
    }

    public synchronized void add(String name, TextureParam param)
    {
        params.put(name, param);
    }

    /** Adds a value read from a library file: a TextureParam. */
    public void add(String name, Object param)
    {
        add(name, (TextureParam) param);
    }

    public synchronized TextureParam getParam(String name)
    {
        return params.get(name);
    }

    public synchronized Map<String, TextureParam> getParams()
    {
        return new LinkedHashMap<>(params);
    }

    /** The library of texture parameters that goes with this one. */
    public TextureLibrary getTextureLibrary()
    {
        return library;
    }

    public void setTextureLibrary(TextureLibrary library)
    {
        this.library = library;
    }

    public TextureParam getDefaultTextureParam()
    {
        return defaultParam;
    }

    public void setDefaultTextureParam(TextureParam param)
    {
        defaultParam = param;
    }

    public TextureLoader getTextureLoader()
    {
        return loader;
    }

    /** Nothing waits for the GPU on the stand-in. */
    public boolean hasPendingLoading()
    {
        return false;
    }

    /** Uploads pending textures: none; gives the number uploaded. */
    public int load(Object gl)
    {
        return 0;
    }

    /** Frees textures nobody uses on the GPU: nothing on the stand-in. */
    public void destroyUnreferenced(Object gl)
    {
    }
}
