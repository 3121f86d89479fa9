// Stand-in for the engine's com.ixledex.model.asset.AssetKey: the name of an asset, usable as a map key.
package com.ixledex.model.asset;

public class AssetKey
{
    public final String name;

    public AssetKey(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof AssetKey && ((AssetKey) o).name.equals(name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
