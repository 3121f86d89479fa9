// Stand-in for the engine's com.ixledex.material.graph.nodes.FieldConcatenate: material graph node, concatenates the fields of its inputs into one vector.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

public class FieldConcatenate extends GraphNode
{

    public FieldConcatenate()
    {
        super("vec", "a", "b");
    }
}
