// Stand-in for the engine's com.ixledex.material.graph.nodes.ConstantVec2: material graph node, a vec2 constant.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.math.Vec2;
import com.ixledex.shader.ShaderPrecision;

public class ConstantVec2 extends GraphNode
{
    private final Vec2 constant = new Vec2();
    private ShaderPrecision precision;

    public ConstantVec2()
    {
        super("vec2");
    }

    public Vec2 getConstant()
    {
        return constant;
    }

    public void setConstant(Vec2 constant)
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
