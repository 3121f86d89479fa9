// Stand-in for the engine's com.ixledex.shader.ShaderUniform: a named, typed uniform with its value;
// uniforms sort by name.
package com.ixledex.shader;

public class ShaderUniform<T> implements Comparable<ShaderUniform<?>>
{
    /** The uniforms the engine sets itself, by their GLSL names. */
    public enum BuiltIn
    {
        modelviewMatrix, projMatrix, modelviewProjMatrix, normalMatrix, modelMatrix, viewMatrix, globalAmbient,
        time, cameraPosition
    }

    private final String name;
    private final ShaderType type;
    private T value;

    public ShaderUniform(String name, ShaderType type, T value)
    {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public ShaderType getType()
    {
        return type;
    }

    public T getValue()
    {
        return value;
    }

    /** Sets the value to send on the next draw (none on the stand-in). */
    public void updateValue(T value)
    {
        this.value = value;
    }

    @Override
    public int compareTo(ShaderUniform<?> other)
    {
        return name.compareTo(other.name);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
