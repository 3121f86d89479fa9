// Stand-in for the engine's com.ixledex.material.graph.nodes.VertexNormal: material graph node, the normal of the vertex.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderPrecision;

public class VertexNormal extends GraphNode
{
    private boolean eyeSpace;
    private ShaderPrecision precision;

    public VertexNormal()
    {
        super("normal");
    }

    public boolean isEyeSpace()
    {
        return eyeSpace;
    }

    public void setEyeSpace(boolean eyeSpace)
    {
        this.eyeSpace = eyeSpace;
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
