// Stand-in for the engine's com.ixledex.material.graph.compiler.Compiler: the material graph
// compiler. It compiles nothing: the shader code stays empty and no error is raised.
package com.ixledex.material.graph.compiler;

import com.ixledex.material.MaterialShader;
import com.ixledex.material.graph.MaterialGraph;

public class Compiler
{
    private final MaterialGraph graph;

    public Compiler(MaterialGraph graph)
    {
        this.graph = graph;
    }

    public MaterialGraph getGraph()
    {
        return graph;
    }

    public void compile() throws CompilerException
    {
    }

    /** Compiles into the shader: sets its (empty) vertex and fragment code. */
    public void compile(MaterialShader shader) throws CompilerException
    {
        shader.set(getVertexShaderCode(), getFragmentShaderCode());
    }

    public String getVertexShaderCode()
    {
        return "";
    }

    public String getFragmentShaderCode()
    {
        return "";
    }
}
