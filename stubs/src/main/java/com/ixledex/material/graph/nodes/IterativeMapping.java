// Stand-in for the engine's com.ixledex.material.graph.nodes.IterativeMapping: material graph node, iterative parallax mapping.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.texture.TextureUncompress;

public class IterativeMapping extends HeightMapNode
{
    private MapType normalMap = MapType.Normal;
    private TextureUncompress normalMapUncompress;
    private float bumpBias = -0.02f;
    private boolean upward;
    private boolean inverseHeight;
    private int binarySteps = 4;
    private float lodDistance;
    private float lodFadeRange;

    public IterativeMapping()
    {
    }

    public MapType getNormalMap()
    {
        return normalMap;
    }

    public void setNormalMap(MapType normalMap)
    {
        this.normalMap = normalMap;
    }

    public TextureUncompress getNormalMapUncompress()
    {
        return normalMapUncompress;
    }

    public void setNormalMapUncompress(TextureUncompress normalMapUncompress)
    {
        this.normalMapUncompress = normalMapUncompress;
    }

    public float getBumpBias()
    {
        return bumpBias;
    }

    public void setBumpBias(float bumpBias)
    {
        this.bumpBias = bumpBias;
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
}
