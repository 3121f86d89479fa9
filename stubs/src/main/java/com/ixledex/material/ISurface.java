// Stand-in for the engine's com.ixledex.material.ISurface: a material surface (shader, maps and
// render flags).
package com.ixledex.material;

import com.ixledex.shader.Shader;

public interface ISurface
{
    MaterialShader getShader();

    void setShader(MaterialShader shader);

    MapList getMapList();

    /** The compiled GL shader for a render context: none on the stand-in. */
    Shader getSurfaceShader(Object context, int lightCount, int shadowCount);

    ISurface clone();
}
