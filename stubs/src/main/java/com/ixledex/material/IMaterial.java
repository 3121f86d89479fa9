// Stand-in for the engine's com.ixledex.material.IMaterial: a named material holding surfaces.
package com.ixledex.material;

import com.ixledex.model.asset.AssetKey;

public interface IMaterial
{
    String getName();

    void setName(String name);

    AssetKey getKey();

    /** The surface of that name, or the default surface for null or an unknown name. */
    ISurface getSurface(String name);

    /** Drops references to textures and shaders (kept by name). */
    void unreferenceAssets();
}
