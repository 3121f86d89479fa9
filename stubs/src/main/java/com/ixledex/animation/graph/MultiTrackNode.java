// Stand-in for the engine's com.ixledex.animation.graph.MultiTrackNode: plays all its inputs
// together, each on its own track.
package com.ixledex.animation.graph;

public class MultiTrackNode extends GraphNode
{
    public MultiTrackNode()
    {
        super(2);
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
