// Stand-in for the engine's com.ixledex.material.graph.nodes.SteepParallax: material graph node, steep parallax mapping.
package com.ixledex.material.graph.nodes;

public class SteepParallax extends OffsetMappingNode
{
    private int linearSteps = 8;
    private float lodDistance;
    private float lodFadeRange;
    private boolean depthCorrection;

    public SteepParallax()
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
