// Stand-in for the engine's com.ixledex.material.graph.nodes.ToonLighting: material graph node, toon lighting of one light.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

public class ToonLighting extends GraphNode
{
    private int lightIndex;
    private boolean twoSided;
    private boolean ambient;
    private boolean attenuateDistance;
    private boolean attenuateSpot;

    public ToonLighting()
    {
        super("color", "normal");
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

    public boolean isAttenuateDistance()
    {
        return attenuateDistance;
    }

    public void setAttenuateDistance(boolean attenuateDistance)
    {
        this.attenuateDistance = attenuateDistance;
    }

    public boolean isAttenuateSpot()
    {
        return attenuateSpot;
    }

    public void setAttenuateSpot(boolean attenuateSpot)
    {
        this.attenuateSpot = attenuateSpot;
    }
}
