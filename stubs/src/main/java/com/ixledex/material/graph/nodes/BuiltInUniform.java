// Stand-in for the engine's com.ixledex.material.graph.nodes.BuiltInUniform: material graph node, a built-in shader uniform (time, matrices, lights...).
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderUniform;

public class BuiltInUniform extends GraphNode
{
    private ShaderUniform.BuiltIn builtIn;

    public BuiltInUniform()
    {
        super("uniform");
    }

    public BuiltInUniform(ShaderUniform.BuiltIn builtIn)
    {
        this();
        this.builtIn = builtIn;
        if (builtIn != null) setOutputName(builtIn.name());
    }

    public ShaderUniform.BuiltIn getBuiltIn()
    {
        return builtIn;
    }

    public void setBuiltIn(ShaderUniform.BuiltIn builtIn)
    {
        this.builtIn = builtIn;
    }
}
