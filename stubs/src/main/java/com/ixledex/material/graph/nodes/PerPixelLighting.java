// Stand-in for the engine's com.ixledex.material.graph.nodes.PerPixelLighting: material graph node, per pixel lighting of one light.
package com.ixledex.material.graph.nodes;

public class PerPixelLighting extends LightTermsNode
{
    public PerPixelLighting()
    {
    }
}
