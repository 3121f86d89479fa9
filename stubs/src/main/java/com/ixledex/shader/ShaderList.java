// Stand-in for the engine's com.ixledex.shader.ShaderList: the shaders of an asset manager; none is
// ever waiting for the GPU.
package com.ixledex.shader;

import com.ixledex.util.Array;

import java.util.Iterator;

public class ShaderList implements Iterable<Shader>
{
    private final Array<Shader> shaders = new Array<>();

    public void add(Shader shader)
    {
        shaders.add(shader);
    }

    public boolean remove(Shader shader)
    {
        return shaders.remove(shader);
    }

    public int size()
    {
        return shaders.size();
    }

    @Override
    public Iterator<Shader> iterator()
    {
        return new Array<>(shaders).iterator();
    }

    public boolean hasPendingLoading()
    {
        return false;
    }

    public boolean hasUnreferencedShaders()
    {
        return false;
    }

    public int load(Object gl)
    {
        return 0;
    }

    /** Compiles pending shaders: none; gives how many were loaded. */
    public int load(Object gl, Object fallback)
    {
        return 0;
    }

    public void destroyUnreferenced(Object gl)
    {
    }

    public void destroyAll(Object gl)
    {
        shaders.clear();
    }
}
