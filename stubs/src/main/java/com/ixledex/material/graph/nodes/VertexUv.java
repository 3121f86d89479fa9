// Stand-in for the engine's com.ixledex.material.graph.nodes.VertexUv: material graph node, the texture coordinates of the vertex.
package com.ixledex.material.graph.nodes;

public class VertexUv extends UvSetNode
{
    public VertexUv()
    {
        super("uv");
    }
}
