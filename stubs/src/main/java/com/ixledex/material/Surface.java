// Stand-in for the engine's com.ixledex.material.Surface: a surface drawn by a MaterialShader,
// with its maps and alpha mode.
package com.ixledex.material;

import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderState;
import com.ixledex.texture.TextureID;

public class Surface implements ISurface
{
    private final MapList mapList = new MapList();
    private final ShaderState shaderState = new ShaderState();
    private MaterialShader shader;
    private TextureID.AlphaMode alphaMode;

    @Override
    public MaterialShader getShader()
    {
        return shader;
    }

    @Override
    public void setShader(MaterialShader shader)
    {
        if (shader != null) shader.reference();
        if (this.shader != null) this.shader.release();
        this.shader = shader;
    }

    @Override
    public MapList getMapList()
    {
        return mapList;
    }

    public TextureID.AlphaMode getAlphaMode()
    {
        return alphaMode;
    }

    public void setAlphaMode(TextureID.AlphaMode alphaMode)
    {
        this.alphaMode = alphaMode;
    }

    @Override
    public Shader getSurfaceShader(Object context, int lightCount, int shadowCount)
    {
        if (shader == null) return null;
        surfaceShader = shader.toSurfaceShader(surfaceShader);
        return surfaceShader;
    }

    private Shader surfaceShader;

    /** The uniform values set for the shader (kept, never sent to GL). */
    public ShaderState getShaderState()
    {
        return shaderState;
    }

    public void unreferenceAssets()
    {
        for (Map map : mapList) map.unreferenceAssets();
    }

    @Override
    public Surface clone()
    {
        Surface copy = new Surface();
        copy.setShader(shader);
        copy.alphaMode = alphaMode;
        copy.mapList.set(mapList);
        return copy;
    }
}
