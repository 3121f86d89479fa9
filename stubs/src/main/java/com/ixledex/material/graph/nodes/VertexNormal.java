// Stand-in for the engine's com.ixledex.material.graph.nodes.VertexNormal: material graph node, the normal of the vertex.
package com.ixledex.material.graph.nodes;

public class VertexNormal extends EyeSpaceNode
{
    public VertexNormal()
    {
        super("normal");
    }
}
