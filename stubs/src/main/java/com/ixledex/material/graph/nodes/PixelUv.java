// Stand-in for the engine's com.ixledex.material.graph.nodes.PixelUv: material graph node, the interpolated texture coordinates of the pixel.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderPrecision;

public class PixelUv extends GraphNode
{
    private int uvSet;
    private ShaderPrecision precision;

    public PixelUv()
    {
        super("uv");
    }

    public int getUvSet()
    {
        return uvSet;
    }

    public void setUvSet(int uvSet)
    {
        this.uvSet = uvSet;
    }

    public ShaderPrecision getPrecision()
    {
        return precision;
    }

    public void setPrecision(ShaderPrecision precision)
    {
        this.precision = precision;
    }
}
