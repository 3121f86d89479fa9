// Stand-in for the engine's com.ixledex.material.MaterialShader: a named shader (vertex and
// fragment source) shared by reference count; the GL program itself is plain.
package com.ixledex.material;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.Shader;

public class MaterialShader implements Comparable<MaterialShader>
{
    private final AssetManager assets;
    private final String name;
    private String vertex;
    private String fragment;
    private int refCount = 1;

    public MaterialShader(AssetManager assets, String name)
    {
        this.assets = assets;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public AssetManager getAssets()
    {
        return assets;
    }

    public String getVertex()
    {
        return vertex;
    }

    public String getFragment()
    {
        return fragment;
    }

    public void set(String vertex, String fragment)
    {
        this.vertex = vertex;
        this.fragment = fragment;
    }

    /**
     * The surfaces' shader of these sources: the one given when it has them, else a new one. Not
     * compiled, but its state lists the uniforms its sources declare.
     */
    Shader toSurfaceShader(Shader current)
    {
        if (current == null || !java.util.Objects.equals(current.getVertexSource(), getVertex())
                || !java.util.Objects.equals(current.getFragmentSource(), getFragment()))
            return new Shader(getName(), getVertex(), getFragment());
        return current;
    }

    public int getRefCount()
    {
        return refCount;
    }

    public void reference()
    {
        refCount++;
    }

    public void release()
    {
        if (refCount > 0) refCount--;
    }

    public void unreferenceAssets()
    {
    }

    /** Orders by name (null first). */
    @Override
    public int compareTo(MaterialShader other)
    {
        return name == null ? (other.name == null ? 0 : -1) : other.name == null ? 1 : name.compareTo(other.name);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
