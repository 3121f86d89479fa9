// Stand-in for the engine's com.ixledex.animation.graph.PostureOffsetNode: adds the posture offset
// of its second input to its first.
package com.ixledex.animation.graph;

public class PostureOffsetNode extends GraphNode
{
    public PostureOffsetNode()
    {
        super(2);
    }

    @Override
    public String getInputName(int index)
    {
        return index == 0 ? "base" : "offset";
    }
}
