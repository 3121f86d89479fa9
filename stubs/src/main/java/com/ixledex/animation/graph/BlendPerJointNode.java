// Stand-in for the engine's com.ixledex.animation.graph.BlendPerJointNode: blends its second input
// over the first from a start joint down, by an amount or the parameter named amountRef.
package com.ixledex.animation.graph;

public class BlendPerJointNode extends AmountBlendNode
{
    private String startJoint;

    public BlendPerJointNode()
    {
        super(1);
    }

    public String getStartJoint()
    {
        return startJoint;
    }

    public void setStartJoint(String startJoint)
    {
        this.startJoint = startJoint;
    }
}
