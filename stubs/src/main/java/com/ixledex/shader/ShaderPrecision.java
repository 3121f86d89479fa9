// Stand-in for the engine's com.ixledex.shader.ShaderPrecision: the GLSL precision qualifiers.
package com.ixledex.shader;

public enum ShaderPrecision
{
    lowp, mediump, highp
}
