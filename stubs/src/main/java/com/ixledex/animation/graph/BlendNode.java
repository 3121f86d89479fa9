// Stand-in for the engine's com.ixledex.animation.graph.BlendNode: blends its two inputs by an
// amount, or by the graph parameter named amountRef.
package com.ixledex.animation.graph;

public class BlendNode extends GraphNode
{
    private float amount = 0.5f;
    private String amountRef;

    public BlendNode()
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

    @Override
    public void update(AnimGraph graph, double time)
    {
        if (amountRef != null && graph.getParams().isFloat(amountRef)) amount = graph.getParams().getFloat(amountRef);
    }
}
