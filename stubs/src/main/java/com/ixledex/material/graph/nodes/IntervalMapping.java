// Stand-in for the engine's com.ixledex.material.graph.nodes.IntervalMapping: material graph node, interval mapping parallax.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.GraphNode;

public class IntervalMapping extends GraphNode
{
    private MapType heightMap = MapType.Height;
    private int heightMapChannel = 3;
    private float bumpScale = 0.04f;
    private boolean offsetLimiting;
    private boolean upward;
    private boolean inverseHeight;
    private int linearSteps = 8;
    private int binarySteps = 4;
    private float lodDistance;
    private float lodFadeRange;
    private boolean depthCorrection;

    public IntervalMapping()
    {
        super("uv", "uv");
    }

    public MapType getHeightMap()
    {
        return heightMap;
    }

    public void setHeightMap(MapType heightMap)
    {
        this.heightMap = heightMap;
    }

    public int getHeightMapChannel()
    {
        return heightMapChannel;
    }

    public void setHeightMapChannel(int heightMapChannel)
    {
        this.heightMapChannel = heightMapChannel;
    }

    public float getBumpScale()
    {
        return bumpScale;
    }

    public void setBumpScale(float bumpScale)
    {
        this.bumpScale = bumpScale;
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
