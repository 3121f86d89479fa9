// Stand-in for the engine's com.ixledex.shader.ShaderIn: the vertex attribute names the engine binds.
package com.ixledex.shader;

public enum ShaderIn
{
    vertex, normal, tangent, color, texCoord, texCoord2, jointIndex, jointWeight
}
