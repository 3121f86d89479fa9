// Stand-in helper, not an engine type: the parameters of the nodes that give a vertex's or a
// pixel's texture coordinates (PixelUv, VertexUv).
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderPrecision;

abstract class UvSetNode extends GraphNode
{
    private int uvSet;
    private ShaderPrecision precision;

    UvSetNode(String outputName, String... inputNames)
    {
        super(outputName, inputNames);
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
