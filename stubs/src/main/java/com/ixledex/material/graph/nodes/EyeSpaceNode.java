// Stand-in helper, not an engine type: the parameters of the nodes that give a vertex's or a
// pixel's normal or position (PixelNormal, PixelPosition, VertexNormal, VertexPosition).
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderPrecision;

abstract class EyeSpaceNode extends GraphNode
{
    private boolean eyeSpace;
    private ShaderPrecision precision;

    EyeSpaceNode(String outputName, String... inputNames)
    {
        super(outputName, inputNames);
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
