// Stand-in for the engine's com.ixledex.material.graph.nodes.TangentSpace: material graph node, turns a tangent space normal into a normal.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

public class TangentSpace extends GraphNode
{

    public TangentSpace()
    {
        super("normal", "normal");
    }
}
