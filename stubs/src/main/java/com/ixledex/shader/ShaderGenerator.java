// Stand-in for the engine's com.ixledex.shader.ShaderGenerator: would write GLSL for a surface from
// its config; the stand-in gives an empty material shader (no source), which nothing compiles.
package com.ixledex.shader;

import com.ixledex.material.MaterialShader;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;

public class ShaderGenerator
{
    public ShaderGeneratorConfig config;

    public ShaderGenerator(ShaderGeneratorConfig config)
    {
        this.config = config;
    }

    public MaterialShader generate(AssetManager assets, ShaderParam param)
    {
        return new MaterialShader(assets, param.noMaterial ? "noMaterial" : "generated");
    }

    /** Would generate a shader for every material of the model: nothing to compile here. */
    public void generate(Model model)
    {
    }
}
