// Stand-in for the engine's com.ixledex.material.graph.nodes.PixelNormal: material graph node, the interpolated normal of the pixel.
package com.ixledex.material.graph.nodes;

public class PixelNormal extends EyeSpaceNode
{
    public PixelNormal()
    {
        super("normal");
    }
}
