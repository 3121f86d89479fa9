// Stand-in helper, not an engine type: what BlendNode and BlendPerJointNode share, two inputs
// blended by an amount (each node's own default), or by the float parameter named amountRef.
package com.ixledex.animation.graph;

abstract class AmountBlendNode extends GraphNode
{
    private float amount;
    private String amountRef;

    AmountBlendNode(float amount)
    {
        super(2);
        this.amount = amount;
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

    @Override
    public void update(AnimGraph graph, double time)
    {
        if (amountRef != null && graph.getParams().isFloat(amountRef)) amount = graph.getParams().getFloat(amountRef);
    }
}
