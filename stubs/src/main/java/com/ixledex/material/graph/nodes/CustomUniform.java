// Stand-in for the engine's com.ixledex.material.graph.nodes.CustomUniform: material graph node, a uniform named by the user.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

public class CustomUniform extends GraphNode
{
    private String uniformName = "uniform";
    private ShaderType type;
    private ShaderPrecision precision;

    public CustomUniform()
    {
        super("uniform");
    }

    public String getUniformName()
    {
        return uniformName;
    }

    public void setUniformName(String uniformName)
    {
        this.uniformName = uniformName;
    }

    public ShaderType getType()
    {
        return type;
    }

    public void setType(ShaderType type)
    {
        this.type = type;
    }

    public ShaderPrecision getPrecision()
    {
        return precision;
    }

    public void setPrecision(ShaderPrecision precision)
    {
        this.precision = precision;
    }
}
