// Stand-in for the engine's com.ixledex.material.graph.nodes.ColorToNormal: material graph node, turns a colour (0..1) into a normal (-1..1).
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

public class ColorToNormal extends GraphNode
{

    public ColorToNormal()
    {
        super("normal", "color");
    }
}
