// Stand-in for the engine's com.ixledex.material.graph.nodes.IntervalMapping: material graph node, interval mapping parallax.
package com.ixledex.material.graph.nodes;

public class IntervalMapping extends OffsetMappingNode
{
    private int linearSteps = 8;
    private int binarySteps = 4;
    private float lodDistance;
    private float lodFadeRange;
    private boolean depthCorrection;

    public IntervalMapping()
    {
    }

    public int getLinearSteps()
    {
        return linearSteps;
    }

    public void setLinearSteps(int linearSteps)
    {
        this.linearSteps = linearSteps;
    }

    public int getBinarySteps()
    {
        return binarySteps;
    }

    public void setBinarySteps(int binarySteps)
    {
        this.binarySteps = binarySteps;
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

    public boolean isDepthCorrection()
    {
        return depthCorrection;
    }

    public void setDepthCorrection(boolean depthCorrection)
    {
        this.depthCorrection = depthCorrection;
    }
}
