// Stand-in for the engine's com.ixledex.shader.ShaderType: the GLSL types of shader uniforms.
package com.ixledex.shader;

public enum ShaderType
{
    Int("int"), Float("float"), Bool("bool"), vec2("vec2"), vec3("vec3"), vec4("vec4"), ivec2("ivec2"), ivec3("ivec3"),
    ivec4("ivec4"), mat2("mat2"), mat3("mat3"), mat4("mat4"), sampler2D("sampler2D"), sampler3D("sampler3D"),
    samplerCube("samplerCube"), sampler2DShadow("sampler2DShadow");

    public final String glsl;

    ShaderType(String glsl)
    {
        this.glsl = glsl;
    }

    /** The type of that GLSL name, or null. */
    public static ShaderType fromGlsl(String name)
    {
        for (ShaderType t : values()) if (t.glsl.equals(name)) return t;
        return null;
    }
}
