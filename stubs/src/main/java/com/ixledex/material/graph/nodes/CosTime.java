// Stand-in for the engine's com.ixledex.material.graph.nodes.CosTime: material graph node, the cosine of the time uniform.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

public class CosTime extends GraphNode
{

    public CosTime()
    {
        super("cos(time)");
    }
}
