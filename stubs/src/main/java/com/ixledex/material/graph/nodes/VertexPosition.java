// Stand-in for the engine's com.ixledex.material.graph.nodes.VertexPosition: material graph node, the position of the vertex.
package com.ixledex.material.graph.nodes;

public class VertexPosition extends EyeSpaceNode
{
    public VertexPosition()
    {
        super("position");
    }
}
