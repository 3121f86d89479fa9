// Stand-in for the engine's com.ixledex.shader.Shader: a named GLSL program (vertex and fragment
// sources). Nothing is compiled (no GPU): load fails with an error saying so, but the state lists
// the uniforms that both sources declare.
package com.ixledex.shader;

public class Shader
{
    public static final String NOT_COMPILED = "Not compiled: the engine stand-in has no GPU";

    private final String name;
    private String vertexSource, fragmentSource;
    private final ShaderState state = new ShaderState();
    private String loadError;

    public Shader(String name, String vertexSource, String fragmentSource)
    {
        this.name = name;
        setSources(vertexSource, fragmentSource);
    }

    public String getName()
    {
        return name;
    }

    public String getVertexSource()
    {
        return vertexSource;
    }

    public String getFragmentSource()
    {
        return fragmentSource;
    }

    /** Replaces the sources and lists their uniforms again. */
    public void setSources(String vertexSource, String fragmentSource)
    {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
        state.redeclare(vertexSource, fragmentSource);
    }

    public ShaderState getState()
    {
        return state;
    }

    /** Would compile and link: false, with the reason in getLoadError. */
    public boolean load(Object gl)
    {
        loadError = NOT_COMPILED;
        return false;
    }

    public boolean isLoaded()
    {
        return false;
    }

    /** The error of the last load, or null before any. */
    public String getLoadError()
    {
        return loadError;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public void unload(Object gl)
    {
    }
}
