// Stand-in for the engine's com.ixledex.material.MaterialStandard: a named standard material with
// one default SurfaceStandard.
package com.ixledex.material;

import com.ixledex.model.asset.AssetKey;

public class MaterialStandard implements IMaterial, Comparable<MaterialStandard>
{
    private final SurfaceStandard surface = new SurfaceStandard();
    private String name;

    public MaterialStandard()
    {
    }

    public MaterialStandard(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public AssetKey getKey()
    {
        return new AssetKey(name);
    }

    public SurfaceStandard getSurfaceDefault()
    {
        return surface;
    }

    @Override
    public SurfaceStandard getSurface(String name)
    {
        return surface;
    }

    @Override
    public void unreferenceAssets()
    {
        surface.unreferenceAssets();
    }

    /** A copy with its own surface. */
    @Override
    public MaterialStandard clone()
    {
        MaterialStandard copy = new MaterialStandard(name);
        copy.surface.set(surface);
        return copy;
    }

    /** Orders by name (null first). */
    @Override
    public int compareTo(MaterialStandard other)
    {
        return name == null ? (other.name == null ? 0 : -1) : other.name == null ? 1 : name.compareTo(other.name);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
