// Stand-in helper, not an engine type: the height map parameters that the parallax nodes
// (Parallax, SteepParallax, ReliefMapping, IterativeMapping, IntervalMapping, ParallaxOcclusion)
// declare first; it maps "uv" to "uv".
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.GraphNode;

abstract class HeightMapNode extends GraphNode
{
    private MapType heightMap = MapType.Height;
    private int heightMapChannel = 3;
    private float bumpScale = 0.04f;

    HeightMapNode()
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
}
