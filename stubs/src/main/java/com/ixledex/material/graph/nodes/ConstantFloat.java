// Stand-in for the engine's com.ixledex.material.graph.nodes.ConstantFloat: material graph node, a float constant.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderPrecision;

public class ConstantFloat extends GraphNode
{
    private float constant;
    private ShaderPrecision precision;

    public ConstantFloat()
    {
        super("float");
    }

    public ConstantFloat(float constant)
    {
        this();
        this.constant = constant;
    }

    public float getConstant()
    {
        return constant;
    }

    public void setConstant(float constant)
    {
        this.constant = constant;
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
