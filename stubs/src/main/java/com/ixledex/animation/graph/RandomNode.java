// Stand-in for the engine's com.ixledex.animation.graph.RandomNode: plays its selected input (or the one the int
// parameter selectedRef names); the stand-in does not pick at random.
package com.ixledex.animation.graph;

public class RandomNode extends SelectNode
{
    public RandomNode()
    {
    }
}
