// Stand-in for the engine's com.ixledex.material.graph.nodes.ObjectSpaceNormal: material graph node, turns an object space normal map sample into a normal.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

public class ObjectSpaceNormal extends GraphNode
{

    public ObjectSpaceNormal()
    {
        super("normal", "color");
    }
}
