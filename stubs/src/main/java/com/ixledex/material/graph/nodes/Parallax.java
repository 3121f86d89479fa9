// Stand-in for the engine's com.ixledex.material.graph.nodes.Parallax: material graph node, parallax mapping.
package com.ixledex.material.graph.nodes;

public class Parallax extends HeightMapNode
{
    private float bumpBias = -0.02f;
    private boolean offsetLimiting;
    private boolean upward;
    private boolean inverseHeight;
    private int linearSteps = 8;
    private float lodDistance;
    private float lodFadeRange;

    public Parallax()
    {
    }

    public float getBumpBias()
    {
        return bumpBias;
    }

    public void setBumpBias(float bumpBias)
    {
        this.bumpBias = bumpBias;
    }

    public boolean isOffsetLimiting()
    {
        return offsetLimiting;
    }

    public void setOffsetLimiting(boolean offsetLimiting)
    {
        this.offsetLimiting = offsetLimiting;
    }

    public boolean isUpward()
    {
        return upward;
    }

    public void setUpward(boolean upward)
    {
        this.upward = upward;
    }

    public boolean isInverseHeight()
    {
        return inverseHeight;
    }

    public void setInverseHeight(boolean inverseHeight)
    {
        this.inverseHeight = inverseHeight;
    }

    public int getLinearSteps()
    {
        return linearSteps;
    }

    public void setLinearSteps(int linearSteps)
    {
        this.linearSteps = linearSteps;
    }

    public float getLodDistance()
    {
        return lodDistance;
    }

    public void setLodDistance(float lodDistance)
    {
        this.lodDistance = lodDistance;
    }

    public float getLodFadeRange()
    {
        return lodFadeRange;
    }

    public void setLodFadeRange(float lodFadeRange)
    {
        this.lodFadeRange = lodFadeRange;
    }
}
