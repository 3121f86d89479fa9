// Stand-in for the engine's com.ixledex.material.graph.nodes.PixelNormal: material graph node, the interpolated normal of the pixel.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderPrecision;

public class PixelNormal extends GraphNode
{
    private boolean eyeSpace;
    private ShaderPrecision precision;

    public PixelNormal()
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
