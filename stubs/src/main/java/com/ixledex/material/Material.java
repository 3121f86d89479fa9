// Stand-in for the engine's com.ixledex.material.Material: a named material whose surfaces are
// drawn by MaterialShaders.
package com.ixledex.material;

import com.ixledex.model.asset.AssetKey;

import java.util.LinkedHashMap;

public class Material implements IMaterial
{
    private final LinkedHashMap<String, ISurface> surfaces = new LinkedHashMap<>();
    private String name;

    /** With createSurface, the material starts with one default surface. */
    public Material(String name, boolean createSurface)
    {
        this.name = name;
        if (createSurface) surfaces.put("default", new Surface());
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

    public void addSurface(String name, ISurface surface)
    {
        surfaces.put(name, surface);
    }

    @Override
    public ISurface getSurface(String name)
    {
        ISurface s = name == null ? null : surfaces.get(name);
        return s != null || surfaces.isEmpty() ? s : surfaces.values().iterator().next();
    }

    @Override
    public void unreferenceAssets()
    {
        for (ISurface s : surfaces.values())
        {
            if (s instanceof Surface) ((Surface) s).unreferenceAssets();
            else if (s instanceof SurfaceStandard) ((SurfaceStandard) s).unreferenceAssets();
        }
    }
}
