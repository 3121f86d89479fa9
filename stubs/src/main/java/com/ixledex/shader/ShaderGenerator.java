// Stand-in for the engine's com.ixledex.shader.ShaderGenerator: would write GLSL for a surface from
// its config; the stand-in gives an empty material shader (no source), which nothing compiles, registered
// with the assets it is made for.
package com.ixledex.shader;

import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Utils;

public class ShaderGenerator
{
    public ShaderGeneratorConfig config;

    public ShaderGenerator(ShaderGeneratorConfig config)
    {
        this.config = config;
    }

    /** A shader (no source) for the surface, registered with the assets' materials when there are assets. */
    public MaterialShader generate(AssetManager assets, ShaderParam param)
    {
        String name = param.noMaterial ? "noMaterial" : "generated";
        return assets == null ? new MaterialShader(null, name) : assets.materials.useShader(assets, name, null);
    }

    /** Gives the default surface of every material of the model its generated shader. */
    public void generate(Model model)
    {
        for (MaterialStandard material : Utils.listMaterials(model, true))
        {
            SurfaceStandard surface = material.getSurfaceDefault();
            MaterialShader shader = generate(model.assets, ShaderParam.of(surface, false, false, false));
            surface.setShader(shader);
            shader.release();
        }
    }
}
