// Stand-in for the engine's com.ixledex.material.graph.nodes.ConstantVec4: material graph node, a vec4 constant.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.math.Vec4;
import com.ixledex.shader.ShaderPrecision;

public class ConstantVec4 extends GraphNode
{
    private final Vec4 constant = new Vec4();
    private ShaderPrecision precision;

    public ConstantVec4()
    {
        super("vec4");
    }

    public Vec4 getConstant()
    {
        return constant;
    }

    public void setConstant(Vec4 constant)
    {
        this.constant.set(constant);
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
