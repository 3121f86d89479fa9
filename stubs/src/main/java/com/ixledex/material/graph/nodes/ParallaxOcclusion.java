// Stand-in for the engine's com.ixledex.material.graph.nodes.ParallaxOcclusion: material graph node, parallax occlusion mapping.
package com.ixledex.material.graph.nodes;

public class ParallaxOcclusion extends OffsetMappingNode
{
    private int minSteps = 8;
    private int maxSteps = 32;
    private float lodDistance;
    private float lodFadeRange;
    private boolean depthCorrection;

    public ParallaxOcclusion()
    {
    }

    public int getMinSteps()
    {
        return minSteps;
    }

    public void setMinSteps(int minSteps)
    {
        this.minSteps = minSteps;
    }

    public int getMaxSteps()
    {
        return maxSteps;
    }

    public void setMaxSteps(int maxSteps)
    {
        this.maxSteps = maxSteps;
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
