// Stand-in for the engine's com.ixledex.material.graph.nodes.VertexPixelColor: material graph node, the colour of the vertex.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderPrecision;

public class VertexPixelColor extends GraphNode
{
    private ShaderPrecision precision;

    public VertexPixelColor()
    {
        super("color");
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
