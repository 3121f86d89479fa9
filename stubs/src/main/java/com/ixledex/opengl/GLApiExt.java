// Stand-in for the engine's com.ixledex.opengl.GLApiExt: the GL features a context may support.
package com.ixledex.opengl;

public enum GLApiExt
{
    textureNpod, fixedPipeline, shader, textureParamLodBias
}
