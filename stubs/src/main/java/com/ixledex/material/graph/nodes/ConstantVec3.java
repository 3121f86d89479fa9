// Stand-in for the engine's com.ixledex.material.graph.nodes.ConstantVec3: material graph node, a vec3 constant.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.math.Vec3;
import com.ixledex.shader.ShaderPrecision;

public class ConstantVec3 extends GraphNode
{
    private final Vec3 constant = new Vec3();
    private ShaderPrecision precision;

    public ConstantVec3()
    {
        super("vec3");
    }

    public Vec3 getConstant()
    {
        return constant;
    }

    public void setConstant(Vec3 constant)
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
