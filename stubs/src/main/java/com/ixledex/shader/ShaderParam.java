// Stand-in for the engine's com.ixledex.shader.ShaderParam: the surface a shader is generated for
// and the features asked for.
package com.ixledex.shader;

import com.ixledex.material.ISurface;

public class ShaderParam
{
    public final ISurface surface;
    public final boolean skinning, morphing, noMaterial;
    public final boolean lighting;

    private ShaderParam(ISurface surface, boolean skinning, boolean morphing, boolean lighting, boolean noMaterial)
    {
        this.surface = surface;
        this.skinning = skinning;
        this.morphing = morphing;
        this.lighting = lighting;
        this.noMaterial = noMaterial;
    }

    public static ShaderParam of(ISurface surface, boolean skinning, boolean morphing, boolean lighting)
    {
        return new ShaderParam(surface, skinning, morphing, lighting, false);
    }

    /** For a surface drawn without material (the "noMaterial" surface type). */
    public static ShaderParam noMaterial(ISurface surface)
    {
        return new ShaderParam(surface, false, false, false, true);
    }
}
