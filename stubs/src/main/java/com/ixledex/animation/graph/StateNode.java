// Stand-in for the engine's com.ixledex.animation.graph.StateNode: a state of a state machine,
// playing its inputs in turn.
package com.ixledex.animation.graph;

public class StateNode extends GraphNode
{
    public StateNode()
    {
        super(1);
    }

    public void addInput()
    {
        appendInput();
    }

    public void removeInput()
    {
        removeLastInput();
    }
}
