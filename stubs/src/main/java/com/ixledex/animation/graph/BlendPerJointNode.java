// Stand-in for the engine's com.ixledex.animation.graph.BlendPerJointNode: blends its second input
// over the first from a start joint down, by an amount or the parameter named amountRef.
package com.ixledex.animation.graph;

public class BlendPerJointNode extends GraphNode
{
    private float amount = 1;
    private String amountRef;
    private String startJoint;

    public BlendPerJointNode()
    {
        super(2);
    }

    public float getAmount()
    {
        return amount;
    }

    public void setAmount(float amount)
    {
        this.amount = amount;
    }

    public String getAmountRef()
    {
        return amountRef;
    }

    public void setAmountRef(String amountRef)
    {
        this.amountRef = amountRef;
    }

    public String getStartJoint()
    {
        return startJoint;
    }

    public void setStartJoint(String startJoint)
    {
        this.startJoint = startJoint;
    }

    @Override
    public void update(AnimGraph graph, double time)
    {
        if (amountRef != null && graph.getParams().isFloat(amountRef)) amount = graph.getParams().getFloat(amountRef);
    }
}
