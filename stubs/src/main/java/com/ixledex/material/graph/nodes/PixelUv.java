// Stand-in for the engine's com.ixledex.material.graph.nodes.PixelUv: material graph node, the interpolated texture coordinates of the pixel.
package com.ixledex.material.graph.nodes;

public class PixelUv extends UvSetNode
{
    public PixelUv()
    {
        super("uv");
    }
}
