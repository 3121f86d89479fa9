// Stand-in for the engine's com.ixledex.animation.graph.BlendNode: blends its two inputs by an
// amount, or by the graph parameter named amountRef.
package com.ixledex.animation.graph;

public class BlendNode extends AmountBlendNode
{
    public BlendNode()
    {
        super(0.5f);
    }
}
