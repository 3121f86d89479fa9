// Stand-in for the engine's com.ixledex.material.graph.nodes.PerVertexLighting: material graph node, per vertex lighting of one light.
package com.ixledex.material.graph.nodes;

public class PerVertexLighting extends LightTermsNode
{
    public PerVertexLighting()
    {
    }
}
