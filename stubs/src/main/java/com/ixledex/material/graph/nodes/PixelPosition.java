// Stand-in for the engine's com.ixledex.material.graph.nodes.PixelPosition: material graph node, the interpolated position of the pixel.
package com.ixledex.material.graph.nodes;

public class PixelPosition extends EyeSpaceNode
{
    public PixelPosition()
    {
        super("position");
    }
}
