// Stand-in helper, not an engine type: the parameters that the lighting nodes of one light
// (PerPixelLighting, PerVertexLighting, ToonLighting) declare first.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

abstract class LightNode extends GraphNode
{
    private int lightIndex;
    private boolean twoSided;
    private boolean ambient;

    LightNode(String outputName, String... inputNames)
    {
        super(outputName, inputNames);
    }

    public int getLightIndex()
    {
        return lightIndex;
    }

    public void setLightIndex(int lightIndex)
    {
        this.lightIndex = lightIndex;
    }

    public boolean isTwoSided()
    {
        return twoSided;
    }

    public void setTwoSided(boolean twoSided)
    {
        this.twoSided = twoSided;
    }

    public boolean isAmbient()
    {
        return ambient;
    }

    public void setAmbient(boolean ambient)
    {
        this.ambient = ambient;
    }
}
