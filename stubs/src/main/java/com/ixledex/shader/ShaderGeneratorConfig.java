// Stand-in for the engine's com.ixledex.shader.ShaderGeneratorConfig: what generated shaders
// support: plain data.
package com.ixledex.shader;

import com.ixledex.light.LightAttenuationFunction;

public class ShaderGeneratorConfig
{
    public enum LightingAlgo
    {
        None, PerVertex, PerPixel
    }

    public LightingAlgo lightingAlgo = LightingAlgo.PerPixel;
    public LightAttenuationFunction lightAttenuationFunction = LightAttenuationFunction.none;
    public int maxNumLights = 4, maxNumClipPlanes;
    public boolean fast;
    public boolean skinningEnabled = true, morphingEnabled = true, morphTargetsEnabled = true;
    public boolean diffuseMapping = true, diffuse2Mapping = true, specularMapping = true, normalMapping = true;
    public boolean objectSpaceNormapMap, parallaxMapping, emissionMapping = true, opacityMapping = true;
    public boolean lightmap = true, reflection = true, refraction = true;
}
