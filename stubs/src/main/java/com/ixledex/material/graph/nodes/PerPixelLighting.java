// Stand-in for the engine's com.ixledex.material.graph.nodes.PerPixelLighting: material graph node, per pixel lighting of one light.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

public class PerPixelLighting extends GraphNode
{
    private int lightIndex;
    private boolean twoSided;
    private boolean ambient;
    private boolean diffuse = true;
    private boolean specular;
    private boolean attenuateDistance;
    private boolean attenuateSpot;

    public PerPixelLighting()
    {
        super("color", "normal", "specular");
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

    public boolean isDiffuse()
    {
        return diffuse;
    }

    public void setDiffuse(boolean diffuse)
    {
        this.diffuse = diffuse;
    }

    public boolean isSpecular()
    {
        return specular;
    }

    public void setSpecular(boolean specular)
    {
        this.specular = specular;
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
